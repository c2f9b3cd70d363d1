/*
 * Checks the HTML reports produced from a seeded database by reading back the page the HTML viewer
 * would display. Each export, whether started from a button in SelRsvItems4rptDlg or by calling
 * HtmlReportBuilder directly, must start ActHtmlViewerCL. view() builds that viewer from the
 * started intent and takes the HTML last loaded into its WebView. Expected titles, services, group
 * names and totals come from querying the same database through ofDay or raw cursors, so the
 * assertions follow the seeded rows. The timetable test alone also requires exactly eight
 * appointments on each of today and tomorrow.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.webkit.WebView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.backup.DatabaseHelper;
import app.backup.TodoTaskDb;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SearchReservationActivity;
import gmin.app.reservations.hr2g.free.rpt.SelRsvItems4rptDlg;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class HtmlReportBuilderTest {

    DatabaseHelper db;
    Context ctx = RuntimeEnvironment.getApplication();


    @Before
    public void setUp() {
        // A freshly seeded helper for each test. These tests depend on it holding appointments
        // today and tomorrow and none 400 days ahead.
        db = TestDb.seed();
    }

    /** The report options from the main menu for days from today on; the chosen export; the page the viewer shows. */
    private String report(int daysFromToday, int viewDays, int buttonId) {
        // The start day is counted from the real current date. Its fields go into the y/m/d extras
        // with Calendar's zero-based month, and vd holds the number of days. For example, (0, 2)
        // requests today and tomorrow.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        Intent intent = new Intent(Intent.ACTION_PICK).putExtra("y", day.get(Calendar.YEAR))
                .putExtra("m", day.get(Calendar.MONTH)).putExtra("d", day.get(Calendar.DAY_OF_MONTH)).putExtra("vd", viewDays);
        // setup() runs the activity through create, start and resume, so the report buttons exist
        // before one is clicked.
        SelRsvItems4rptDlg dlg = Robolectric.buildActivity(SelRsvItems4rptDlg.class, intent).setup().get();
        dlg.findViewById(buttonId).performClick();
        return view(dlg);
    }

    private static String view(Activity from) {
        // Each call takes the next started intent off the queue. Calling view twice on the same
        // activity therefore reads two successive exports, as the search and tasks tests do.
        Intent viewIntent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(ActHtmlViewerCL.class.getName(), viewIntent.getComponent().getClassName());
        ActHtmlViewerCL viewer = Robolectric.buildActivity(ActHtmlViewerCL.class, viewIntent).setup().get();
        // The WebView is expected to be the first child of the viewer's content view.
        WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        // Returns the data string of the last loadDataWithBaseURL call, which is the HTML of the
        // report.
        return Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** A column of the seeded appointments of a day (0 today). */
    private String[] ofDay(int daysFromToday, int column) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // Table and column names come from string resources. The month is matched in the same
        // zero-based form that Calendar.MONTH gives and that report() sends in its intent.
        Cursor c = db.getReadableDatabase().query(ctx.getString(R.string.db_tbl_appointment), new String[]{ctx.getString(column)},
                ctx.getString(R.string.tc_rsv_year) + "=? AND " + ctx.getString(R.string.tc_rsv_month) + "=? AND " + ctx.getString(R.string.tc_rsv_day) + "=?",
                new String[]{"" + day.get(Calendar.YEAR), "" + day.get(Calendar.MONTH), "" + day.get(Calendar.DAY_OF_MONTH)}, null, null, null);
        // The array is sized to the row count and filled by cursor position, so a day without
        // appointments gives an empty array.
        String[] values = new String[c.getCount()];
        while (c.moveToNext()) values[c.getPosition()] = c.getString(0);
        c.close();
        return values;
    }

    @Test
    public void timetableShowsEachReservationInItsDayColumn() {
        String html = report(0, 2, R.id.rpt_timetable_btn);
        assertTrue(html.startsWith("<!DOCTYPE html>") && html.contains("<body>") && html.trim().endsWith("</body></html>"));
        // Each find() resumes after the previous match, so the first two matches are taken as the
        // headers of day 0 and day 1, in that order.
        Matcher hdr = Pattern.compile("top: 0px; left: (\\d+)px; width: (\\d+)px;").matcher(html);
        for (int d = 0; d < 2; d++) {
            assertTrue(hdr.find());
            // A day column spans [left, left + width). With left 40 and width 140, a label at x
            // 179 is inside it and one at 180 is not.
            int left = Integer.parseInt(hdr.group(1)), right = left + Integer.parseInt(hdr.group(2));
            String[] titles = ofDay(d, R.string.tc_rsv_title);
            assertEquals(8, titles.length);
            for (String title : titles) {
                // Matches a 132px-wide label whose text contains the title with no digit before
                // its closing tag. The captured left offset is then tested against the column
                // bounds.
                Matcher lbl = Pattern.compile("left: (\\d+)px; width: 132px;[^>]*>[^<]*" + title + "[^0-9<]*</div>").matcher(html);
                assertTrue(title, lbl.find());
                int x = Integer.parseInt(lbl.group(1));
                assertTrue(title + " at " + x, x >= left && x < right);
            }
        }
    }

    @Test
    public void fullReportListsTheRangesReservationsGroupsAndTotal() {
        String html = report(0, 1, R.id.rpt_full_btn);
        double total = 0;
        // The expected total is the sum of the "tot" value of each of today's service strings,
        // calculated the same way the app calculates it.
        for (String services : ofDay(0, R.string.tc_rsv_srvcs)) total += AppointmentDb.buildServicesSummary(services, ctx, db).getAsDouble("tot");
        for (String title : ofDay(0, R.string.tc_rsv_title)) assertTrue(title, html.contains(">" + title + "<"));
        // viewDays is 1, so tomorrow's titles must be absent; this relies on the seeded titles
        // differing between the two days.
        for (String title : ofDay(1, R.string.tc_rsv_title)) assertFalse(title, html.contains(">" + title + "<"));
        // Every servant name in the table must appear in the report, whether or not it has
        // appointments today.
        Cursor g = db.getReadableDatabase().query(ctx.getString(R.string.db_tbl_servant), new String[]{ctx.getString(R.string.tc_servant_name)}, null, null, null, null, null);
        while (g.moveToNext()) assertTrue(g.getString(0), html.contains(g.getString(0)));
        g.close();
        // The total is formatted with at most two decimals and no trailing zeros, so 140.0 becomes
        // "140" and 12.5 becomes "12.5", and it appears in bold.
        assertTrue(html.contains("<b>" + new java.text.DecimalFormat("#.##").format(total) + "</b>"));
    }

    @Test
    public void emptyRangeWritesAReportWithoutRows() {
        // No seeded appointments fall 400 days ahead, so both reports are generated from an empty
        // range.
        String timetable = report(400, 1, R.id.rpt_timetable_btn);
        // The 132px width belongs only to appointment labels, so none may be present.
        assertFalse(timetable.contains("width: 132px;"));
        String full = report(400, 1, R.id.rpt_full_btn);
        assertTrue(full.contains(ctx.getString(R.string.text_appoitment_date)));
        // The sequence of bold text followed by spaces is used here as the mark of a report row,
        // and the empty full report must not contain it.
        assertFalse(full.contains("</b>&nbsp;&nbsp;&nbsp;"));
    }

    @Test
    public void searchReportRowsAreWellFormedAndTheTotalIsUnderServices() {
        // A plain Activity hosts the export so the viewer it starts can be read with view().
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
        to.add(Calendar.DAY_OF_MONTH, 3);
        // Exports the range from today through three days ahead as s.html in the app's external
        // files folder.
        HtmlReportBuilder.exportSearchReport(act, db, -1, from, to, act.getExternalFilesDir(null).getPath(), "s.html",
                act.getString(R.string.text_Title), SearchReservationActivity.MODE_TEXT);
        String html = view(act);
        // Splitting on "<td" and on "</td>" giving equal piece counts shows that every opened cell
        // is closed.
        assertEquals(html.split("<td").length, html.split("</td>").length);
        // The total cell, labelled Sum, must come after an empty cell and must be the cdt1 cell
        // holding a nested table.
        assertTrue(html.contains("Sum</b></i></td><td></td><td id=\"cdt1\"><table"));

        // With both "search in" boxes off, the text is looked for in the titles.
        ctx.getSharedPreferences(ctx.getPackageName(), 0).edit().putBoolean(ctx.getString(R.string.appShPref_searchInTitle), false)
                .putBoolean(ctx.getString(R.string.appShPref_searchInDescr), false).commit();
        // Saving under a second file name keeps this export apart from s.html.
        HtmlReportBuilder.exportSearchReport(act, db, -1, from, to, act.getExternalFilesDir(null).getPath(), "s2.html",
                act.getString(R.string.text_Title), SearchReservationActivity.MODE_TEXT);
        assertTrue(view(act).contains(act.getString(R.string.text_Title) + "0"));
    }

    @Test
    public void tasksReportKeepsDoneTasksWhenAskedAndCountsPastDaysOnce() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        ContentValues task = new ContentValues();
        task.put(act.getString(R.string.tc_todotask_title), "PaidRent");
        // The task is due three days ago (3 × 86,400,000 ms) and is marked done. The -1 ids tie it
        // to no reservation and no sub-item.
        task.put(act.getString(R.string.tc_todotask_due_ts), System.currentTimeMillis() - 3 * 86400000L);
        task.put(act.getString(R.string.tc_todotask_done), 1);
        task.put(act.getString(R.string.tc_todotask_rsv_id), -1);
        task.put(act.getString(R.string.tc_todotask_subitem_id), -1);
        TodoTaskDb.insertTodoTask(task, act, db);
        HtmlReportBuilder.exportTasksReport(2, 4, 1, Long.MAX_VALUE, act, db);
        String html = view(act);
        assertTrue(html.contains("PaidRent"));
        // The three-day overdue gap must appear as a single "-3", never with a doubled minus sign.
        assertTrue(html.contains(">-3&nbsp;") && !html.contains("--3"));
        HtmlReportBuilder.exportTasksReport(2, 4, 0, Long.MAX_VALUE, act, db);
        assertFalse(view(act).contains("PaidRent"));
    }
}
