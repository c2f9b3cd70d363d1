package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.hr2g.free.R;

/** Reads customers for the customer list and the reports. */
public class CustomerRepository {

	/**
	 * One record per customer, sorted by surname and name: "id|surname|name|tel|groupId". A "|"
	 * inside a value is written as "/" so the record splits into the same five fields.
	 */
	public static String[] getCustomerRecords(Context context, DatabaseHelper dbHelper) {
		String[] columns = {
				context.getString(R.string.tc_id),
				context.getString(R.string.tc_user_surname),
				context.getString(R.string.tc_user_name),
				context.getString(R.string.tc_user_tel_no),
				context.getString(R.string.tc_user_group_id)
		};
		// COLLATE NOCASE applies only to the name. The surname sorts with the column's default
		// collation, so case matters for it.
		String orderBy = columns[1] + "," + columns[2] + " COLLATE NOCASE";
		Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_user),
				columns, null, null, null, null, orderBy);
		String[] records = new String[c.getCount()];
		int n = 0;
		while (c.moveToNext()) {
			String rec = "" + c.getLong(0);
			for (int i = 1; i < columns.length; i++) {
				// Null becomes empty, so a record always has five fields. For example, a customer
				// with no phone gives "7|Doe|Ann||3".
				String value = c.isNull(i) ? "" : c.getString(i);
				rec += "|" + value.replace('|', '/');
			}
			records[n++] = rec;
		}
		c.close();
		return records;
	}

	/** Surname, name, phone, e-mail, address and note of one customer; null when it does not exist. */
	public static ContentValues getCustomerValues(Context context, long customerId) {
		String[] columns = {
				context.getString(R.string.tc_user_surname),
				context.getString(R.string.tc_user_name),
				context.getString(R.string.tc_user_tel_no),
				context.getString(R.string.tc_user_email),
				context.getString(R.string.tc_user_address),
				context.getString(R.string.tc_user_note)
		};
		// Opens and closes its own helper, so the caller's helper is left untouched.
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		Cursor c = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_user),
				columns, context.getString(R.string.tc_id) + " = ?", new String[] { "" + customerId },
				null, null, null);
		ContentValues values = null;
		// At most one row can match the id; none gives null.
		if (c.moveToFirst()) {
			values = new ContentValues();
			for (int i = 0; i < columns.length; i++)
				values.put(columns[i], c.isNull(i) ? "" : c.getString(i));
		}
		c.close();
		dbHelper.close();
		return values;
	}
}
