/*
 * Reads, writes and serializes rows of the contact table named by R.string.db_tbl_user through a
 * DatabaseHelper, looking up every table and column name from string resources at each use. The
 * loaders run a query, copy the wanted columns from the cursor into ContentValues or into a list
 * of ContactEntry, and close the cursor before returning. serializeAll and parseAndInsert form a
 * backup and restore pair that writes ten numbered fields, 0 to 9, each passed through
 * BackupManager2's Base64 helpers; on restore, assignPhonebookId adjusts the phone-book link
 * before insert writes the row. showFooter fills the footer views of an activity from loadValues
 * and getDisplayName and attaches its click handlers.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.MapCustomersOSMAct;

import java.util.ArrayList;

/**
 * Holds no state; every member is static and works only on the activity, context and
 * DatabaseHelper it is passed.
 */
public class ContactHelper {

    // bit 0x1: has tel_no
    // bit 0x2: has email
    public static int getContactFlags(long contactId, Context cont, DatabaseHelper DD) {
        // A negative id returns 0 at once, before any database query is made.
        if (contactId<0) return 0;

        // loadValues returns null when no row has this id, so a missing contact also yields 0.
        ContentValues contact = ContactHelper.loadValues(contactId, cont, DD);
        if (contact == null || contact.size() == 0) return 0;

        String tel_no = contact.getAsString(cont.getResources().getString(R.string.tc_user_tel_no));
        String email = contact.getAsString(cont.getResources().getString(R.string.tc_user_email));

        // Each non-empty field sets its own bit: a tel_no of "123" with an empty email gives 0x1,
        // and both filled gives 0x1 | 0x2 = 0x3.
        int result = 0;
        if (!tel_no.isEmpty()) result|=0x1;
        if (!email.isEmpty()) result|=0x2;

        return result;
    }


    public static boolean deleteAll(Activity act, DatabaseHelper DD) {
        String TBL_C = act.getResources().getString(R.string.db_tbl_user);
        SQLiteDatabase db = DD.getWritableDatabase();
        // A null where clause removes every row, and delete returns the number of rows removed.
        int rowsCnt = db.delete(TBL_C, null, null);
        // Any count, including 0 for a table that was already empty, gives true.
        return (rowsCnt >= 0);
    }


    /**
     * Serializes all contacts; only the first element carries the header.
     */
    public static ArrayList<String> serializeAll(Context cont, DatabaseHelper DD) {
        // Stays null when the cursor is null or the table has no rows, so callers get null rather
        // than an empty list.
        ArrayList<String> records = null;
        String TBL_C = cont.getResources().getString(R.string.db_tbl_user);
        String DLTD = cont.getResources().getString(R.string.a3f);
        // Only ids are queried here; each row's full values are then read one at a time through
        // loadValues.
        String[] columns = {cont.getResources().getString(R.string.tc_id)};
        SQLiteDatabase db = DD.getWritableDatabase();
        Cursor cursor = db.query(TBL_C, columns, null, null,
                null, null, null, null);
        String lt = cont.getResources().getString(R.string.lt);
        String nlt = cont.getResources().getString(R.string.nlt);
        String gt = cont.getResources().getString(R.string.gt);
        String dr = cont.getResources().getString(R.string.dr);
        String ndr = cont.getResources().getString(R.string.ndr);
        String ltt = cont.getResources().getString(R.string.ltt);
        String nltt = cont.getResources().getString(R.string.nltt);
        String head = ltt + DLTD + nltt;
        int pos = 0;
        if (cursor != null && cursor.moveToFirst()) {
            records = new ArrayList<>();
            do {
                Long id = new Long(cursor.getLong(cursor
                        .getColumnIndex(cont.getResources().getString(R.string.tc_id))));

                // Each record begins with head, then dr, the numeric id and gt; the ten tagged
                // fields follow, and ndr closes the record.
                String elt = head + dr + id + gt;

                ContentValues ctrVals = loadValues(id, cont, DD);
                ContactEntry ctr = new ContactEntry(id, ctrVals);

                // Each field is written as lt + tag + gt, then the Base64 text of the value, then
                // nlt + tag + gt. Values are joined to "" first, so a null column is written as
                // the text null. parseAndInsert reads these fields back using the same tags, 0 to
                // 9.
                elt += lt + "0" + gt + BackupManager2.base64Encode("" + ctr.getValues().getAsLong(cont.getResources().getString(R.string.tc_user_group_id))) + nlt + "0" + gt;
                elt += lt + "1" + gt + BackupManager2.base64Encode("" + ctr.getValues().getAsInteger(cont.getResources().getString(R.string.tc_user_phonebook_id))) + nlt + "1" + gt;
                elt += lt + "2" + gt + BackupManager2.base64Encode("" + ctr.getValues().getAsString(cont.getResources().getString(R.string.tc_user_surname))) + nlt + "2" + gt;
                elt += lt + "3" + gt + BackupManager2.base64Encode("" + ctr.getValues().getAsString(cont.getResources().getString(R.string.tc_user_name))) + nlt + "3" + gt;
                elt += lt + "4" + gt + BackupManager2.base64Encode("" + ctr.getValues().getAsString(cont.getResources().getString(R.string.tc_user_tel_no))) + nlt + "4" + gt;
                elt += lt + "5" + gt + BackupManager2.base64Encode("" + ctr.getValues().getAsString(cont.getResources().getString(R.string.tc_user_email))) + nlt + "5" + gt;
                elt += lt + "6" + gt + BackupManager2.base64Encode("" + ctr.getValues().getAsString(cont.getResources().getString(R.string.tc_user_address))) + nlt + "6" + gt;
                elt += lt + "7" + gt + BackupManager2.base64Encode("" + ctr.getValues().getAsString(cont.getResources().getString(R.string.tc_user_note))) + nlt + "7" + gt;
                // Tags 8 and 9 hold the Double text of latitude and longitude, and parseAndInsert
                // turns that text back into a Double.
                elt += lt + "8" + gt + BackupManager2.base64Encode("" + ctr.getValues().getAsDouble(cont.getResources().getString(R.string.tc_user_loc_lat))) + nlt + "8" + gt;
                elt += lt + "9" + gt + BackupManager2.base64Encode("" + ctr.getValues().getAsDouble(cont.getResources().getString(R.string.tc_user_loc_lng))) + nlt + "9" + gt;

                elt += ndr;

                // pos rises by one for each row, so records keep the cursor's order.
                records.add(pos++, elt);
                // Clearing head here keeps the header on element 0 only, which matches the
                // method's javadoc.
                head = "";

            } while (cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();
        return records;
    }

    public static int[] getPhonebookIds(Activity act, DatabaseHelper DD) {
        ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
        String TBL_C = act.getResources().getString(R.string.db_tbl_user);
        String[] columns = {act.getResources().getString(R.string.tc_id),
                act.getResources().getString(R.string.tc_user_phonebook_id)
        };

        // Only contacts linked to the phone book, with a phonebook id above 0, are selected; the 0
        // is bound as a query argument.
        String where = act.getResources().getString(R.string.tc_user_phonebook_id) + " > ?";
        String[] whereArgs = {"" + 0};
        SQLiteDatabase db = DD.getWritableDatabase();
        Cursor cursor = db.query(TBL_C, columns, where, whereArgs,
                null, null, null, null);
        // When nothing matches, the method returns this empty array rather than null.
        int[] ids = new int[0];
        if (cursor != null && cursor.moveToFirst()) {
            int rc = 0;
            // The array is sized to the row count, so it gets one slot for each matching contact,
            // filled in cursor order.
            ids = new int[cursor.getCount()];
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(act.getResources().getString(R.string.tc_id))));
                int phonebookId = cursor.getInt(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_phonebook_id)));
                ids[rc++] = phonebookId;
            }
            while (rc <= ids.length && cursor.moveToNext());
        }

        if (cursor != null)
            cursor.close();
        return ids;
    }



    /**
     * Loads all contact values from db
     */
    public static ContentValues loadValues(long id, Context cont, DatabaseHelper DD) {
        ContentValues values = new ContentValues();
        String TBL_C = cont.getResources().getString(R.string.db_tbl_user);
        // Selects every column, but only the ten named below are copied into the result; the id
        // column itself is not put in the values.
        String[] columns = {"*"};
        String where = cont.getResources().getString(R.string.tc_id) + " = ?";
        String[] whereArgs = {"" + id};
        SQLiteDatabase db = DD.getWritableDatabase();
        Cursor cursor = db.query(TBL_C, columns, where, whereArgs,
                null, null, null, null);
        // Only the first matching row is read; tc_id is expected to match at most one row.
        if (cursor != null && cursor.moveToFirst()) {
            // Types follow the columns: group id as Long, phonebook id as Integer, the six text
            // fields as String, and the coordinates as Double. Callers such as getContactFlags and
            // showFooter read them back with the matching getAs calls.
            values.put(cont.getResources().getString(R.string.tc_user_group_id), cursor.getLong(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_group_id))));
            values.put(cont.getResources().getString(R.string.tc_user_phonebook_id), cursor.getInt(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_phonebook_id))));
            values.put(cont.getResources().getString(R.string.tc_user_surname), cursor.getString(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_surname))));
            values.put(cont.getResources().getString(R.string.tc_user_name), cursor.getString(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_name))));
            values.put(cont.getResources().getString(R.string.tc_user_tel_no), cursor.getString(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_tel_no))));
            values.put(cont.getResources().getString(R.string.tc_user_email), cursor.getString(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_email))));
            values.put(cont.getResources().getString(R.string.tc_user_address), cursor.getString(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_address))));
            values.put(cont.getResources().getString(R.string.tc_user_note), cursor.getString(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_note))));
            values.put(cont.getResources().getString(R.string.tc_user_loc_lat), cursor.getDouble(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_loc_lat))));
            values.put(cont.getResources().getString(R.string.tc_user_loc_lng), cursor.getDouble(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_loc_lng))));
        } else
            values = null;
        if (cursor != null)
            cursor.close();
        return values;
    }

    public static ContentValues loadNameValues(long id, Context cont, DatabaseHelper DD) {
        ContentValues values = new ContentValues();
        String TBL_C = cont.getResources().getString(R.string.db_tbl_user);
        // A lighter version of loadValues that fetches only the group id, surname and name, which
        // is enough for getDisplayName.
        String[] columns = {
                cont.getResources().getString(R.string.tc_user_group_id),
                cont.getResources().getString(R.string.tc_user_surname),
                cont.getResources().getString(R.string.tc_user_name)
        };
        String where = cont.getResources().getString(R.string.tc_id) + " = ?";
        String[] whereArgs = {"" + id};
        SQLiteDatabase db = DD.getWritableDatabase();
        Cursor cursor = db.query(TBL_C, columns, where, whereArgs,
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            values.put(cont.getResources().getString(R.string.tc_user_group_id), cursor.getLong(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_group_id))));
            values.put(cont.getResources().getString(R.string.tc_user_surname), cursor.getString(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_surname))));
            values.put(cont.getResources().getString(R.string.tc_user_name), cursor.getString(cursor.getColumnIndex(cont.getResources().getString(R.string.tc_user_name))));
        } else
            values = null;
        if (cursor != null)
            cursor.close();
        return values;
    }


    /**
     * Loads group id, latitude and longitude of contacts
     *
     * @return ArrayList <ContactEntry>
     */
    public static ArrayList<ContactEntry> loadLocations(Activity act, DatabaseHelper DD) {
        // Unlike loadAllSorted and loadSummaries, this returns an empty list, not null, when the
        // table has no rows.
        ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
        String TBL_C = act.getResources().getString(R.string.db_tbl_user);
        String[] columns = {act.getResources().getString(R.string.tc_id),
                act.getResources().getString(R.string.tc_user_group_id),
                act.getResources().getString(R.string.tc_user_loc_lat),
                act.getResources().getString(R.string.tc_user_loc_lng)
        };
        SQLiteDatabase db = DD.getWritableDatabase();
        Cursor cursor = db.query(TBL_C, columns, null, null,
                null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int rc = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(act.getResources().getString(R.string.tc_id))));
                // Each entry carries only the group id and both coordinates; the row id travels as
                // the ContactEntry's own id.
                ContentValues contCoords = new ContentValues();
                contCoords.put(act.getResources().getString(R.string.tc_user_group_id), cursor.getLong(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_group_id))));
                contCoords.put(act.getResources().getString(R.string.tc_user_loc_lat), cursor.getDouble(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_loc_lat))));
                contCoords.put(act.getResources().getString(R.string.tc_user_loc_lng), cursor.getDouble(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_loc_lng))));
                ContactEntry ce = new ContactEntry(id, contCoords);
                contacts.add(rc++, ce);
            }
            while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        return contacts;
    }

    /**
     * Builds on loadValues and copies the two coordinates under the short keys "lat" and "lng"
     * rather than under the column names.
     */
    public static ContentValues loadCoordinates(long id, Context cont, DatabaseHelper DD) {
        ContentValues coords = new ContentValues();
        ContentValues vals = loadValues(id, cont, DD);
        coords.put("lat", vals.getAsDouble(cont.getResources().getString(R.string.tc_user_loc_lat)));
        coords.put("lng", vals.getAsDouble(cont.getResources().getString(R.string.tc_user_loc_lng)));
        return coords;
    }

    /**
     * Loads all contact values from db sorted
     */
    public static ArrayList<ContactEntry> loadAllSorted(int sortedBy, Activity act, DatabaseHelper DD) {
        ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
        String TBL_C = act.getResources().getString(R.string.db_tbl_user);
        String[] columns = {"*"};

        // Holds the ORDER BY text passed to the query.
        String sortedByCol = "";
        // Both branches build the same ordering, so every value of sortedBy sorts the same way. In
        // SQLite the COLLATE NOCASE clause applies only to the name term; surname uses the
        // column's own collation.
        switch (sortedBy) {
            case 0: // sorted by surname, then name
                sortedByCol = act.getResources().getString(R.string.tc_user_surname) + ","
                        + act.getResources().getString(R.string.tc_user_name)
                        + " COLLATE NOCASE"; //order asc
                break;
            default:
                sortedByCol = act.getResources().getString(R.string.tc_user_surname) + ","
                        + act.getResources().getString(R.string.tc_user_name)
                        + " COLLATE NOCASE"; //order asc
                break;
        }
        SQLiteDatabase db = DD.getWritableDatabase();
        Cursor cursor = db.query(TBL_C, columns, null, null,
                null, null, sortedByCol, null);
        // Every column is copied for each row, with the same types as in loadValues; an empty
        // result gives null.
        if (cursor != null && cursor.moveToFirst()) {
            int rc = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(act.getResources().getString(R.string.tc_id))));
                ContentValues contVals = new ContentValues();
                contVals.put(act.getResources().getString(R.string.tc_user_group_id), cursor.getLong(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_group_id))));
                contVals.put(act.getResources().getString(R.string.tc_user_phonebook_id), cursor.getInt(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_phonebook_id))));
                contVals.put(act.getResources().getString(R.string.tc_user_surname), cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_surname))));
                contVals.put(act.getResources().getString(R.string.tc_user_name), cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_name))));
                contVals.put(act.getResources().getString(R.string.tc_user_tel_no), cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_tel_no))));
                contVals.put(act.getResources().getString(R.string.tc_user_email), cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_email))));
                contVals.put(act.getResources().getString(R.string.tc_user_address), cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_address))));
                contVals.put(act.getResources().getString(R.string.tc_user_note), cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_note))));
                contVals.put(act.getResources().getString(R.string.tc_user_loc_lat), cursor.getDouble(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_loc_lat))));
                contVals.put(act.getResources().getString(R.string.tc_user_loc_lng), cursor.getDouble(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_loc_lng))));

                ContactEntry ce = new ContactEntry(id, contVals);
                // rc rises by one for each row, so the list keeps the sorted cursor order.
                contacts.add(rc++, ce);
            }
            while (cursor.moveToNext());
        } else
            contacts = null;
        if (cursor != null)
            cursor.close();
        return contacts;
    }


    //mode  0-surname,1-name, 2-surname+name
    public static String getDisplayName(Context cont, DatabaseHelper DBB, long persId, int mode) {
        String name = "";
        String surname = "";
        // Uses the three-column loader, and a missing contact returns an empty string.
        ContentValues contVals = loadNameValues(persId, cont, DBB);
        if (contVals==null) return "";
        surname = contVals.getAsString(cont.getResources().getString(R.string.tc_user_surname));
        // Mode 0 gives the surname alone, mode 1 gives the name alone, and any other mode gives
        // surname followed by name.
        if (mode == 0)
            name = surname;
        else {
            if (mode == 1)
                name = "" + contVals.getAsString(cont.getResources().getString(R.string.tc_user_name));
            else {
                // The space is added only for mode 2 with a non-empty surname. For example,
                // "Smith" and "Ann" give "Smith Ann", and an empty surname gives "Ann". Modes
                // other than 0, 1 and 2 join the two with no space.
                String connector = "";
                if (mode == 2 && !surname.isEmpty()) connector = " ";
                name = surname + connector + contVals.getAsString(cont.getResources().getString(R.string.tc_user_name));
            }
        }
        return name;
    }


    public static String getDisplayNames(Context cont, DatabaseHelper DBB, String persIds) {
        String name = "";
        String names = "";
        // A null or empty id string skips all work and returns "".
        if (persIds != null && !persIds.isEmpty()) {
            // The format of the id string is handled by AppointmentDb.parsePersonIds.
            ArrayList<Long> pids = AppointmentDb.parsePersonIds(persIds);
            for (Long pId : pids) {
                // Each id is formatted in mode 2, surname then name.
                name = getDisplayName(cont, DBB, pId, 2);
                // Ids that give an empty name, such as contacts that no longer exist, are dropped.
                // The rest are joined one per line with no trailing newline: two found contacts
                // give "Smith Ann\nLee Bo".
                if (name != null && !name.isEmpty()) {
                    if (!names.isEmpty()) names += "\n";
                    names += name;
                }
            }
        }
        return names;
    }


    /**
     * Loads the contact values shown in lists, sorted by surname and name.
     */
    public static ArrayList<ContactEntry> loadSummaries(Activity act, DatabaseHelper DBB) {
        ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
        String TBL_C = act.getResources().getString(R.string.db_tbl_user);
        String[] columns = {
                act.getResources().getString(R.string.tc_id),
                act.getResources().getString(R.string.tc_user_group_id),
                act.getResources().getString(R.string.tc_user_surname),
                act.getResources().getString(R.string.tc_user_name),
                act.getResources().getString(R.string.tc_user_tel_no),
                act.getResources().getString(R.string.tc_user_email)
        };

        // Same ordering as loadAllSorted: surname, then name with COLLATE NOCASE.
        String sortedByCol = act.getResources().getString(R.string.tc_user_surname) + ","
                + act.getResources().getString(R.string.tc_user_name) + " COLLATE NOCASE"; //order asc;

        SQLiteDatabase db = DBB.getWritableDatabase();
        Cursor cursor = db.query(TBL_C, columns, null, null, null, null, sortedByCol, null);

        // Only the five list fields are copied, and an empty table gives null rather than an empty
        // list.
        if (cursor != null && cursor.moveToFirst()) {
            int rc = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(act.getResources().getString(R.string.tc_id))));
                ContentValues contVals = new ContentValues();
                contVals.put(act.getResources().getString(R.string.tc_user_surname), cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_surname))));
                contVals.put(act.getResources().getString(R.string.tc_user_name), cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_name))));
                contVals.put(act.getResources().getString(R.string.tc_user_group_id), cursor.getLong(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_group_id))));
                contVals.put(act.getResources().getString(R.string.tc_user_tel_no), cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_tel_no))));
                contVals.put(act.getResources().getString(R.string.tc_user_email), cursor.getString(cursor.getColumnIndex(act.getResources().getString(R.string.tc_user_email))));
                ContactEntry ce = new ContactEntry(id, contVals);
                contacts.add(rc++, ce);
            }
            while (cursor.moveToNext());
        }else
            contacts = null;
        if (cursor != null)
            cursor.close();
        return contacts;
    }


    public static void refreshMainView(Activity context) {
        // hide the information bar of the previously selected contact
        FooterAnimator ca = new FooterAnimator();
        // The footer is hidden first in every case; the next step runs only in the main activity.
        ca.hideFooterInfoBarIfShown(context);

        // The add button is looked up and shown again only when the host is CsAppMl21Activity,
        // since other activities skip this step.
        if (context instanceof CsAppMl21Activity)
            context.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
    }


    /**
     * Inserts a contact row.
     *
     * @return newRec_Id
     */
    public static long insert(ContentValues ctrVals, Activity act, DatabaseHelper DBB) {
        long id = 0;
        String TBL_C = act.getResources().getString(R.string.db_tbl_user);
        //insert to db
        SQLiteDatabase db = DBB.getWritableDatabase();
        // insertOrThrow throws an SQLException on failure instead of returning -1, so a returned
        // id is the new row's id. A tc_id put in ctrVals, as parseAndInsert does, sets that id
        // directly.
        id = db.insertOrThrow(TBL_C, null, ctrVals);

        return id;
    }

    /**
     * Parses serialized contact fields and inserts the contact.
     */
    public static void parseAndInsert(Activity act, DatabaseHelper DBB, long myRecId, String[] elts, boolean prepareRestore) {
        // The restored record keeps the id it had in the backup because myRecId is written into
        // tc_id first.
        ContentValues ctrVals = new ContentValues();
        String lt = act.getResources().getString(R.string.lt);
        String gt = act.getResources().getString(R.string.gt);
        try {
            ctrVals.put(act.getResources().getString(R.string.tc_id), myRecId);

            // Each element is matched by its prefix lt + tag + gt. Elements that match no tag,
            // such as the id element, are ignored, and a later element with the same tag
            // overwrites an earlier one.
            for (String el : elts) {
                if (el.startsWith(lt + "0" + gt))
                    ctrVals.put(act.getResources().getString(R.string.tc_user_group_id), new Long(BackupManager2.base64Decode(el.substring(el.indexOf(">") + 1, el.length()))));
                else if (el.startsWith(lt + "1" + gt))
                    ctrVals.put(act.getResources().getString(R.string.tc_user_phonebook_id), new Integer(BackupManager2.base64Decode(el.substring(el.indexOf(">") + 1, el.length()))));
                    /* if a phone-book entry is written in restored field tc_user_phonebook_id, it will be checked later. */
                else if (el.startsWith(lt + "2" + gt))
                    ctrVals.put(act.getResources().getString(R.string.tc_user_surname), BackupManager2.base64Decode(el.substring(el.indexOf(">") + 1, el.length())));
                else if (el.startsWith(lt + "3" + gt))
                    ctrVals.put(act.getResources().getString(R.string.tc_user_name), BackupManager2.base64Decode(el.substring(el.indexOf(">") + 1, el.length())));
                else if (el.startsWith(lt + "4" + gt))
                    ctrVals.put(act.getResources().getString(R.string.tc_user_tel_no), BackupManager2.base64Decode(el.substring(el.indexOf(">") + 1, el.length())));
                else if (el.startsWith(lt + "5" + gt))
                    ctrVals.put(act.getResources().getString(R.string.tc_user_email), BackupManager2.base64Decode(el.substring(el.indexOf(">") + 1, el.length())));
                else if (el.startsWith(lt + "6" + gt))
                    ctrVals.put(act.getResources().getString(R.string.tc_user_address), BackupManager2.base64Decode(el.substring(el.indexOf(">") + 1, el.length())));
                else if (el.startsWith(lt + "7" + gt))
                    ctrVals.put(act.getResources().getString(R.string.tc_user_note), BackupManager2.base64Decode(el.substring(el.indexOf(">") + 1, el.length())));
                else if (el.startsWith(lt + "8" + gt))
                    ctrVals.put(act.getResources().getString(R.string.tc_user_loc_lat), new Double(BackupManager2.base64Decode(el.substring(el.indexOf(">") + 1, el.length()))));
                else if (el.startsWith(lt + "9" + gt))
                    ctrVals.put(act.getResources().getString(R.string.tc_user_loc_lng), new Double(BackupManager2.base64Decode(el.substring(el.indexOf(">") + 1, el.length()))));
            }

        } catch (Exception e) {
            // Any failure, such as bad Base64 or number text like "null" that cannot be parsed,
            // drops the whole record, so nothing is inserted for it.
            ctrVals = null;
        }
        // assignPhonebookId and insert run outside the try block, so their exceptions reach the
        // caller. The phone-book id is settled before the row is written.
        if (ctrVals != null) {
            assignPhonebookId(act, ctrVals);
            insert(ctrVals, act, DBB);
        }
    }

    /**
     * We have a new entry now, and we like to find a
     * phone book id for that entry
     * In the case that after restoring there was an entry to synched with phone book,
     * (restored phone_book_id > 0) then we try to locate the entry in phone book and assign to him a new phonebook id.
     */
    private static void assignPhonebookId(Activity act, ContentValues ctrVals) {
        // Only records whose restored phonebook id is above 0 are checked against the device phone
        // book; others are inserted unchanged.
        boolean willPhonebookBeChecked =
                (ctrVals.getAsInteger(act.getResources().getString(R.string.tc_user_phonebook_id)) > 0);
        if (willPhonebookBeChecked) {
            // The restored id and a fresh lookup by surname, name and tel_no are compared.
            int restoredPhonebookId = ctrVals.getAsInteger(act.getResources().getString(R.string.tc_user_phonebook_id));
            int redetectedId = ContactsReader.findPhonebookId(
                    ctrVals.getAsString(act.getResources().getString(R.string.tc_user_surname)),
                    ctrVals.getAsString(act.getResources().getString(R.string.tc_user_name)),
                    ctrVals.getAsString(act.getResources().getString(R.string.tc_user_tel_no)), act);
            // If the two ids match, the record keeps its value. For example, a restored 42 with a
            // lookup of 42 stays 42, and a lookup of 57 replaces it with 57.
            if (restoredPhonebookId != redetectedId) {
                // A result of -1 from findPhonebookId means no phone-book match was found.
                if (redetectedId != -1) {//record found in phone book
                    ctrVals.remove(act.getResources().getString(R.string.tc_user_phonebook_id));
                    ctrVals.put(act.getResources().getString(R.string.tc_user_phonebook_id), redetectedId);
                } else {////record deleted from phone book
                    // Re-synchronizing...entry removed from phone book,
                    // try to add again to phone book and gain its new id,
                    redetectedId = ContactsReader.addToPhonebook(act,
                            ctrVals.getAsString(act.getResources().getString(R.string.tc_user_surname)),
                            ctrVals.getAsString(act.getResources().getString(R.string.tc_user_name)),
                            ctrVals.getAsString(act.getResources().getString(R.string.tc_user_tel_no)),
                            ctrVals.getAsString(act.getResources().getString(R.string.tc_user_email)),
                            ctrVals.getAsString(act.getResources().getString(R.string.tc_user_address)));
                    //insert new phone book id to entry fields
                    ctrVals.put(act.getResources().getString(R.string.tc_user_phonebook_id), new Integer(redetectedId));
                }
            }
        }
    }


    public static void showFooter(final long id, final Activity activity, final DatabaseHelper db) {
        // The footer's height comes from the calInfoFotter_height dimension and is applied further
        // below.
        final int FOT_HEIGHT_SMALL = activity.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);
        ((TextView) activity.findViewById(R.id.fotter_hour_tv)).setText("");
        ((TextView) activity.findViewById(R.id.fotter_dur_tv)).setText("");
        ((TextView) activity.findViewById(R.id.fotter_cu_name_tv)).setText("");
        ((TextView) activity.findViewById(R.id.fotter_cu_tel_tv)).setText("");
        ((TextView) activity.findViewById(R.id.fotter_cu_email_tv)).setText("");
        ((TextView) activity.findViewById(R.id.fotter_cu_address_tv)).setText("");
        ((TextView) activity.findViewById(R.id.fotter_cu_note_tv)).setText("");
        ContentValues ctrVals = loadValues(id, activity, db);

        // A deleted or unknown id stops here, with the texts already cleared.
        if (ctrVals == null) {
            return;
        }
        ((TextView) activity.findViewById(R.id.fotter_cu_name_tv)).setText(getDisplayName(
                activity, db, id, 2));
        ((TextView) activity.findViewById(R.id.fotter_cu_name_tv)).setVisibility(View.VISIBLE);
        // Tel, email and address each hide their view when empty and otherwise show the value; the
        // note is always set.
        if (ctrVals.getAsString(activity.getResources().getString(R.string.tc_user_tel_no)).isEmpty())
            ((TextView) activity.findViewById(R.id.fotter_cu_tel_tv)).setVisibility(View.GONE);
        else {
            ((TextView) activity.findViewById(R.id.fotter_cu_tel_tv)).setText(
                    ctrVals.getAsString(activity.getResources().getString(R.string.tc_user_tel_no)));
            ((TextView) activity.findViewById(R.id.fotter_cu_tel_tv)).setVisibility(View.VISIBLE);
        }
        if (ctrVals.getAsString(activity.getResources().getString(R.string.tc_user_email)).isEmpty())
            ((TextView) activity.findViewById(R.id.fotter_cu_email_tv)).setVisibility(View.GONE);
        else {
            ((TextView) activity.findViewById(R.id.fotter_cu_email_tv)).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.fotter_cu_email_tv)).setText(
                    ctrVals.getAsString(activity.getResources().getString(R.string.tc_user_email)));
        }
        if (ctrVals.getAsString(activity.getResources().getString(R.string.tc_user_address)).isEmpty())
            ((TextView) activity.findViewById(R.id.fotter_cu_address_tv)).setVisibility(View.GONE);
        else {
            ((TextView) activity.findViewById(R.id.fotter_cu_address_tv)).setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.fotter_cu_address_tv)).setText(
                    ctrVals.getAsString(activity.getResources().getString(R.string.tc_user_address)).replace("\n", "  "));
        }
        ((TextView) activity.findViewById(R.id.fotter_cu_note_tv)).setText(
                ctrVals.getAsString(activity.getResources().getString(R.string.tc_user_note)));

        // The contact's group id is passed to ServantIds.getServantById, and the result chooses
        // the button icon.
        long servantId = ctrVals.getAsLong(activity.getResources().getString(R.string.tc_user_group_id));
        ContentValues servantVals = ServantIds.getServantById(servantId, activity, db);
        // If there is no group row, the method returns before the icon, click handlers and footer
        // display are set up.
        if (servantVals == null) return;
        int servant_const_Id = servantVals.getAsInteger(activity.getResources().getString(R.string.tc_servant_const_id));
        int icon = ServantIds.getServantIcon(activity, servant_const_Id);


        ((LinearLayout) activity.findViewById(R.id.fotter_btn))
                .setBackgroundResource(icon);

        ((LinearLayout) activity.findViewById(R.id.fotter_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshMainView(activity);
            }
        });

        //go to contact map location
        activity.findViewById(R.id.listview_footerC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MapCustomersOSMAct) activity).showContactOnMap(id, activity.findViewById(R.id.listview_footerC));
            }
        });

        ViewGroup.LayoutParams lp = ((LinearLayout) activity.findViewById(R.id.listview_footerA)).getLayoutParams();
        int wid, hei;
        wid = activity.getResources().getDisplayMetrics().widthPixels;
        hei = activity.getResources().getDisplayMetrics().heightPixels;
        // The fixed small height is applied and then the footer is made visible, with its inner
        // part (footerB) running the info-bar animation.
        lp.height = FOT_HEIGHT_SMALL;
        ((LinearLayout) activity.findViewById(R.id.listview_footerA)).setLayoutParams(lp);
        ((LinearLayout) activity.findViewById(R.id.listview_footerA)).invalidate();
        activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
        ((LinearLayout) activity.findViewById(R.id.listview_footerB)).
                startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fotter_infobar));
    }

    public static void refresh(Activity activity, DatabaseHelper DB) {
    }

}
