/*
 * Turns each row of the config table into one backup record string and, on restore, writes one
 * parsed record back by setting name. loadRecords puts the section opener in front of the first
 * record only, so the caller must keep the list in order. importRecords takes the split fields of
 * one record, updates that setting's value, and inserts a new row only when no existing row had
 * that name.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

/**
 * The calendar settings (the config table) as the first backup section, a0f: one record per
 * setting, field 0 its name and field 1 its value. The backup path is the device's own and is
 * not restored.
 */
public class CalendarRecords {

    public static ArrayList<String> loadRecords(Context context, DatabaseHelper dbHelper) {
        String nameCol = context.getString(R.string.tc_cfg_param_name);
        String valueCol = context.getString(R.string.tc_cfg_param_value);
        String lt = context.getString(R.string.lt), nlt = context.getString(R.string.nlt), gt = context.getString(R.string.gt);

        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = dbHelper.getWritableDatabase().query(context.getString(R.string.db_tbl_config),
                new String[]{nameCol, valueCol}, null, null, null, null, null);
        // The section opener goes in front of the first record only, because entry is reset to
        // empty after each add and later records carry just their own row.
        String entry = context.getString(R.string.ltt) + context.getString(R.string.a0f) + context.getString(R.string.nltt);
        int row = 0;
        while (cursor.moveToNext()) {
            // Each record is the row marker with a running row number, then field 0 (the name) and
            // field 1 (the value), each base64-encoded between its open and close markers.
            // Prefixing the value with "" turns a null column into the text "null" before
            // encoding.
            entry += context.getString(R.string.dr) + row + gt
                    + lt + "0" + gt + BackupManager2.base64Encode(cursor.getString(0)) + nlt + "0" + gt
                    + lt + "1" + gt + BackupManager2.base64Encode("" + cursor.getString(1)) + nlt + "1" + gt
                    + context.getString(R.string.ndr);
            list.add(entry);
            entry = "";
            row++;
        }
        cursor.close();
        return list;
    }

    public static void importRecords(Activity activity, DatabaseHelper dbHelper, String[] fields) {
        String lt = activity.getString(R.string.lt), gt = activity.getString(R.string.gt);
        String name = null, value = null;
        // A field is recognised by its open marker, and the text after its first ">" is decoded.
        // If a record has two fields with the same number, the later one wins.
        for (String field : fields) {
            if (field.startsWith(lt + "0" + gt)) name = BackupManager2.base64Decode(field.substring(field.indexOf(">") + 1));
            else if (field.startsWith(lt + "1" + gt)) value = BackupManager2.base64Decode(field.substring(field.indexOf(">") + 1));
        }
        // A record without both a name and a value is dropped without any message.
        if (name == null || value == null || name.equals(activity.getString(R.string.app_cfg_param_bcp_path))) return;

        String table = activity.getString(R.string.db_tbl_config);
        ContentValues cv = new ContentValues();
        cv.put(activity.getString(R.string.tc_cfg_param_value), value);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The update by name runs first. The name is added to the values and a row inserted only
        // when no row matched, so a name already present is not added a second time.
        if (db.update(table, cv, activity.getString(R.string.tc_cfg_param_name) + " = ?", new String[]{name}) == 0) {
            cv.put(activity.getString(R.string.tc_cfg_param_name), name);
            db.insert(table, null, cv);
        }
    }
}
