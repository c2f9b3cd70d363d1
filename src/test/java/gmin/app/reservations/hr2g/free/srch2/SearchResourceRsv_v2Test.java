/*
 * Robolectric tests of the reservation search screen, driven through its buttons and popups.
 * searchGroup12 seeds two Group 12 appointments and one in Group 14, opens the screen with extra
 * "m" = 1 and picks Group 12 in the group popup. It then lays out the result list and leaves the
 * activity in field a. The tests expect two results, a calendar tap opening the main screen at a
 * result's day, a ticked result being deleted in delete mode, and the OK button with no pick
 * returning "y" = -1.
 */
package gmin.app.reservations.hr2g.free.srch2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SrchMsgRows;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class SearchResourceRsv_v2Test {

    /**
     * The list has no row views until it is measured and laid out, so this runs before any
     * getChildAt; the exact 1000 by 2000 size leaves room for the rows.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Searches the reservations of "Group 12" (two of them) and returns the laid-out list. */
    private RecyclerView searchGroup12() {
        DatabaseHelper db = TestDb.seed();
        long grp = SrchMsgRows.group(db, "Group 12");
        SrchMsgRows.appointment(db, 2, 9, "Haircut", "", grp, "");
        SrchMsgRows.appointment(db, 3, 14, "Massage", "", grp, "");
        // A Group 14 appointment the Group 12 search must leave out, which is why two results are
        // expected.
        SrchMsgRows.appointment(db, 3, 15, "Other group", "", SrchMsgRows.group(db, "Group 14"), "");
        a = Robolectric.buildActivity(SearchResourceRsv_v2.class, new Intent().putExtra("m", 1)).setup().get();
        a.findViewById(R.id.grp_sel_btn).performClick();
        LinearLayout groups = popup().findViewById(R.id.items_list_ll);
        // Clicks the group button whose text is Group 12; idling afterwards lets the posted search
        // results reach the list.
        for (int i = 0; i < groups.getChildCount(); i++)
            if (((Button) groups.getChildAt(i)).getText().toString().equals("Group 12")) groups.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.rows_recycler_view);
        layOut(list);
        return list;
    }

    SearchResourceRsv_v2 a;

    @Test
    public void aGroupSearchListsThatGroupsReservationsAndOpensTheDayOfOne() {
        RecyclerView list = searchGroup12();
        assertEquals(2, list.getAdapter().getItemCount());
        // Tapping the header expands the row, and the list is laid out again so the expanded row's
        // views are in place before the icon is clicked.
        list.getChildAt(0).findViewById(R.id.row_hdr_ll).performClick();
        layOut(list);
        list.getChildAt(0).findViewById(R.id.row_calendar_ico).performClick();

        Intent main = shadowOf(a).getNextStartedActivity();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(CsAppMl21Activity.class.getName(), main.getComponent().getClassName());
        // The main screen is expected at the day two days from now; "m" is compared to
        // Calendar.MONTH, which counts from 0.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), main.getIntExtra("d", -1));
        assertEquals(day.get(Calendar.MONTH), main.getIntExtra("m", -1));
    }

    @Test
    public void aTickedResultIsDeleted() {
        RecyclerView list = searchGroup12();
        a.findViewById(R.id.menu_btn).performClick();
        // The delete option puts rows in tick mode; the confirmation dialog's OK must be pressed
        // before the ticked row goes, leaving one result.
        popup().findViewById(R.id.srch_opt_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        layOut(list);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.row_cb)).setChecked(true);
        a.findViewById(R.id.delBtn_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rows_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void closingWithoutAPickStillReturnsTheDayExtras() {
        TestDb.seed();
        // A local activity with no extras and no search: the result extras still carry "y", here
        // -1.
        SearchResourceRsv_v2 a = Robolectric.buildActivity(SearchResourceRsv_v2.class).setup().get();
        a.findViewById(R.id.ok_btn).performClick();
        assertEquals(-1, shadowOf(a).getResultIntent().getExtras().getInt("y"));
    }
}
