/*
 * Drives the main day-grid screen under Robolectric against a seeded database whose appointment
 * table is emptied before each test. Each test inserts its own appointment rows and starts the
 * screen at a date through the y, m and d extras, with months counted from 0, so 2 is March. It
 * then acts on views by tapping columns, opening popups and answering started pickers, and checks
 * the table or the views. The helpers share the controller and activity fields, so start must run
 * before any helper that reads the screen, and answer relies on the controller that start stored.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.ServantIds;
import schedule.ReservationBlock;
import testutil.TestDb;

/** The main screen as the launcher opens it: the day grid, its menus and the screens it starts. */
@RunWith(RobolectricTestRunner.class)
public class CsAppMl21ActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private DatabaseHelper db;
    /**
     * The first two group ids in the servant id map; tests use them as two distinct groups, for
     * example for the two overlapping appointments of the grid test.
     */
    private long group1, group2;
    /**
     * Kept so answer can pause and resume the screen around a delivered result.
     */
    private ActivityController<CsAppMl21Activity> controller;
    private CsAppMl21Activity act;

    @Before
    public void setUp() {
        // Runs every AsyncTask body at once on the calling thread, so database work the screen
        // starts has finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Seeded rows are kept except appointments, which are all deleted so each test sees only
        // the rows it inserts itself.
        db = TestDb.seed();
        db.getWritableDatabase().delete(ctx.getString(R.string.db_tbl_appointment), null, null);
        // The group ids come from the keys of the servant id map; the test needs at least two of
        // them, or get(1) throws.
        ArrayList<Long> groups = new ArrayList<>(ServantIds.getServantConstIdMap(ctx, db).keySet());
        group1 = groups.get(0);
        group2 = groups.get(1);
    }

    /**
     * Inserts an appointment in the OK state and returns its row id, which SQLiteDatabase.insert
     * gives as -1 on failure. Column names come from string resources paired by index with values,
     * so the two arrays must keep the same length and order. The title is T, hour, colon and
     * minute with no padding, so 18:00 becomes T18:0, as the grid test checks.
     */
    private long insert(int y, int m, int d, int h, int min, int eh, int emin, long group, String persons) {
        ContentValues v = new ContentValues();
        int[] values = {y, m, d, h, min, eh, emin};
        int[] cols = {R.string.tc_rsv_year, R.string.tc_rsv_month, R.string.tc_rsv_day, R.string.tc_rsv_hour,
                R.string.tc_rsv_minute, R.string.tc_rsv_end_hour, R.string.tc_rsv_end_minute};
        for (int i = 0; i < cols.length; i++) v.put(ctx.getString(cols[i]), values[i]);
        v.put(ctx.getString(R.string.tc_rsv_grp_id), group);
        v.put(ctx.getString(R.string.tc_rsv_title), "T" + h + ":" + min);
        v.put(ctx.getString(R.string.tc_rsv_persons_list), persons);
        v.put(ctx.getString(R.string.tc_rsv_state), ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        return db.getWritableDatabase().insert(ctx.getString(R.string.db_tbl_appointment), null, v);
    }

    /** {state, year, month, day, hour, minute} of a row, or null when it is gone. */
    private int[] row(long id) {
        // Selects by _id the columns in the order the returned array documents; a missing row
        // leaves the cursor empty and the method returns null.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT " + ctx.getString(R.string.tc_rsv_state) + ", "
                + ctx.getString(R.string.tc_rsv_year) + ", " + ctx.getString(R.string.tc_rsv_month) + ", "
                + ctx.getString(R.string.tc_rsv_day) + ", " + ctx.getString(R.string.tc_rsv_hour) + ", "
                + ctx.getString(R.string.tc_rsv_minute) + " FROM " + ctx.getString(R.string.db_tbl_appointment)
                + " WHERE _id = ?", new String[]{"" + id});
        int[] r = null;
        if (c.moveToFirst()) r = new int[]{c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getInt(5)};
        c.close();
        return r;
    }

    /**
     * Runs the tasks queued on the paused main looper so the screen settles before the next
     * assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen at the given date; setup drives it through create, start and resume.
     * Calling start twice in one test replaces both fields with a new screen over the same
     * database.
     */
    private void start(int y, int m, int d) {
        Intent i = new Intent(ctx, CsAppMl21Activity.class).putExtra("y", y).putExtra("m", m).putExtra("d", d);
        controller = Robolectric.buildActivity(CsAppMl21Activity.class, i).setup();
        act = controller.get();
        idle();
    }

    /**
     * Child i of days_container is one day; its child 1 is the RelativeLayout holding that day's
     * appointment buttons, while its child 0 is the view long-pressed in the tests below to open
     * the day menu.
     */
    private RelativeLayout dayColumn(int i) {
        return (RelativeLayout) ((LinearLayout) ((LinearLayout) act.findViewById(R.id.days_container)).getChildAt(i)).getChildAt(1);
    }

    /** Taps a free place of a day column at a slot row. */
    private void tapFreePlace(int column, int slotRow) {
        // Row height is read from child 1 of the hours view, the same row the grid test multiplies
        // for its top margins.
        int rowH = ((ViewGroup) act.findViewById(R.id.hours)).getChildAt(1).getLayoutParams().height;
        // The down event lands one pixel below the row's top edge, inside the row, and comes
        // before the click on the same column. With 15-minute slots from 10:00, slotRow 2 gives y
        // = 2 * rowH + 1, the 10:30 row.
        dayColumn(column).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, slotRow * rowH + 1, 0));
        dayColumn(column).performClick();
        idle();
    }

    private View popupView(int id) {
        // Reads from the most recently shown popup window, so it must follow the click that opened
        // the wanted popup; a missing id fails the assertion here rather than as a later null
        // dereference.
        View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    private void clickInPopup(int id) {
        popupView(id).performClick();
        idle();
    }

    /** Feeds the result a started screen gives back, as the system does: result, then resume. */
    private void answer(Activity picker, Intent started) {
        // Takes whatever result intent the picker set but always delivers RESULT_OK, so the
        // picker's own result code is not checked.
        Intent result = shadowOf(picker).getResultIntent();
        // Pausing before the result and resuming after it follows the system's order, so code the
        // screen runs on resume sees the new date.
        controller.pause();
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, result);
        controller.resume();
        idle();
    }

    /** Clicks the day cell with this text in a month grid. */
    private static void clickDay(Activity picker, String day) {
        TableLayout table = picker.findViewById(R.id.month_days_table);
        // Scans every row and cell and clicks the first clickable cell whose text equals day;
        // cells without a click listener are skipped even when their text matches, and no match
        // throws an AssertionError.
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                if (cell.hasOnClickListeners() && day.equals(((android.widget.TextView) cell).getText().toString())) {
                    cell.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no day " + day);
    }

    @Test
    public void shownDaysDrawTheirAppointmentsAtTheirRowsAndColumns() {
        // Two overlapping appointments of different groups on the first shown day, and one long
        // evening appointment two days later, in the third column.
        insert(2031, 2, 10, 11, 0, 12, 0, group1, "");
        insert(2031, 2, 10, 11, 30, 12, 0, group2, "");
        insert(2031, 2, 12, 18, 0, 21, 30, group1, "");
        start(2031, 2, 10);

        assertEquals(7, ((ViewGroup) act.findViewById(R.id.days_container)).getChildCount());
        // 15-minute slots from 10:00; the 18:00-21:30 appointment widens the grid to 22:00
        assertEquals(49, HourRowBuilder.getRowCount());
        int rowH = ((ViewGroup) act.findViewById(R.id.hours)).getChildAt(1).getLayoutParams().height;

        RelativeLayout first = dayColumn(0);
        assertEquals(2, first.getChildCount());
        RelativeLayout.LayoutParams a = (RelativeLayout.LayoutParams) first.getChildAt(0).getLayoutParams();
        RelativeLayout.LayoutParams b = (RelativeLayout.LayoutParams) first.getChildAt(1).getLayoutParams();
        // A top margin is the start's slot offset times the row height: 11:00 is 60 minutes after
        // 10:00, 4 slots, and 11:30 is 6 slots.
        assertEquals(4 * rowH, a.topMargin);
        assertEquals(6 * rowH, b.topMargin);
        assertTrue("overlap goes beside", b.leftMargin > a.leftMargin);
        // The column for 2031-2-11 holds no appointment, so it has no children.
        assertEquals(0, dayColumn(1).getChildCount());
        AppointmentButton late = (AppointmentButton) dayColumn(2).getChildAt(0);
        // 18:00 is 8 hours after 10:00, 32 slots; the duration 210 is the minutes from 18:00 to
        // 21:30.
        assertEquals(32 * rowH, ((RelativeLayout.LayoutParams) late.getLayoutParams()).topMargin);
        assertEquals(210, late.getDuration());
        assertEquals("T18:0", late.getText().toString());
    }

    @Test
    public void arrowsDatePickerAndMonthViewMoveTheShownDay() {
        start(2031, 2, 10);
        // With seven days shown, the right arrow moves day 10 to 17.
        act.findViewById(R.id.date_arr_right).performClick();
        idle();
        assertEquals(17, act.day);

        act.findViewById(R.id.date_buttonH).performClick();
        // The date button starts DatePickerAct; the test builds that screen from the started
        // intent, picks day 5 and hands its result back.
        Intent toPicker = shadowOf(act).getNextStartedActivity();
        assertEquals(DatePickerAct.class.getName(), toPicker.getComponent().getClassName());
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, toPicker).setup().get();
        clickDay(picker, "5");
        answer(picker, toPicker);
        // Only the day was picked, so the month stays 2, the one the picker opened on.
        assertEquals(2, act.month);
        assertEquals(5, act.day);

        // the month view, from a long press on the date button, opens on a January date too
        act.year = 2032;
        act.month = 0;
        // Year and month were set straight on the fields, so the month view opened here starts
        // from January 2032, and picking 20 keeps month 0.
        act.findViewById(R.id.date_buttonH).performLongClick();
        Intent toMonth = shadowOf(act).getNextStartedActivity();
        MonthViewActivity month = Robolectric.buildActivity(MonthViewActivity.class, toMonth).setup().get();
        clickDay(month, "20");
        answer(month, toMonth);
        assertEquals(2032, act.year);
        assertEquals(0, act.month);
        assertEquals(20, act.day);
    }

    @Test
    public void moveToCacheAndBackToAnHourInJanuaryStoresTheNewDate() {
        // After move2cache the row stays in the table with the cache state and shows as the single
        // child of cache_layout.
        long id = insert(2031, 2, 10, 11, 0, 12, 0, group1, "");
        start(2031, 2, 10);
        dayColumn(0).getChildAt(0).performClick();
        clickInPopup(R.id.hour_item_menu_move2cache);
        assertEquals(ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), row(id)[0]);
        LinearLayout cache = act.findViewById(R.id.cache_layout);
        assertEquals(1, cache.getChildCount());

        // A new screen on a January date in another year; the cached item is still listed in its
        // cache_layout.
        start(2032, 0, 5);
        // a tap on the free place of the second day at the 10:30 row selects that hour
        tapFreePlace(1, 2);
        ((LinearLayout) act.findViewById(R.id.cache_layout)).getChildAt(0).performLongClick();
        clickInPopup(R.id.cache_item_menu_move2hr);
        // The moved row comes back with state 1 and the selected date: column 1 of a view starting
        // on 2032-0-5 is day 6, and slot row 2 is 10:30.
        assertEquals("[1, 2032, 0, 6, 10, 30]", java.util.Arrays.toString(row(id)));
        assertEquals(1, dayColumn(1).getChildCount());
    }

    @Test
    public void copyFromTheCacheToTheSelectedHourKeepsTheLength() {
        // The appointment is put straight into the cache state through the table, so the screen
        // lists it in the cache when it starts.
        long id = insert(2031, 2, 10, 11, 0, 11, 30, group1, "");
        ContentValues cached = new ContentValues();
        cached.put(ctx.getString(R.string.tc_rsv_state), ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_appointment), cached, "_id = ?", new String[]{"" + id});
        start(2031, 2, 14);
        // Column 0 of a view starting on day 14 at slot row 2 selects 2031-2-14 10:30.
        tapFreePlace(0, 2);
        ((LinearLayout) act.findViewById(R.id.cache_layout)).getChildAt(0).performLongClick();
        clickInPopup(R.id.cache_item_menu_copy2hr);
        // The copy is the only row whose _id differs from the original, since setUp emptied the
        // table.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT " + ctx.getString(R.string.tc_rsv_hour) + ", "
                + ctx.getString(R.string.tc_rsv_minute) + ", " + ctx.getString(R.string.tc_rsv_end_hour) + ", "
                + ctx.getString(R.string.tc_rsv_end_minute) + " FROM " + ctx.getString(R.string.db_tbl_appointment)
                + " WHERE _id <> ?", new String[]{"" + id});
        assertTrue(c.moveToFirst());
        // A 30-minute appointment copied to 10:30 ends at 11:00; the minutes print without
        // padding, so 0 shows as 0.
        assertEquals("10:30-11:0", c.getInt(0) + ":" + c.getInt(1) + "-" + c.getInt(2) + ":" + c.getInt(3));
        c.close();
    }

    @Test
    public void deleteFromTheAppointmentMenuRemovesTheRow() {
        long id = insert(2031, 2, 10, 11, 0, 12, 0, group1, "");
        start(2031, 2, 10);
        dayColumn(0).getChildAt(0).performClick();
        clickInPopup(R.id.hour_item_menu_delete);
        // The delete waits on a confirmation dialog, so the row is checked only after its ok
        // button is clicked and the looper idles.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(null, row(id));
        assertEquals(0, dayColumn(0).getChildCount());
    }

    @Test
    public void moveAllAndCopyAllTakeTheDayToThePickedDay() {
        long a = insert(2031, 2, 10, 11, 0, 12, 0, group1, "");
        start(2031, 2, 10);
        // The same day menu is used twice, first for move_all and then for copy_all, each followed
        // by a day picked in DatePickerAct.
        for (int id : new int[]{R.id.move_all_btn, R.id.copy_all_btn}) {
            ((LinearLayout) ((LinearLayout) act.findViewById(R.id.days_container)).getChildAt(0)).getChildAt(0).performLongClick();
            clickInPopup(id);
            Intent toPicker = shadowOf(act).getNextStartedActivity();
            DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, toPicker).setup().get();
            // For the move, the picker's right arrow goes to the next month before day 10 is
            // picked, giving April 10; the copy then picks day 3 in a picker opened from the new
            // shown date.
            if (id == R.id.move_all_btn) picker.findViewById(R.id.date_arr_right).performClick();
            clickDay(picker, id == R.id.move_all_btn ? "10" : "3");
            answer(picker, toPicker);
        }
        // moved to April 10, then that day copied to April 3; the view follows the target
        assertEquals("[1, 2031, 3, 10, 11, 0]", java.util.Arrays.toString(row(a)));
        // Exactly one row lies on month 3 day 3, the copy; the year is not filtered, which works
        // because the table holds only this test's rows.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + ctx.getString(R.string.db_tbl_appointment)
                + " WHERE " + ctx.getString(R.string.tc_rsv_month) + " = 3 AND " + ctx.getString(R.string.tc_rsv_day) + " = 3", null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        assertEquals(3, act.day);
    }

    @Test
    public void smsToAllStartsTheSmsAppsServiceWithTheDaysNumbers() {
        // The appointment's persons list holds the customer's row id, and the started service is
        // expected to get that customer's phone number.
        ContentValues cu = new ContentValues();
        cu.put(ctx.getString(R.string.tc_user_surname), "Smith");
        cu.put(ctx.getString(R.string.tc_user_name), "Ann");
        cu.put(ctx.getString(R.string.tc_user_tel_no), "+4912345");
        long customer = db.getWritableDatabase().insert(ctx.getString(R.string.db_tbl_user), null, cu);
        insert(2031, 2, 10, 11, 0, 12, 0, group1, "" + customer);
        // A package with the SMS library's name is installed in the shadow package manager, so the
        // screen finds that app present.
        PackageInfo sms = new PackageInfo();
        sms.packageName = ctx.getString(R.string.libsms_pkg);
        shadowOf(ctx.getPackageManager()).installPackage(sms);
        start(2031, 2, 10);

        ((LinearLayout) ((LinearLayout) act.findViewById(R.id.days_container)).getChildAt(0)).getChildAt(0).performLongClick();
        clickInPopup(R.id.sms_all_btn);
        // The event count is taken before sending, so the check below sees exactly one new
        // analytics event from the send.
        int logged = FirebaseAnalytics.getInstance(act).getLoggedEvents().size();
        ShadowDialog.getLatestDialog().findViewById(R.id.send_msg_btn).performClick();
        idle();
        assertEquals(logged + 1, FirebaseAnalytics.getInstance(act).getLoggedEvents().size());
        // The service is started by explicit class name, with the RUN action and the numbers in
        // the cn extra.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("gmin.app.libsms.CsLibSmsSrvc", service.getComponent().getClassName());
        assertEquals("RUN", service.getAction());
        assertEquals("[+4912345]", service.getStringArrayListExtra("cn").toString());
    }

    /** Every entry of the options menu and of its search sub-menu opens its screen, and the screen starts. */
    @Test
    public void optionsMenuOpensEachScreen() {
        start(2031, 2, 10);
        // Each entry pairs the popup ids to click in order with the screen class expected to
        // start; the search entries click app_opt_search first and then a button of the sub-menu
        // it shows.
        Object[][] entries = {
                {new int[]{R.id.app_opt_save2file}, gmin.app.reservations.hr2g.free.rpt.SelRsvItems4rptDlg.class},
                {new int[]{R.id.app_opt_settings}, AppConfigActivity.class},
                {new int[]{R.id.app_opt_customers}, CustomersActivity.class},
                {new int[]{R.id.app_opt_grpmsg}, MassMessageActivity2.class},
                {new int[]{R.id.app_opt_mapView}, gmin.app.reservations.hr2g.free.map.MapMainOSMAct.class},
                {new int[]{R.id.app_opt_tasks}, gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity.class},
                {new int[]{R.id.app_opt_search, R.id.searchbyname_btn}, SearchReservationActivity.class},
                {new int[]{R.id.app_opt_search, R.id.searchbygroup_btn}, gmin.app.reservations.hr2g.free.srch2.SearchResourceRsv_v2.class},
                {new int[]{R.id.app_opt_search, R.id.searchbytext_btn}, SearchReservationActivity.class},
        };
        for (Object[] entry : entries) {
            // Every entry starts from a fresh click on hour_btns_topSpare, which opens the options
            // popup.
            act.findViewById(R.id.hour_btns_topSpare).performClick();
            for (int id : (int[]) entry[0]) clickInPopup(id);
            Intent started = shadowOf(act).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) entry[1];
            // Building each started screen from its intent checks that it comes up with the extras
            // it was given.
            assertNotNull(Robolectric.buildActivity(screen, started).setup().get());
            idle();
        }
    }

    @Test
    public void theDaysSwitchCyclesSevenFourteenThirtyOne() {
        start(2031, 2, 10);
        // The view starts with 7 days, so three switches give 14, 31 and back to 7.
        int[] expected = {14, 31, 7};
        for (int days : expected) {
            act.findViewById(R.id.hour_btns_topSpare).performClick();
            clickInPopup(R.id.app_opt_dayWeekSwitch);
            idle();
            assertEquals(days, ((ViewGroup) act.findViewById(R.id.days_container)).getChildCount());
        }
    }

    @Test
    public void freePlaceAddOpensTheEditorAtThatDayAndHour() {
        start(2031, 2, 10);
        // Column 2 of a view starting on day 10 is day 12, and slot row 5 is 10:00 plus 75
        // minutes, 11:15; the editor gets these as year, month, day, hour and minute extras.
        tapFreePlace(2, 5);
        clickInPopup(R.id.hour_menu_add);
        Intent editor = shadowOf(act).getNextStartedActivity();
        assertEquals(AddAppointmentActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("2031-2-12 11:15", editor.getIntExtra("year", 0) + "-" + editor.getIntExtra("month", 0) + "-"
                + editor.getIntExtra("day", 0) + " " + editor.getIntExtra("hour", 0) + ":" + editor.getIntExtra("minute", 0));
    }

    @Test
    public void footerClockKeepsTheFreeVersionLimitAndResets() {
        long id = insert(2031, 2, 10, 11, 0, 12, 0, group1, "");
        ContentValues clock = new ContentValues();
        // The clock start stamp is set six minutes in the past on an appointment that is also
        // placed in the cache.
        clock.put(ctx.getString(R.string.tc_rsv_rtc_start_ts), System.currentTimeMillis() - 6 * 60 * 1000);
        clock.put(ctx.getString(R.string.tc_rsv_state), ctx.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
        db.getWritableDatabase().update(ctx.getString(R.string.db_tbl_appointment), clock, "_id = ?", new String[]{"" + id});
        start(2031, 2, 10);
        ((LinearLayout) act.findViewById(R.id.cache_layout)).getChildAt(0).performClick();
        // Clicking the cache item makes the footer with the clock visible.
        assertEquals(View.VISIBLE, act.findViewById(R.id.listview_footerA).getVisibility());

        act.findViewById(R.id.rtc_clock_ll).performClick();
        // With that elapsed time the clock popup shows the purchase message in place of the time.
        assertEquals(View.VISIBLE, popupView(R.id.purchase_msg_tv).getVisibility());
        assertEquals(View.GONE, popupView(R.id.time_tv).getVisibility());
        // Start/pause, then reset confirmed in a dialog, hides the message again.
        popupView(R.id.startpause_btn).performClick();
        popupView(R.id.reset_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        idle();
        assertEquals(View.GONE, popupView(R.id.purchase_msg_tv).getVisibility());
        // The popup is dismissed and the screen paused before the stamp is read, and the reset is
        // expected to leave 0 in the table.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        controller.pause();
        Cursor c = db.getReadableDatabase().rawQuery("SELECT " + ctx.getString(R.string.tc_rsv_rtc_start_ts) + " FROM "
                + ctx.getString(R.string.db_tbl_appointment) + " WHERE _id = ?", new String[]{"" + id});
        c.moveToFirst();
        assertEquals(0, c.getLong(0));
        c.close();
    }

    @Test
    public void reportBlocksCountRowsFromTheAxisAndSideOverlapsByColumn() {
        insert(2031, 2, 10, 9, 0, 10, 30, group1, "");
        insert(2031, 2, 10, 10, 0, 10, 15, group2, "");
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        // ReservationWriter is called directly, with a plain activity, for the day 2031-2-10.
        ArrayList<ReservationBlock> blocks = ReservationWriter.getReservationBlocks(any, db, null, 40, 2031, 2, 10, 0);
        // the axis starts at 9:00, widened from the configured 10:00 for the early appointment
        assertEquals(0, blocks.get(0).getRow());
        // 9:00 to 10:30 is 90 minutes, 6 slots of 15 minutes, starting at row 0.
        assertEquals(6, blocks.get(0).getSpan());
        // 10:00 is 60 minutes after 9:00, so row 4; it overlaps the first block, so it takes
        // column 1.
        assertEquals(4, blocks.get(1).getRow());
        assertEquals(1, blocks.get(1).getColumn());
        // The block's color index equals the group's value in the servant id map.
        assertEquals((int) ServantIds.getServantConstIdMap(ctx, db).get(group2), blocks.get(1).getColorIndex());
        // A day with no appointments gives null, not an empty list.
        assertEquals(null, ReservationWriter.getReservationBlocks(any, db, null, 40, 2031, 2, 11, 0));
    }
}
