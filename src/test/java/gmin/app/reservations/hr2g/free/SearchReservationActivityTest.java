/*
 * Tests reservation search. setUp seeds one group, customer Zoe Quill, a "Haircut" reservation
 * linked to her with the note "bring the blue file", and a "Massage" reservation with no customer.
 * search builds the screen from an intent, optionally types a query and presses search, then idles
 * the main looper. text flattens a view tree into its texts, so the assertions can look for titles
 * in the result rows. The tests cover name and text search and the title and note switches. They
 * also cover handing a picked result back to the main screen, the note search from the customer
 * form, changing the date range, deleting and saving as HTML.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class SearchReservationActivityTest {
    DatabaseHelper db;
    /**
     * Id of the Haircut reservation, used to check its deletion.
     */
    long haircut;

    @Before
    public void setUp() {
        // Runs AsyncTasks inline, so a search finishes within the click that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        db = TestDb.seed();
        long grp = SrchMsgRows.group(db, "Group 12");
        long cu = SrchMsgRows.customer(db, "Quill", "Zoe", "+100200300", "zoe@example.com", grp);
        haircut = SrchMsgRows.appointment(db, 2, 9, "Haircut", "bring the blue file", grp, "" + cu);
        SrchMsgRows.appointment(db, 3, 14, "Massage", "", grp, "");
    }

    /**
     * typed null skips typing and the search click, for intents that bring their own query, such
     * as the "tx" extra.
     */
    private static SearchReservationActivity search(Intent intent, String typed) {
        SearchReservationActivity a = Robolectric.buildActivity(SearchReservationActivity.class, intent).setup().get();
        if (typed != null) {
            ((EditText) a.findViewById(R.id.customer_edit)).setText(typed);
            a.findViewById(R.id.search_btn).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Intent textMode() {
        return new Intent().putExtra("md", SearchReservationActivity.MODE_TEXT);
    }

    private static LinearLayout rows(Activity a) {
        return a.findViewById(R.id.text_rows_ll);
    }

    /**
     * Collects texts depth first, each followed by a space: a row holding TextViews "A" and "B"
     * gives "A B ". Buttons count as TextViews, and other views add nothing.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void searchByNameListsThatCustomersReservations() {
        SearchReservationActivity a = search(new Intent(), "Quill Zoe");
        // Only Haircut is linked to Zoe, so exactly one row.
        assertEquals(1, rows(a).getChildCount());
        assertTrue(text(rows(a)).contains("Haircut"));
    }

    @Test
    public void textSearchFindsAWordOfATitleAndOfANote() {
        assertTrue(text(rows(search(textMode(), "Massage"))).contains("Massage"));
        // The note words find Haircut, whose title does not contain them.
        SearchReservationActivity a = search(textMode(), "blue file");
        assertEquals(1, rows(a).getChildCount());
        assertTrue(text(rows(a)).contains("Haircut"));
    }

    @Test
    public void textSearchWithTitleAndNoteSwitchedOffStillSearchesTitles() {
        // Both switches live in the preferences file named after the package; with both false, a
        // title match must still give one row.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean("appShPref_searchInTitle", false).putBoolean("appShPref_searchInDescr", false).commit();
        assertEquals(1, rows(search(textMode(), "Massage")).getChildCount());
    }

    @Test
    public void aPickedResultOpensThatDayOnTheMainScreen() {
        // Opens the search screen the way a user would: the spare hour button's popup, then the
        // search option, then search by name from the next popup, idling after each click so the
        // next popup exists.
        ActivityController<CsAppMl21Activity> controller = Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        CsAppMl21Activity main = controller.get();
        main.findViewById(R.id.hour_btns_topSpare).performClick();
        popup().findViewById(R.id.app_opt_search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        popup().findViewById(R.id.searchbyname_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reusing the intent the main screen started for a result keeps its request extras for the
        // search screen.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;

        SearchReservationActivity a = search(started, "Quill Zoe");
        rows(a).getChildAt(0).performClick();
        assertTrue(a.isFinishing());
        // The result is delivered between pause and resume, the order in which a real result
        // reaches a paused activity.
        controller.pause();
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The expected day is today plus two, the day the Haircut row was seeded on.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(day.get(Calendar.YEAR), main.year);
        assertEquals(day.get(Calendar.MONTH), main.month);
        assertEquals(day.get(Calendar.DAY_OF_MONTH), main.day);
    }

    @Test
    public void anAfternoonResultOnATwelveHourClockScrollsTheMainScreenToItsRow() {
        // Sets a 12-hour clock, so the 14:00 Massage result carries its time as "2:00 p".
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
        SearchReservationActivity a = search(textMode(), "Massage");
        rows(a).getChildAt(0).performClick();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("2:00 p", result.getStringExtra("to_time"));
        ActivityController<CsAppMl21Activity> controller = Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        CsAppMl21Activity main = controller.get();
        controller.pause();
        // Calls onActivityResult directly with the search request code, without starting the
        // search from the main screen.
        shadowOf(main).callOnActivityResult(main.getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID), Activity.RESULT_OK, result);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // 14:00 is four hours below the first shown hour (10:00), at 15-minute slots
        int rowHeight = main.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        // 16 rows = 4 hours × 4 slots an hour; a change to the first shown hour or the slot size
        // changes this number.
        assertEquals(16 * rowHeight, main.findViewById(R.id.main_sv).getScrollY());
    }

    @Test
    public void theNoteSearchOfTheCustomerFormOpensTheMainScreenAtAHit() {
        // The "tx" extra alone starts the note search when the screen opens, with nothing typed.
        SearchReservationActivity a = search(new Intent().putExtra("tx", "blue file"), null);
        assertEquals(1, rows(a).getChildCount());
        rows(a).getChildAt(0).performClick();
        // In this mode a picked result starts the main screen as a new activity rather than
        // returning a result, passing the day in "d".
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(CsAppMl21Activity.class.getName(), main.getComponent().getClassName());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(day.get(Calendar.DAY_OF_MONTH), main.getIntExtra("d", -1));
    }

    /**
     * Content of the most recently shown popup, which the previous click opened.
     */
    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View options(Activity a) {
        a.findViewById(R.id.menu_btn).performClick();
        return popup();
    }

    @Test
    public void aChangedDateRangeSearchesAgainForTheTypedCustomer() {
        SearchReservationActivity a = search(new Intent(), "Quill Zoe");
        // The from-date option opens a DatePickerDialog; moving it to yesterday and confirming
        // must rerun the search for the typed name, which still finds Haircut two days ahead.
        options(a).findViewById(R.id.srch_opt_from).performClick();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(a).getChildCount());
    }

    @Test
    public void deleteOfATickedResultRemovesIt() {
        SearchReservationActivity a = search(new Intent(), "Quill Zoe");
        // The delete option shows a checkbox column in cb_rows_ll; the first box is ticked, then
        // delete asks for confirmation in a dialog whose OK removes the row.
        options(a).findViewById(R.id.srch_opt_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) ((LinearLayout) ((LinearLayout) a.findViewById(R.id.cb_rows_ll)).getChildAt(0)).getChildAt(0)).setChecked(true);
        a.findViewById(R.id.delBtn_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row must be gone from the appointment table as well as from the list.
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "appointment", "_id = " + haircut));
        assertEquals(0, rows(a).getChildCount());
    }

    @Test
    public void saveAsHtmlOpensTheReportOfTheFoundReservations() {
        SearchReservationActivity a = search(textMode(), "Haircut");
        // The save option writes an HTML report and opens the viewer with the file path in "fp".
        options(a).findViewById(R.id.srch_opt_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals("gmin.app.lib.modcsappcommon.ActHtmlViewerCL", viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("fp").endsWith(".html"));
    }
}
