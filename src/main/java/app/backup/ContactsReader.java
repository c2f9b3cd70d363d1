/*
 * Creates, rewrites, deletes, finds and reads contacts in the Android Contacts provider for the
 * app's customers. Writes are built as batches of ContentProviderOperation. Creating inserts an
 * account-less raw contact and then its data rows; updating first deletes the contact's name,
 * phone, e-mail and postal rows and then inserts fresh ones; both use addDataRows. Reads go
 * through the Data table, and text trims every value and turns null into an empty string.
 * readContactRows also reads the customer table so it can leave out contacts already imported.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The phone book (Contacts provider). A phone-book id here is always the raw contact id; it is
 * what the customer table keeps in its phone-book column.
 */
public class ContactsReader {

	/**
	 * Selection fragments shared by the queries and the update batch; each one takes a single
	 * bound argument.
	 */
	private static final String RAW_ID_IS = Data.RAW_CONTACT_ID + " = ?";
	private static final String MIME_IS = Data.MIMETYPE + " = ?";

	/** Creates a phone-book contact; returns its id, or -1 when it could not be created. */
	public static int createPhonebookContact(Activity activity, String surname, String name, String tel, String email, String address) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());
		// With rawId -1, every data row back-references the result of operation 0, the raw-contact
		// insert, so the batch links the rows without knowing the new id in advance.
		addDataRows(ops, -1, surname, name, tel, email, address);
		try {
			// The id is parsed from the uri of the first result, the raw contact. Any exception
			// from the batch or the parse gives -1.
			return (int) ContentUris.parseId(activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
		} catch (Exception e) {
			return -1;
		}
	}

	public static int addToPhonebook(Activity activity, String surname, String name, String tel, String email, String address) {
		return createPhonebookContact(activity, surname, name, tel, email, address);
	}

	/** Replaces the name, phone, e-mail and address of the contact with the given values. */
	public static void updatePhonebookContact(Activity activity, int id, String surname, String name, String tel, String email, String address) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Only the four kinds this class writes are deleted first, so other kinds of data rows on
		// the contact stay. The delete and the new inserts go to the provider in one applyBatch
		// call.
		ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
				.withSelection(RAW_ID_IS + " AND " + Data.MIMETYPE + " IN (?,?,?,?)", new String[] { "" + id,
						StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
						StructuredPostal.CONTENT_ITEM_TYPE })
				.build());
		addDataRows(ops, id, surname, name, tel, email, address);
		try {
			// A failed batch is swallowed, and the method returns normally either way.
			activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
		}
	}

	public static void deletePhonebookContact(Activity activity, int id) {
		activity.getContentResolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), null, null);
	}

	/** Id of the contact with this surname and name (and phone number, when given); -1 when none. */
	public static int findPhonebookId(String surname, String name, String tel, Activity activity) {
		ContentResolver cr = activity.getContentResolver();
		// First collects every raw contact whose name row has exactly the trimmed surname and the
		// trimmed given name.
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
				MIME_IS + " AND " + StructuredName.FAMILY_NAME + " = ? AND " + StructuredName.GIVEN_NAME + " = ?",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, text(surname), text(name) }, null);
		int found = -1;
		// The loop stops at the first accepted candidate. With a blank tel, any name match is
		// accepted. Otherwise the candidate must also have a phone row whose number equals tel
		// exactly as passed, so "0123 456" does not match a stored "0123456".
		while (c != null && found == -1 && c.moveToNext()) {
			int id = c.getInt(0);
			if (text(tel).isEmpty())
				found = id;
			else {
				Cursor p = cr.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
						RAW_ID_IS + " AND " + MIME_IS + " AND " + Phone.NUMBER + " = ?",
						new String[] { "" + id, Phone.CONTENT_ITEM_TYPE, tel }, null);
				if (p != null && p.getCount() > 0)
					found = id;
				if (p != null)
					p.close();
			}
		}
		if (c != null)
			c.close();
		return found;
	}

	/**
	 * One row per phone-book contact not yet among the customers, sorted by name:
	 * "<name> cxn:<id>". Null when the phone book cannot be read.
	 */
	public static String[] readContactRows(Activity activity, DatabaseHelper dbHelper) {
		HashSet<Integer> imported = new HashSet<Integer>();
		Cursor u = dbHelper.getReadableDatabase().query(activity.getString(R.string.db_tbl_user),
				new String[] { activity.getString(R.string.tc_user_phonebook_id) }, null, null, null, null, null);
		while (u.moveToNext())
			imported.add(u.getInt(0));
		u.close();

		Cursor c = activity.getContentResolver().query(Data.CONTENT_URI,
				new String[] { Data.RAW_CONTACT_ID, StructuredName.DISPLAY_NAME },
				MIME_IS, new String[] { StructuredName.CONTENT_ITEM_TYPE },
				StructuredName.DISPLAY_NAME + " COLLATE NOCASE");
		// A null cursor from the provider gives null, while an empty phone book gives an empty
		// array.
		if (c == null)
			return null;
		ArrayList<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// Contacts whose raw id is already on a customer are skipped. The rest keep the
			// query's case-insensitive display-name order, and a contact with raw id 42 ends in "
			// cxn:42".
			if (!imported.contains(c.getInt(0)))
				rows.add(text(c.getString(1)) + " cxn:" + c.getInt(0));
		}
		c.close();
		return rows.toArray(new String[0]);
	}

	/**
	 * The contact's fields, never null: "fn" surname, "nm" name (the display name when the contact
	 * has neither), "tn" phone, "em" e-mail, "ad" address.
	 */
	public static ContentValues readContactValues(Activity activity, int id) {
		ContentValues values = new ContentValues();
		// Every key starts as "" so that a kind the contact lacks reads as empty.
		for (String key : new String[] { "fn", "nm", "tn", "em", "ad" })
			values.put(key, "");
		Cursor c = activity.getContentResolver().query(Data.CONTENT_URI,
				new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3 },
				RAW_ID_IS, new String[] { "" + id }, null);
		// Rows come in provider order. For phone, e-mail and address, the first row whose DATA1 is
		// not blank after trimming fills the value, and later rows of that kind are ignored.
		while (c != null && c.moveToNext()) {
			String mime = c.getString(0);
			// In a name row, DATA3 is the family name, DATA2 the given name and DATA1 the display
			// name. The display name is used only when both names are empty.
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
				values.put("fn", text(c.getString(3)));
				values.put("nm", text(c.getString(2)));
				if (values.getAsString("fn").isEmpty() && values.getAsString("nm").isEmpty())
					values.put("nm", text(c.getString(1)));
			} else if (Phone.CONTENT_ITEM_TYPE.equals(mime) && values.getAsString("tn").isEmpty())
				values.put("tn", text(c.getString(1)));
			else if (Email.CONTENT_ITEM_TYPE.equals(mime) && values.getAsString("em").isEmpty())
				values.put("em", text(c.getString(1)));
			else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime) && values.getAsString("ad").isEmpty())
				values.put("ad", text(c.getString(1)));
		}
		if (c != null)
			c.close();
		return values;
	}

	/** Adds the data rows of a contact: to rawId, or (rawId -1) to the contact inserted first in ops. */
	private static void addDataRows(ArrayList<ContentProviderOperation> ops, int rawId, String surname, String name, String tel, String email, String address) {
		String[][] rows = {
				{ StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME, text(surname), StructuredName.GIVEN_NAME, text(name) },
				{ Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, text(tel), Phone.TYPE, "" + Phone.TYPE_MOBILE },
				{ Email.CONTENT_ITEM_TYPE, Email.ADDRESS, text(email), Email.TYPE, "" + Email.TYPE_HOME },
				{ StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, text(address), StructuredPostal.TYPE, "" + StructuredPostal.TYPE_HOME }
		};
		for (String[] row : rows) {
			// Empty phone, e-mail and address rows are skipped, but the name row is added even
			// when both names are empty. A contact created here therefore always gets a name row.
			if (row[2].isEmpty() && !row[0].equals(StructuredName.CONTENT_ITEM_TYPE))
				continue;
			ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			if (rawId == -1)
				b.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			else
				b.withValue(Data.RAW_CONTACT_ID, rawId);
			// Each insert sets the mimetype, the value column and the type column; a phone row,
			// for example, gets Phone.NUMBER and TYPE_MOBILE.
			ops.add(b.withValue(Data.MIMETYPE, row[0]).withValue(row[1], row[2]).withValue(row[3], row[4]).build());
		}
	}

	/**
	 * Null-safe trim applied to every value read or written here.
	 */
	private static String text(String s) {
		return s == null ? "" : s.trim();
	}
}
