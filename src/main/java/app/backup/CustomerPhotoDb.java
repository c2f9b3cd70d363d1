/*
 * Stores customer photo records in the photo table and moves them in and out of a text backup
 * format. Each record holds a customer id, file name, title and description, keyed by _id, and
 * deletions call PhotoManager for the files before removing rows. getPhotoListStrings encodes each
 * row as one marker-delimited string with base64 field values. savePhotoFromStrings parses such
 * field lines back and inserts the row under its old key. getPhotoValues is the single-row reader
 * that both list methods call once per id.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Objects;

public class CustomerPhotoDb {

    /**
     * Primary-key column used by the id queries here; BaseColumns._ID is the text "_id".
     */
    static String idColumn = BaseColumns._ID;

    public static boolean deleteAllPhotos(Activity activity, DatabaseHelper dbHelper) {
        String table = activity.getResources().getString(R.string.db_tbl_cuphoto);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = db.delete(table,null,null);
        return ret == 1;
    }

    public static void deleteByCustomerId(long customerId, Activity activity, DatabaseHelper dbHelper) {

        // PhotoManager is called while the customer's rows are still in the table, before they are
        // deleted below.
        PhotoManager.deletePhotoFiles(customerId, activity, dbHelper);

        String table = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String where = activity.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        String[] whereArgs = new String[]{
                ""+customerId
        };

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.delete(table, where, whereArgs);

    }

    public static boolean deletePhoto(long photoId, Activity activity, DatabaseHelper dbHelper) {

        String table = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String where = idColumn + " = ?";
        String[] whereArgs = new String[]{
                ""+photoId
        };

        // The file is handled while the row still exists. The method returns true whatever the
        // delete removed.
        PhotoManager.deletePhotoFile(photoId, activity, dbHelper);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.delete(table, where, whereArgs);

        return true;

    }

    /**
     * Returns one string per photo row for export, or null when the table is empty. Each string is
     * dr + id + gt, then fields 0 to 3, each wrapped as lt + index + gt, base64 value, nlt + index
     * + gt, and finally ndr.
     */
    static public ArrayList<String> getPhotoListStrings(Context context, DatabaseHelper dbHelper) {

        ArrayList<String> exportList = new ArrayList<>();
        String tableName = context.getResources().getString(R.string.db_tbl_cuphoto);
        String headerText = context.getResources().getString(R.string.a16f);
        String[] projection = new String[]{
                idColumn
        };
        String sortOrder = null;

        String where = null;
        String[] whereArgs = null;
        String groupBy = null;
        String having = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, projection, where, whereArgs, groupBy, having, sortOrder, null);

        String lt = context.getResources().getString(R.string.lt);
        String nlt = context.getResources().getString(R.string.nlt);
        String gt = context.getResources().getString(R.string.gt);
        String dr = context.getResources().getString(R.string.dr);
        String ndr = context.getResources().getString(R.string.ndr);
        // result starts with the header and is reset to empty after each row, so the header comes
        // only before the first row's string.
        String result =
                context.getResources().getString(R.string.ltt) + headerText + context.getResources().getString(R.string.nltt);

        if (cursor != null && cursor.moveToFirst()) {
            int counter = 0;
            do {
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));
                result += dr + id + gt;
                // Each row costs a second query through getPhotoValues, which loads the four data
                // columns by id.
                ContentValues values = getPhotoValues(id, context, dbHelper);
                ContactEntry contactEntry = new ContactEntry(id, values);
                result +=
                        lt + "0" + gt + // colId
                                BackupManager2.base64Encode("" + contactEntry.getValues().getAsLong(context.getResources().getString(R.string.tc_cuphoto_cuId))) +
                                nlt + "0" + gt;
                result +=
                        lt + "1" + gt +  // colFname
                                BackupManager2.base64Encode("" + contactEntry.getValues().getAsString(context.getResources().getString(R.string.tc_cuphoto_fname)) ) +
                                nlt + "1" + gt;
                // A null title or description becomes an empty string before encoding. The
                // customer id and file name are joined to "" instead, so a null one is encoded as
                // the text "null".
                result +=
                        lt + "2" + gt + // colTitle
                                BackupManager2.base64Encode(Objects.toString(contactEntry.getValues().getAsString(context.getResources().getString(R.string.tc_cuphoto_title)), "") ) +
                                nlt + "2" + gt;
                result +=
                        lt + "3" + gt + // colDescr
                                BackupManager2.base64Encode(Objects.toString(contactEntry.getValues().getAsString(context.getResources().getString(R.string.tc_cuphoto_descr)), "") ) +
                                nlt + "3" + gt;
                result += ndr;
                // counter always equals the list size, so add(counter, ...) appends.
                exportList.add(counter, result);
                result = "";
                counter++;
            } while (cursor.moveToNext());

        } else {
            exportList = null;
        }

        if (cursor != null) cursor.close();

        return exportList;
    }


    /**
     * Returns the customer id, file name, title and description of one photo, without _id, or null
     * when no row has that id.
     */
    static public ContentValues getPhotoValues(long id, Context context, DatabaseHelper dbHelper) {

        ContentValues values = new ContentValues();

        String tableName = context.getResources().getString(R.string.db_tbl_cuphoto);

        String[] projection = new String[]{
                "*"
        };
        String sortOrder = null;
        String where = idColumn + " = ?";
        String[] whereArgs = new String[]{
                id + ""
        };
        String groupBy = null;
        String having = null;

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query(tableName, projection, where, whereArgs, groupBy, having, sortOrder, null);

        if (cursor != null && cursor.moveToFirst()) {

            values.put(context.getResources().getString(R.string.tc_cuphoto_cuId), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_cuId))));
            values.put(context.getResources().getString(R.string.tc_cuphoto_fname), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_fname))));
            values.put(context.getResources().getString(R.string.tc_cuphoto_title), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_title))));
            values.put(context.getResources().getString(R.string.tc_cuphoto_descr), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_cuphoto_descr))));

        } else {
            values = null;
        }

        if (cursor != null) cursor.close();

        return values;
    }




    /**
     * Lists one customer's photos as ContactEntry items that hold the id and values. A customerId
     * of -9999 drops the filter and lists every photo. Returns null, not an empty list, when
     * nothing matches.
     */
    static public ArrayList<ContactEntry> getPhotoRecords(long customerId, Activity activity, DatabaseHelper dbHelper) {

        ArrayList<ContactEntry> exportList = new ArrayList<>();
        String tableName = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String[] projection = new String[]{
                idColumn,
                activity.getResources().getString(R.string.tc_cuphoto_cuId)

        };
        String sortOrder = null;

        String where = activity.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        String[] whereArgs = new String[]{
                "" + customerId
        };
        if (customerId == -9999) {
            whereArgs = null;
            where = null;
        }
        String groupBy = null;
        String having = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, projection, where, whereArgs, groupBy, having, sortOrder, null);

        if (cursor != null && cursor.moveToFirst()) {
            int counter = 0;
            do {
                // Only the id is read from this cursor; the values are read again for each row by
                // getPhotoValues.
                Long id = new Long(cursor.getLong(cursor.getColumnIndex(idColumn)));
                ContentValues values = getPhotoValues(id, activity, dbHelper);
                ContactEntry contactEntry = new ContactEntry(id, values);
                exportList.add(counter, contactEntry);
                counter++;
            } while (cursor.moveToNext());

        } else {
            exportList = null;
        }

        if (cursor != null) cursor.close();

        return exportList;
    }



    /**
     * insertOrThrow raises SQLException when the insert fails, so this either returns the new row
     * id or throws.
     */
    public static long insertPhoto(ContentValues values, Activity activity, DatabaseHelper dbHelper) {

        String tableName = activity.getResources().getString(R.string.db_tbl_cuphoto);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long newId = db.insertOrThrow(tableName, null, values);
        return newId;
    }



    /**
     * Rebuilds one photo row from backup field lines and inserts it with pKey as _id. A line
     * counts only if it starts with lt + index + gt for an index from 0 to 3. Its value is the
     * text after the first '>' up to the end of the line, base64-decoded. Other lines are ignored,
     * and a repeated index overwrites the earlier value.
     */
    static public void savePhotoFromStrings(Activity activity, DatabaseHelper dbHelper, long pKey, String[] s, boolean transactionOpen) {


        ContentValues values = new ContentValues();
        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);

        try {

            values.put(idColumn, pKey);

            for (String line : s) {

                if (line.startsWith( lt + "0" + gt )) {
                    // The customer id is decoded and parsed as a long; a failure to decode or
                    // parse ends up in the catch.
                    values.put(activity.getResources().getString(R.string.tc_cuphoto_cuId),new Long(BackupManager2.base64Decode(line.substring(line.indexOf(">")+1, line.length()))));
                }
                else if (line.startsWith(lt + "1" + gt )) {
                    values.put(activity.getResources().getString(R.string.tc_cuphoto_fname), BackupManager2.base64Decode(line.substring(line.indexOf(">")+1, line.length())));
                }
                else if (line.startsWith(lt + "2" + gt )) {
                    values.put(activity.getResources().getString(R.string.tc_cuphoto_title), BackupManager2.base64Decode(line.substring(line.indexOf(">")+1, line.length())));
                }
                else if (line.startsWith(lt + "3" + gt )) {
                    values.put(activity.getResources().getString(R.string.tc_cuphoto_descr), BackupManager2.base64Decode(line.substring(line.indexOf(">")+1, line.length())));
                }

            }

        } catch (Exception ex) {
            // Any exception discards the whole record, so nothing is inserted. Exceptions from
            // insertPhoto itself are outside this try.
            values = null;
        }
        if (values != null) {
            insertPhoto(values, activity, dbHelper);
        }
    }


    /**
     * Writes values onto the row with this id and returns true however many rows changed.
     */
    static public boolean updatePhoto(long id, ContentValues values, Activity activity, DatabaseHelper dbHelper) {

        String table = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String where = CustomerPhotoDb.idColumn + " = ?";
        String[] whereArgs = {
                ""+id
        };

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.update(table,values,where,whereArgs);
        return true;
    }


    /**
     * Gives customerId to every photo whose customer id is -1; rows with any other customer id are
     * left as they are.
     */
    public static void resetCustomerId(long customerId, Activity activity, DatabaseHelper dbHelper) {

        String table = activity.getResources().getString(R.string.db_tbl_cuphoto);
        String where = activity.getResources().getString(R.string.tc_cuphoto_cuId) + " = ?";
        String[] whereArgs = new String[]{
                ""+-1
        };

        ContentValues values = new ContentValues();
        values.clear();
        values.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), customerId);

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.update(table, values, where, whereArgs);

    }
}
