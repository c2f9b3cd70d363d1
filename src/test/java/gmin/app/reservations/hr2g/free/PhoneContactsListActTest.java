/*
 * Tests importing phone contacts as customers. PhoneBook is an in-memory ContentProvider
 * registered under the contacts authority, so the screen's contact queries read a SQLite data
 * table laid out like the Contacts provider. Each contact added is one name row and one phone row
 * sharing a raw contact id. The test opens the list, ticks the select-all row and presses OK. It
 * then counts the new rows in the customer table and checks one of them field by field.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsListActTest {

    /** A phone book held in one "data" table with the Contacts provider's column names. */
    public static class PhoneBook extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so the phone book lasts only as
         * long as this provider.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Follows the Contacts data layout: for a name row data1 is the display name, data2
            // the given name and data3 the family name; for a phone row data1 is the number.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT)");
            // Filled only by inserts whose URI path starts with raw_contacts; queries never read
            // it.
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            // Every query reads the data table whatever the URI, so calls for phones, names or
            // contacts all see the same rows and rely on the caller's selection (for example by
            // mimetype) to narrow them.
            return db.query("data", p, sel, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The table is the first path segment, so an insert on .../raw_contacts goes to
            // raw_contacts; the returned URI has the new row id appended, or -1 when SQLite
            // rejects the insert.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            // Updates always go to the data table, whatever the URI.
            return db.update("data", values, sel, args);
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            // A URI with an id segment, such as raw_contacts/7, deletes just that row by _id;
            // otherwise the caller's selection applies to the table named by the first segment.
            if (uri.getPathSegments().size() > 1)
                return db.delete(uri.getPathSegments().get(0), "_id = ?", new String[] { uri.getLastPathSegment() });
            return db.delete(uri.getPathSegments().get(0), sel, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * add(41, "Kovac", "Iva", "0911") writes a name row with data1 "Iva Kovac", data2 "Iva",
         * data3 "Kovac", and a phone row with data1 "0911", both with raw_contact_id 41.
         */
        void add(int rawId, String surname, String name, String tel) {
            ContentValues n = new ContentValues();
            n.put("raw_contact_id", rawId);
            n.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
            n.put("data1", name + " " + surname);
            n.put("data2", name);
            n.put("data3", surname);
            db.insert("data", null, n);
            ContentValues t = new ContentValues();
            t.put("raw_contact_id", rawId);
            t.put("mimetype", Phone.CONTENT_ITEM_TYPE);
            t.put("data1", tel);
            db.insert("data", null, t);
        }
    }

    /** Both contacts are imported as customers (the select-all box itself is not one). */
    @Test
    public void importsTwoPhoneContacts() {
        Application app = RuntimeEnvironment.getApplication();
        // AsyncTasks run inline on the calling thread, so the contact list is loaded and the
        // import is done by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SQLiteDatabase db = TestDb.seed().getWritableDatabase();
        // Registering under ContactsContract.AUTHORITY routes the screen's resolver calls on
        // contacts URIs to this provider.
        PhoneBook book = Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY).get();
        book.add(41, "Kovac", "Iva", "0911");
        book.add(42, "Babic", "Luka", "0922");
        String table = app.getString(R.string.db_tbl_user);
        // Counts customers first, since the seeded database may already hold some.
        long before = count(db, "SELECT _id FROM " + table);

        PhoneContactsListAct act = Robolectric.buildActivity(PhoneContactsListAct.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        LinearLayout rows = act.findViewById(R.id.data_rows_ll);
        // Three rows: the select-all row plus one per contact, so each contact's name and phone
        // rows show as a single entry.
        assertEquals(3, rows.getChildCount());
        ((CheckBox) ((LinearLayout) rows.getChildAt(0)).getChildAt(0)).setChecked(true);
        act.findViewById(R.id.ok_btn).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(act.isFinishing());
        assertEquals(before + 2, count(db, "SELECT _id FROM " + table));
        // The phonebook id column must hold the raw contact id, 42 for Luka Babic.
        assertEquals(1, count(db, "SELECT _id FROM " + table + " WHERE " + app.getString(R.string.tc_user_surname)
                + " = 'Babic' AND " + app.getString(R.string.tc_user_name) + " = 'Luka' AND "
                + app.getString(R.string.tc_user_tel_no) + " = '0922' AND "
                + app.getString(R.string.tc_user_phonebook_id) + " = 42"));
    }

    /**
     * Counts the rows a query returns, with args bound to its ? marks, and closes the cursor.
     */
    static long count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        long n = c.getCount();
        c.close();
        return n;
    }
}
