/*
 * Walks a customer group through its editor and its order screen on a seeded database. The group
 * is renamed and saved, and the stored name is read back. The editor is then opened again to start
 * the order screen for a result, where simulated drag events move the first row onto the third,
 * and the saved position is checked in the table.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.DragEventBuilder;

import app.backup.ServantDao;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class CustomerGroupsTest {

    /**
     * Dispatches one drag event of the given action to the view, carrying a plain-text clip
     * description and clip data.
     */
    private static void drag(View v, int action) {
        v.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                .setClipDescription(new ClipDescription("g", new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }))
                .setClipData(ClipData.newPlainText("g", "g")).build());
    }

    /** A group is renamed in its editor, then dragged from the top to third place in the order screen. */
    @Test
    public void renameAndReorderAGroup() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = TestDb.seed().getWritableDatabase();
        // The default group is the one renamed in the editor.
        long group = ServantDao.getDefaultServantId(app);
        UpdateServantActivity edit = Robolectric.buildActivity(UpdateServantActivity.class,
                new Intent(app, UpdateServantActivity.class).putExtra("servant_id", group)).setup().get();
        ((EditText) edit.findViewById(R.id.cu_group_name)).setText("Regulars");
        edit.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
        String table = app.getString(R.string.db_tbl_servant);
        String pos = app.getString(R.string.tc_grp_list_position);
        Cursor c = db.rawQuery("SELECT " + app.getString(R.string.tc_servant_name) + " FROM " + table
                + " WHERE _id = ?", new String[]{"" + group});
        c.moveToFirst();
        assertEquals("Regulars", c.getString(0));
        c.close();

        edit = Robolectric.buildActivity(UpdateServantActivity.class,
                new Intent(app, UpdateServantActivity.class).putExtra("servant_id", group)).setup().get();
        edit.findViewById(R.id.sort_groups_btn).performClick();
        // The order screen is started for a result, so its intent is taken from the for-result
        // record.
        Intent order = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        SetGrpListPositionAct act = Robolectric.buildActivity(SetGrpListPositionAct.class, order).setup().get();
        LinearLayout list = act.findViewById(R.id.items_list_ll);
        View first = ((LinearLayout) list.getChildAt(0)).getChildAt(0);
        View third = ((LinearLayout) list.getChildAt(2)).getChildAt(0);
        // Each row's draggable view is child 0 of a row LinearLayout; its tag is a string whose id
        // follows the first four characters.
        long firstId = Long.parseLong(((String) first.getTag()).substring(4));
        // Both views get DRAG_STARTED, then each gets DRAG_ENTERED as the drag passes over it, and
        // the drop lands on the third row.
        drag(first, DragEvent.ACTION_DRAG_STARTED);
        drag(third, DragEvent.ACTION_DRAG_STARTED);
        drag(first, DragEvent.ACTION_DRAG_ENTERED);
        drag(third, DragEvent.ACTION_DRAG_ENTERED);
        drag(third, DragEvent.ACTION_DROP);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        act.findViewById(R.id.ok_btn).performClick();
        assertTrue(act.isFinishing());
        c = db.rawQuery("SELECT " + pos + " FROM " + table + " WHERE _id = ?", new String[]{"" + firstId});
        c.moveToFirst();
        // Dropping the first row on the third stores list position 2, third place counted from 0.
        assertEquals(2, c.getInt(0));
        c.close();
    }
}
