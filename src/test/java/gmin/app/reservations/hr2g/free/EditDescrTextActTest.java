/*
 * Inserts a photo record titled "old" and opens the editor with extras naming the record id
 * ("rid"), table ("tn") and the two columns ("dcn1", "dcn2"). It then edits both fields, presses
 * OK and reads the row back with raw SQL.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class EditDescrTextActTest {

    /** A photo's title and description are shown, edited and saved (trimmed) to its record. */
    @Test
    public void savesPhotoTitleAndDescription() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = TestDb.seed().getWritableDatabase();
        String table = app.getString(R.string.db_tbl_cuphoto);
        String title = app.getString(R.string.tc_cuphoto_title);
        String descr = app.getString(R.string.tc_cuphoto_descr);
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_cuphoto_cuId), 3L);
        cv.put(app.getString(R.string.tc_cuphoto_fname), "p.jpg");
        cv.put(title, "old");
        // The new row id becomes both the "rid" extra and the WHERE argument of the check below.
        long id = db.insert(table, null, cv);

        EditDescrTextAct act = Robolectric.buildActivity(EditDescrTextAct.class, new Intent(app, EditDescrTextAct.class)
                .putExtra("rid", id).putExtra("tn", table).putExtra("dcn1", title).putExtra("dcn2", descr))
                .setup().get();
        // The editor fills the title field from the "dcn1" column of that row when it opens.
        assertEquals("old", ((EditText) act.findViewById(R.id.title_etv)).getText().toString());
        ((EditText) act.findViewById(R.id.title_etv)).setText(" Before ");
        ((EditText) act.findViewById(R.id.descr_etv)).setText("left side");
        // OK writes both fields back; the title typed as " Before " must be stored without its
        // spaces, and the description exactly as typed.
        act.findViewById(R.id.ok_btn).performClick();

        // The columns are selected title first, then description, which gives indexes 0 and 1
        // below.
        Cursor c = db.rawQuery("SELECT " + title + ", " + descr + " FROM " + table + " WHERE _id = ?", new String[]{"" + id});
        c.moveToFirst();
        assertEquals("Before", c.getString(0));
        assertEquals("left side", c.getString(1));
        c.close();
    }
}
