/*
 * Searches stored reservations in a saved date range, either for one person picked by full name or
 * for typed text in titles and notes, and lists each match as a row that can be selected, deleted
 * or opened. onCreate loads the users into idNameMap and wires the input, buttons and option
 * popup. The search button, the name watcher, onStart, a configuration change and the option
 * callbacks all lead to a SearchTask, whose background run calls searchReservations. That method
 * queries the database and posts every view change through the shared UI handler. The HTML export
 * asks for storage access first, and onActivityResult retries it through menuCallback once access
 * is granted.
 */
package gmin.app.reservations.hr2g.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import display.ScreenSizeHelper;

import app.backup.AdPolicy;
import app.backup.AdRequestBuilder;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.AppConfig;
import app.backup.DeleteConfirmDialog;
import app.backup.ExpiringMap;
import app.backup.SearchOptionsPopup;
import app.backup.ServantIds;
import app.backup.SuggestionAdapter;
import app.backup.ThemeUtils;

import app.report.HtmlReportBuilder;

import storage.FileAccessHelper;

/**
 * The cursor reads below pass getColumnIndex results straight to the getters; lint flags this
 * because getColumnIndex can return -1.
 */
@SuppressLint("Range")
public class SearchReservationActivity extends Activity {
    /**
     * Only loaded when the app is not ad-free; it stays null otherwise, so the lifecycle methods
     * check it before use.
     */
    private AdView adView;
    /**
     * Static theme colours, resolved in onCreate and read while the result rows are built; they
     * are shared by every instance of this activity.
     */
    static int textColor1, textColor2, textColor3, textColor4, textColor5, textColor6, textColorTrd;
    /**
     * Mode values, read from the "md" intent extra; person mode searches by a matched user id,
     * text mode by a LIKE on title and note.
     */
    public static int MODE_PERSON = 0;
    public static int MODE_TEXT = 1;
    /**
     * Static, so the mode set by the latest onCreate is the one every instance of this activity
     * sees.
     */
    private static int searchMode;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from
     * SearchTask's background thread run on the UI thread, in the order they were posted.
     */
    Handler handler = new Handler();
    /**
     * At most one search is meant to run at a time: each new search cancels the previous task
     * before creating its own.
     */
    SearchTask searchTask = null;
    AutoCompleteTextView searchInput;
    AppConfig appConfig= null;
    DatabaseHelper dbHelper = null;
    ContentValues settings = null;
    private static String[] searchNames;
    private static ArrayAdapter<String> suggestionAdapter;
    /**
     * Maps user id to "surname name", filled by loadUsers; typed text is matched against these
     * values after trimming both sides.
     */
    private ExpiringMap<Long, String> idNameMap = new ExpiringMap<>();
    /**
     * Within this class it is only ever set to -1, so the "curr_selectedUserId != selectedUserId"
     * tests pass only when the typed name matched a user.
     */
    long selectedUserId = -1;
    /**
     * Taken from the "cid" extra, -1 when absent; a known id pre-fills the search field with that
     * user's name in onCreate.
     */
    long contactId = -1;
    /**
     * Set to -1 before each search and to the measured checkbox width for each appended row, so -1
     * after the loop means no row was shown.
     */
    int checkboxWidth = -1;
    /**
     * Both bounds come from the stored times in onCreate and limit the SQL date filter
     * inclusively; they are also passed to the option popup and the export.
     */
    Calendar startDate = null;
    Calendar endDate = null;
    Activity self = this;

    /**
     * Receives the option picked in SearchOptionsPopup as arg1 and is also called directly from
     * onActivityResult to retry the save; it reports every message as handled.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        public boolean handleMessage(Message m) {
            switch (m.arg1) {

                // Any of these option changes reruns the search with the current input and
                // options.
                case R.id.opt_descr_cb :
                case R.id.opt_highlight_cb:
                case R.id.opt_title_cb:
                case R.id.srch_opt_dates:

                    { // case on the search options :
                        // A changed search option takes effect by searching again for the typed input.
                        if (searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);
                        // onSearchClicked starts a task only if the input is non-empty and, in
                        // person mode, matches a user; otherwise the rows from the earlier search
                        // stay.
                        onSearchClicked(findViewById(R.id.search_btn));
                    } break;


                // Switches to row-selection mode for deleting.
                case R.id.srch_opt_del: { // case on delete rsvs list

                    // Only when the last search produced rows, since cb_rows_ll holds one checkbox
                    // row per listed reservation.
                    if (((LinearLayout) self.findViewById(R.id.cb_rows_ll)).getChildCount() > 0) {
                        // The click reruns the search, so the rows are rebuilt before the
                        // selection toggle takes effect on them.
                        findViewById(R.id.search_btn).performClick();
                        ReservationViewUtils.toggleSelectionMode(self);
                   }

                } break;


                // Exports the current search as an HTML file.
                case R.id.srch_opt_save: { // case on save list to html

                    // Resolves the typed name to a user id exactly as onSearchClicked does, so the
                    // export matches what the search would list.
                    String uname = searchInput.getText().toString().trim();
                    long curr_selectedUserId = selectedUserId;
                    if (searchMode == MODE_PERSON) {
                        for (Map.Entry<Long, String> entry: idNameMap.entrySet()) {
                            if (uname.equals(entry.getValue().trim())) {
                                curr_selectedUserId = entry.getKey();
                                break;
                            }
                        }
                    }

                    // Same gate as a search: in person mode nothing is exported unless the typed
                    // name matched a user.
                    if (curr_selectedUserId != selectedUserId || searchMode == MODE_TEXT) { // new search

                        String s = searchInput.getText().toString();
                        if (s == null) s = "";
                        String searched_txt = s.trim();

                        // build filename
                        String htmlFileName = "";
                        // Person exports are named after the typed name with spaces turned into
                        // underscores, e.g. input "A B" gives "A_B-YYYYMMDD-YYYYMMDD.html" from
                        // the start and end dates.
                        if (searchMode == MODE_PERSON) {
                            String name = uname.replace(" ", "_");
                            // %tY gives the four-digit year, %tm and %td the zero-padded month and
                            // day, so the stamps sort as text in date order.
                            String datestart = String.format(Locale.getDefault(),"%tY%tm%td", startDate, startDate, startDate);
                            String datestop = String.format(Locale.getDefault(),"%tY%tm%td", endDate, endDate, endDate);
                            htmlFileName = name + "-" + datestart + "-" +datestop +".html";
                        }
                        else {
                            // Text exports use a fixed string resource as the prefix instead of
                            // the typed text.
                            String name = getString(R.string.text_TextSearch_htmlPrefix);
                            String datestart = String.format(Locale.getDefault(),"%tY%tm%td", startDate, startDate, startDate);
                            String datestop = String.format(Locale.getDefault(),"%tY%tm%td", endDate, endDate, endDate);
                            htmlFileName = name + "-" + datestart + "-" +datestop +".html";
                        }

                        // generate
                        final FileAccessHelper fah = new FileAccessHelper();

                        // Without write access the export is not attempted here; the access
                        // request returns in onActivityResult, which calls this case again on
                        // success.
                        if (fah.hasWriteAccess(self) == false) {
                            // this will start permission activity :
                            fah.requestWriteAccess(self);
                        } else {
                            // generate and save HTML from the "last search" :
                            HtmlReportBuilder.exportSearchReport(self, dbHelper, curr_selectedUserId,
                                    startDate, endDate,
                                    settings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)),
                                    htmlFileName, searched_txt, searchMode); // < will pick newly selected uname
                        }
                    }
                } break;


                // Unknown ids are ignored, yet the message is still reported as handled by the
                // return below.
                default: break;
            }
            return true;
        }
    };


    /**
     * Passed to the delete confirmation dialog; only the ok button's id triggers the delete step,
     * any other id returns false.
     */
    final Handler.Callback okCallback = new Handler.Callback() {
        public boolean handleMessage(Message m) {
            if (m.arg1 != R.id.ok_btn) return false;
            // The delete button calls this with true before the dialog appears; after confirmation
            // it is called with false, then the list is rebuilt by searching again.
            ReservationViewUtils.countCheckedRows(self, dbHelper, false);
            onSearchClicked((ImageView) self.findViewById(R.id.search_btn));
            return true;
        }
    };


    // load idNameMap with the users :
    private boolean loadUsers() {

        ExpiringMap<Long, String> usersMap = new ExpiringMap<>();
        // Reads every row of the user table: selection, arguments, grouping and ordering are all
        // null.
        String TBL_NAME = getApplicationContext().getResources().getString(R.string.db_tbl_user);
        String[] columns = { "_id",
                getApplicationContext().getResources().getString(R.string.tc_user_name),
                getApplicationContext().getResources().getString(R.string.tc_user_surname)
        };
        String selection = null;
        String[] selectionAgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TBL_NAME, columns, selection,
                selectionAgs, groupBy, having, orderBy, null);

        // The map is emptied first, so users removed from the table do not linger from an earlier
        // load.
        idNameMap.clear();
        idNameMap.setExpiryMillis(selectedUserId);

        // An empty table leaves idNameMap empty, which in person mode means no suggestion list and
        // no name watcher are set up.
        if (cursor != null && cursor.moveToFirst()) {
            Long usId = new Long(0);
            do {
                usId = cursor.getLong(cursor.getColumnIndex("_id"));
                // Each value is "surname name" with one space between, the exact form typed text
                // must equal (after trim) to select that user.
                idNameMap.put(usId,
                        cursor.getString(cursor.getColumnIndex(
                                getApplicationContext().getResources().getString(R.string.tc_user_surname)))
                                + " " +
                        cursor.getString(cursor.getColumnIndex(
                                getApplicationContext().getResources().getString(R.string.tc_user_name)))
                );

            } while (cursor.moveToNext());
        }

        // Closed on every path once reading ends, including when the cursor was empty.
        if (cursor != null) cursor.close();

        // Returns true in every case; callers cannot tell an empty user table from a filled one.
        return true;
    }


    /**
     * Handle click on the Ok button.
     */
    public boolean onOkClicked(View v) {

        // Returns -1 for year, month and day with an empty time, the same result onDestroy sets,
        // so the caller gets no reservation date.
        if (v.getId() == R.id.ok_btn) {

            Intent result = new Intent();
            result.putExtra("y", -1);
            result.putExtra("m", -1);
            result.putExtra("d", -1);
            result.putExtra("to_time", "");
            setResult(RESULT_OK, result);
            // Closes this screen; the result set just above goes back to the starting activity.
            finish();
        }
        return true;
    }


    /**
     * Handle click on the search Button
     */
    public boolean onSearchClicked(View v) {
        // Any other view is ignored but the click is still reported as handled.
        if (v.getId() == R.id.search_btn) {

            String s = searchInput.getText().toString();
            // An empty input returns without touching the listed rows.
            if (s == null) return true;
            if (s.isEmpty()) return true;
            String uname = s.trim();
            long curr_selectedUserId = selectedUserId;
            // Exact, case-sensitive match of the trimmed input against each trimmed name; with
            // duplicate names the first one met in map iteration wins.
            if (searchMode == MODE_PERSON) {
                // look if selected person name is in our list
                for (Map.Entry<Long, String> entry: idNameMap.entrySet()) {
                    if (uname.equals(entry.getValue().trim())) {
                        curr_selectedUserId = entry.getKey();
                        break;
                    }
                }
            }

            // Text mode always searches; person mode searches only when a user matched, because
            // selectedUserId stays -1.
            if (curr_selectedUserId != selectedUserId || searchMode == MODE_TEXT) { // new search

                // The old task is cancelled and dropped before the new one starts, so only the
                // newest task re-enables the buttons in onPostExecute.
                if (searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);
                searchTask = null;
                searchTask = new SearchTask(handler, curr_selectedUserId);
                searchTask.execute();
            }
        }
        return true;
    }


    /**
     * Display all the Reservations for the selected user or the searched text
     */
    public void searchReservations(long uid) {


        // get target string
        String s = searchInput.getText().toString();
        // Runs on SearchTask's background thread; an empty or blank input ends it before any view
        // is cleared.
        if (s == null || s.trim().isEmpty() ) return;
        String searched_txt = s.trim();

        // search in title note in progress etc ?
        boolean searchFieldsInTitle    = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getBoolean(getString(R.string.appShPref_searchInTitle), true);
        // Each flag is read from the package-named shared preferences and defaults to true when
        // never set.
        boolean searchFieldsInNotes    = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getBoolean(getString(R.string.appShPref_searchInDescr), true);
        boolean searchFieldsInProgress = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getBoolean(getString(R.string.appShPref_searchInProgress), true);
        boolean highlightSearchFields  = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getBoolean(getString(R.string.appShPref_highlightText), true);
        boolean includeTasks           = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getBoolean(getString(R.string.appShPref_searchIncludeTasks), true);

        // sanitize searched text input
        String sqr_txt = "";
        // Only text mode binds the typed text into the query; person mode filters by id later in
        // the loop.
        if (searchMode == MODE_TEXT) {
            s = searchInput.getText().toString();
            if (s == null || s.trim().isEmpty() ) return;
            sqr_txt = s.trim();
            // escape the LIKE wildcards
            sqr_txt = sqr_txt.replace("%", "\\%").replace("_","\\_");
        }

        LinearLayout.LayoutParams tvLp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // The text columns get a left margin of twice the dialog button padding.
        tvLp1.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) * 2, 0, 0, 0);

        LinearLayout.LayoutParams cbLpx = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cbLpx.gravity = Gravity.CENTER_VERTICAL;
        // The row checkbox is indented by 0.73 of the dialog layout padding.
        cbLpx.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding) * 0.73f), 0, 0, 0);

        LinearLayout.LayoutParams cbLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1);
        cbLp.setMargins(0, 0, 0, 0);
        cbLp.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams txtLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1);
        txtLp.setMargins(0, 0, 0, 0);
        txtLp.gravity = Gravity.CENTER_VERTICAL;

        // A 1-pixel-wide slot for the spacer checkbox in each text row.
        LinearLayout.LayoutParams cbLpFake = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cbLpFake.setMargins(0, 0, 0,0);
        cbLpFake.gravity = Gravity.CENTER_VERTICAL;

        // Fixed-size box that shows the group icon at the start of each text row.
        LinearLayout.LayoutParams hvLp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
                getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
        hvLp.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0,
                1 * getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),  0);
        hvLp.gravity = Gravity.CENTER_VERTICAL;

        // Clears both columns and unticks "all"; since the handler runs posts in order, this runs
        // before any row posted by the loop below.
        handler.post(new Runnable() {
            public void run() {

                ((LinearLayout) self.findViewById(R.id.cb_rows_ll)).removeAllViews();
                ((LinearLayout) self.findViewById(R.id.text_rows_ll)).removeAllViews();

                ((CheckBox) findViewById(R.id.all_cb)).setChecked(false);
            }
        });

        // Reads from the appointment table; the state column is compared to the in-cache state
        // through the first bound argument.
        String TBL_NAME = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
        String[] columns = { "_id",
                getResources().getString(R.string.tc_rsv_year),
                getResources().getString(R.string.tc_rsv_month),
                getResources().getString(R.string.tc_rsv_day),
                getResources().getString(R.string.tc_rsv_hour),
                getResources().getString(R.string.tc_rsv_minute),
                getResources().getString(R.string.tc_rsv_end_hour),
                getResources().getString(R.string.tc_rsv_end_minute),
                getResources().getString(R.string.tc_rsv_grp_id),
                getResources().getString(R.string.tc_rsv_state),
                getResources().getString(R.string.tc_rsv_title),
                getResources().getString(R.string.tc_rsv_note),
                getResources().getString(R.string.tc_rsv_duration),
                getResources().getString(R.string.tc_rsv_persons_list)
        };

        String selection = "";
        selection += getResources().getString(R.string.tc_rsv_state) + " <> ? ";
        // Both sides are turned into 'YYYY-MM-DD' text: the stored month is 0-based like Calendar,
        // so month 8, day 3 become "09" and "03" after +1 and substr('0'||x, -2); BETWEEN then
        // keeps both end days.
        selection += " AND ( strftime('%Y-%m-%d', " +
                getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" +
                getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" +
                getResources().getString(R.string.tc_rsv_day) +
                "), -2),  '-0 day' ) BETWEEN strftime('%Y-%m-%d', " +
                    startDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" +
                    startDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" +
                    startDate.get(Calendar.DAY_OF_MONTH) +
                    "), -2),  '-0 day' ) AND strftime('%Y-%m-%d', " +
                    endDate.get(Calendar.YEAR) + "||'-'||substr('0' || (" +
                    endDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" +
                    endDate.get(Calendar.DAY_OF_MONTH) +
                    "), -2),  '-0 day' ) )";

        {// build SELECT by simple LIKE
            // Adds the text filter only in text mode.
            if (searchMode == MODE_TEXT) {
                selection += " AND ";
                boolean addOr = false;
                // The title is used whenever title search is on or notes are off, so at least one
                // field is always searched.
                if (searchFieldsInTitle || !searchFieldsInNotes) {
                    selection += getResources().getString(R.string.tc_rsv_title);
                    addOr = true;
                }
                if (searchFieldsInNotes) {
                    // With both fields on, the LIKE runs on title||note as one string, so a match
                    // can span the join: title "ab" and note "cd" match "bc"; a NULL in either
                    // column makes the whole concatenation NULL and the row does not match.
                    if (addOr) selection += "||";
                    selection += getResources().getString(R.string.tc_rsv_note);
                }
                // the searched text is bound as an argument
                selection += " LIKE ? ESCAPE '\\'";
            }
        }

        // Rows come back in chronological order, by date and then start time.
        String orderBy = getString(R.string.tc_rsv_year) + "," +
                getString(R.string.tc_rsv_month) + "," +
                getString(R.string.tc_rsv_day) + "," +
                getString(R.string.tc_rsv_hour) + "," +
                getString(R.string.tc_rsv_minute);
        // The argument count follows the placeholders: two in text mode (state and "%text%"), one
        // in person mode (state only).
        String[] selectionAgs = searchMode == MODE_TEXT
                ? new String[] { ""+getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "%" + sqr_txt + "%" }
                : new String[] { ""+getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
        String groupBy = null;
        String having = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        cursor = db.query(TBL_NAME, columns, selection,
                selectionAgs, groupBy, having, orderBy, null);

        // The checkbox drawable comes from the current theme and is reused for the real and spacer
        // checkboxes of every row.
        int checkboxResId = ThemeUtils.resolveResourceId(self, R.attr.cb_custom);
        // Reset to the "no rows" marker that the check after the loop depends on.
        checkboxWidth = -1;
        // Fetched once per search; each row reads its group icon from this map by group id.
        final HashMap<Long, Integer> groupIcons = ServantIds.getServantIconMap(self, dbHelper);

        if (cursor != null && cursor.moveToFirst()) {
            // loop on the found appointments

            do {
                String plist = cursor.getString(cursor.getColumnIndex(getString(R.string.tc_rsv_persons_list)));
                // The persons list column is parsed into ids, used both for the person filter and
                // for the names shown in the row.
                ArrayList<Long> pids = AppointmentDb.parsePersonIds(plist);

                if (searchMode == MODE_PERSON) {
                    // The SQL only filters by date and state, so person mode drops here each
                    // appointment whose list lacks the user; continue still advances the cursor
                    // through the loop condition.
                    if (!pids.contains(uid)) continue;
                }


                final long appointmentId = cursor.getLong(cursor.getColumnIndex("_id"));
                final int year = cursor.getInt(cursor.getColumnIndex(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_year)));
                final int month = cursor.getInt(cursor.getColumnIndex(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_month)));
                final int day = cursor.getInt(cursor.getColumnIndex(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_day)));
                final int hour = cursor.getInt(cursor.getColumnIndex(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_hour)));
                final int minute = cursor.getInt(cursor.getColumnIndex(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_minute)));
                final long groupId = cursor.getLong(cursor.getColumnIndex(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id)));
                final String persons_lists = cursor.getString(cursor.getColumnIndex(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_persons_list)));
                final String title = cursor.getString(cursor.getColumnIndex(
                        getApplicationContext().getResources().getString(R.string.tc_rsv_title)));

                // display text date
                final Calendar cal = Calendar.getInstance();
                // Month stays 0-based as stored, matching Calendar's convention.
                cal.set(year, month, day);
                // Day without padding, abbreviated month name and four-digit year in the default
                // locale, shown with the start time.
                String txt = String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);

                final String toShowSearchTxt = searched_txt;
                // Kept final because the click handler returns this same time text to the caller.
                final String timeText = DateTimeUtils.formatClock(getApplicationContext(), hour, minute);

                final TextView tv = new TextView(getApplicationContext());
                tv.setPadding(self.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
                ThemeUtils.applyStyle(self, tv, R.style.dataForm_labelStyle);
                tv.setText(txt + "  " +timeText);
                tv.setTextColor(textColor2);
                tv.setSingleLine(true);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                txt = "";
                int dHour = cursor.getInt(cursor.getColumnIndex(self.getString(R.string.tc_rsv_hour)));
                int dMin = cursor.getInt(cursor.getColumnIndex(self.getString(R.string.tc_rsv_minute)));
                // Duration in minutes from the start to the end time, then formatted for the
                // second column.
                int duration = DateTimeUtils.minutesBetween( dHour, dMin,
                        cursor.getInt(cursor.getColumnIndex(self.getString(R.string.tc_rsv_end_hour))),
                        cursor.getInt(cursor.getColumnIndex(self.getString(R.string.tc_rsv_end_minute))));
                txt = DateTimeUtils.formatDuration(self, duration);
                final TextView tv0 = new TextView(getApplicationContext());
                tv0.setPadding(self.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
                ThemeUtils.applyStyle(self, tv0, R.style.dataForm_labelStyle);
                tv0.setText(txt);
                tv0.setTextColor(textColor3);
                tv0.setSingleLine(true);
                tv0.setEllipsize(TextUtils.TruncateAt.END);
                tv0.setGravity(Gravity.CENTER_VERTICAL);

                final View groupColorBox = new View(self);
                groupColorBox.setClickable(false);
                // Unboxing this value requires that the map from getServantIconMap has an entry
                // for every group id found in the appointments.
                final int groupIconResId = groupIcons.get(groupId);
                groupColorBox.setBackgroundResource(groupIconResId);

                // show general persons in rsv list
                txt = "";
                // Builds "( Surname Name, Surname Name )" from the persons list; ids whose contact
                // values cannot be loaded are skipped.
                if (persons_lists != null && !persons_lists.isEmpty()) {
                    for(long personId :pids) {

                        ContentValues cv = ContactHelper.loadValues(personId, self, dbHelper);
                        if (cv != null) {
                            String personName = "";
                            personName = (cv.getAsString(self.getString(R.string.tc_user_surname)));
                            if (!personName.isEmpty()) personName += " ";
                            personName += (cv.getAsString(
                                    self.getString(R.string.tc_user_name)));

                            if (!txt.isEmpty()) txt += ", ";
                            else txt += "( ";
                            txt += personName;
                            // Once the text passes 100 characters it is cut to 100, "..." is
                            // appended and no more names are added.
                            if (txt.length() > 100) {
                                txt = txt.substring(0,100) + "...";
                                break;
                            }
                        }
                    }
                    if (!txt.isEmpty()) txt += " )";
                }
                // An empty result means the persons column is left out of the row below.
                final String listPersons = txt;

                final TextView tv1 = new TextView(self.getApplicationContext());
                // The persons view is only styled and filled when there are names to show.
                if (!txt.isEmpty()) {
                    tv1.setPadding(self.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, self.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
                    tv1.setGravity(Gravity.CENTER_VERTICAL);
                    ThemeUtils.applyStyle(self, tv1, R.style.dataForm_labelStyle);
                    tv1.setText(txt);
                    tv1.setTextColor(textColor6);
                    tv1.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    tv1.setSingleLine(true);
                    tv1.setEllipsize(TextUtils.TruncateAt.END);
                }

                final TextView tv2 = new TextView(self.getApplicationContext());
                tv2.setPadding(self.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, self.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
                tv2.setGravity(Gravity.CENTER_VERTICAL);
                ThemeUtils.applyStyle(self, tv2, R.style.dataForm_labelStyle);
                tv2.setTextColor(textColor6);
                // Highlighting is applied only in text mode, when title search and the highlight
                // option are both on.
                tv2.setText(ReservationViewUtils.highlightMatch(self, title, toShowSearchTxt, 35,
                        searchMode == MODE_TEXT && searchFieldsInTitle && highlightSearchFields));
                tv2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                tv2.setSingleLine(true);
                tv2.setEllipsize(TextUtils.TruncateAt.END);

                final TextView tv3 = new TextView(self.getApplicationContext());
                // Line breaks in the note are turned into spaces so the note fits the single-line,
                // ellipsized view.
                txt = cursor.getString(cursor.getColumnIndex(self.getString(R.string.tc_rsv_note))).toString().replace("\n", " ");
                tv3.setPadding(self.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, self.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
                tv3.setGravity(Gravity.CENTER_VERTICAL);
                ThemeUtils.applyStyle(self, tv3, R.style.dataForm_labelStyle);
                tv3.setTextColor(textColorTrd);
                // Same rule for the note: highlighted only in text mode with note search and
                // highlighting on.
                tv3.setText(ReservationViewUtils.highlightMatch(self, txt, toShowSearchTxt, 50,
                        searchMode == MODE_TEXT && searchFieldsInNotes && highlightSearchFields));
                tv3.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                tv3.setSingleLine(true);
                tv3.setEllipsize(TextUtils.TruncateAt.END);

                // make check box before row content
                final AppointmentCheckBox cb = new AppointmentCheckBox(self, appointmentId);
                cb.setButtonDrawable(checkboxResId);
                cb.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT); // force update content
                // Any appended row sets this from -1 to a measured width, which the check after
                // the loop relies on.
                checkboxWidth = cb.getMeasuredWidth();

                // make blank text before to set text pos
                final TextView spacerLabel = new TextView(self.getApplicationContext());
                spacerLabel.setPadding(0,0,0,0);
                ThemeUtils.applyStyle(self, spacerLabel, R.style.dataForm_labelStyle);
                spacerLabel.setText("");

                final CheckBox spacerCheckBox = new CheckBox(self);
                spacerCheckBox.setButtonDrawable(checkboxResId);
                spacerCheckBox.setWidth(1);
                spacerCheckBox.setBackgroundColor(0x112233);

                // Checkbox column row; it goes into cb_rows_ll, parallel to the text row added to
                // text_rows_ll.
                final LinearLayout rows_ll = new LinearLayout(self);
                rows_ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                rows_ll.setOrientation(LinearLayout.HORIZONTAL);
                rows_ll.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0,
                        getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);
                rows_ll.addView(cb, cbLpx);
                rows_ll.addView(spacerLabel, tvLp1);

                // Added on the UI thread after the clearing post, keeping the same order as the
                // text rows.
                handler.post(new Runnable() {
                    public void run() {
                        ((LinearLayout) self.findViewById(R.id.cb_rows_ll)).addView(rows_ll, cbLp);
                    }
                });

                final LinearLayout rows_lv = new LinearLayout(self);
                rows_lv.setOrientation(LinearLayout.HORIZONTAL);
                // Sizes the text row to nearly the screen width: on a 1080-pixel screen with the
                // checkbox column visible and a 60-pixel checkbox, 1080 - 90 = 990 becomes the
                // minimum width.
                if (checkboxWidth > 10) {
                    int w = ScreenSizeHelper.getScreenWidth(self);
                    if (findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE) {
                        // pad left for indent
                        w = w - (int) (checkboxWidth * 1.5f);
                    } else {
                        // With the checkbox column hidden only the two side margins are taken off.
                        w = w - getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 2;
                    }
                    if (w > 10) rows_lv.setMinimumWidth(w);
                }
                rows_lv.addView(spacerCheckBox, cbLpFake);
                rows_lv.addView(groupColorBox, hvLp);
                rows_lv.addView(tv, tvLp1);
                rows_lv.addView(tv0, tvLp1);
                // The title and persons views are added only when they have text, so empty rows
                // keep the note at the same place.
                if (!title.isEmpty() ) rows_lv.addView(tv2, tvLp1);
                if (!listPersons.isEmpty() ) rows_lv.addView(tv1, tvLp1);
                rows_lv.addView(tv3, tvLp1);
                rows_lv.setBackgroundResource(ThemeUtils.resolveResourceId(self, R.attr.todoRowBackground));
                rows_lv.setPadding(0,0,0,0);
                rows_lv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // person search opened for a given customer
                        if (searchMode == MODE_PERSON && getIntent() != null && getIntent().hasExtra("cid") || getIntent().hasExtra("tx")) {
                            // Opens the calendar activity at the reservation's date and time while
                            // this screen stays open.
                            Intent resultIntent = new Intent(self, CsAppMl21Activity.class);
                            resultIntent.putExtra("y", year);
                            resultIntent.putExtra("m", month);
                            resultIntent.putExtra("d", day);
                            resultIntent.putExtra("to_time", timeText);
                            startActivity(resultIntent);
                        } else {
                            // Otherwise returns the reservation's date and time to the caller and
                            // closes.
                            Intent result = new Intent();
                            result.putExtra("y", year);
                            result.putExtra("m", month);
                            result.putExtra("d", day);
                            result.putExtra("to_time", timeText);
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    }
                });

                handler.post(new Runnable() {
                    public void run() {
                        ((LinearLayout) self.findViewById(R.id.text_rows_ll)).addView(rows_lv, txtLp);
                    }
                });

            } while (cursor.moveToNext());
        }

        // When no row was appended, selection mode is turned off and the ok button shown instead
        // of delete.
        if (checkboxWidth == -1) { // reset if no row appended

            handler.post(new Runnable() {
                public void run() {
                    findViewById(R.id.allCboxRow_ll).setVisibility(View.GONE);
                    findViewById(R.id.cb_rows_ll).setVisibility(View.GONE);
                    findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
                    findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
                }
            });
        }

        // Closed after the loop; the posted Runnables only hold the views built from it.
        if (cursor != null) cursor.close();
    }


    /**
     * Called when the storage access request returns; on success the HTML export is retried.
     *
     * @param reqCode The integer request code originally supplied to startActivityForResult().
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only when the resultCode is RESULT_OK, proceed
        if (resultCode != RESULT_OK) return;

        // Only the storage access request is handled; any other request code is ignored.
        if (reqCode == FileAccessHelper.REQUEST_CODE) { // storage access request
            FileAccessHelper fah = new FileAccessHelper();
            fah.handleAccessResult(self, data);
            if (fah.hasWriteAccess(getApplicationContext())) {

                // Once access is granted the backup path setting is migrated before the export is
                // retried.
                AppConfig.migrateBackupPath(getApplicationContext());

                // A synthetic message with the save id replays the export case of menuCallback.
                Message msg = new Message();
                msg.arg1 = R.id.srch_opt_save;
                menuCallback.handleMessage(msg);
            }
        }
    }


    /**
     * Runs the search again for the new configuration.
     *
     * @param newConfig The new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        super.onConfigurationChanged(newConfig);
        // Rerunning the search rebuilds the rows, whose minimum width depends on the new screen
        // width.
        findViewById(R.id.search_btn).performClick();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme and colours are set before the layout is inflated so the new views pick them up.
        ThemeUtils.applyTheme(self);
        textColor1 = ThemeUtils.resolveColor(self, R.attr.textColor_r1);
        textColor2 = ThemeUtils.resolveColor(self, R.attr.textColor_r2);
        textColor3 = ThemeUtils.resolveColor(self, R.attr.textColor_r3);
        textColor4 = ThemeUtils.resolveColor(self, R.attr.textColor_r4);
        textColor5 = ThemeUtils.resolveColor(self, R.attr.textColor_r5);
        textColor6 = ThemeUtils.resolveColor(self, R.attr.textColor_r6);
        textColorTrd = ThemeUtils.resolveColor(self, R.attr.textColor_trd);

        // No screen title to gain space
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // call XML layout
        setContentView(R.layout.search_reservation_layout);

        // Ads load only when the app is not ad-free; otherwise the ad view is hidden and adView
        // stays null.
        if (!AdPolicy.isAdFree(self)) {
            AdRequestBuilder adRequestBuilder = new AdRequestBuilder();
            adView = findViewById(R.id.adView);
            adView.loadAd(adRequestBuilder.build(self));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
        }

        // -1 when no "cid" extra was passed, which skips the name pre-fill at the end of this
        // method.
        if (getIntent() != null) contactId = getIntent().getLongExtra("cid", -1);

        // An explicit "md" extra wins; without it a "tx" extra selects text mode, otherwise person
        // mode.
        if (getIntent() != null) searchMode = getIntent().getIntExtra("md", getIntent().hasExtra("tx") ? MODE_TEXT : 0);

        // get application attributes :
        appConfig = new AppConfig(getApplicationContext());
        // Config values, read later for the export folder.
        settings = AppConfig.readConfig(getApplicationContext());

        // open DB
        dbHelper = new DatabaseHelper(getApplicationContext());
        searchInput = findViewById(R.id.customer_edit);
        // A "tx" extra pre-fills the field, and the search itself starts from onStart.
        if (getIntent().hasExtra("tx")) searchInput.setText(getIntent().getStringExtra("tx"));
        searchInput.setHint(searchMode == MODE_PERSON ?
                getApplicationContext().getResources().getString(R.string.text_enter_personname_prompt) :
                getApplicationContext().getResources().getString(R.string.text_enter_text_prompt));

        // Kept at -1 so every matched name counts as a new selection.
        selectedUserId = -1;

        // Bind search button onClick event
        final ImageView searchBtn = findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onSearchClicked(view);
            }
        });

        // init hide select all label
        ((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);

        // init bind checkbox
        ReservationViewUtils.bindAllCheckBox(self);

        // & delete button
        final ImageButton delBtn = findViewById(R.id.delBtn_btn);
        // Counts the checked rows first and asks for confirmation only when at least one is
        // selected; the dialog answers through okCallback.
        delBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int selected = ReservationViewUtils.countCheckedRows(self, dbHelper, true);
                if (selected > 0) {
                    DeleteConfirmDialog.showDeleteDialog(view, "?", "", okCallback, false);
                }
            }
        });

        // & set button to Done mode !
        findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
        // The screen starts in done mode: ok shown, delete hidden until selection mode is toggled.
        findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
        ImageButton okbtn = findViewById(R.id.ok_btn);
        okbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOkClicked(v);
            }
        });


        // load the stored start and stop dates
        if (startDate == null) {
            // true loads the stored start time, false the end time; the dates are only loaded when
            // not already set.
            startDate = Calendar.getInstance();
            startDate.setTimeInMillis(ReservationViewUtils.loadStoredTime(getApplicationContext(), true));
        }
        if (endDate == null) {
            endDate = Calendar.getInstance();
            endDate.setTimeInMillis(ReservationViewUtils.loadStoredTime(getApplicationContext(), false));
        }

        // The header shows the date range the search is limited to.
        TextView headerLabel = findViewById(R.id.hdr_label);
        headerLabel.setText(   DateTimeUtils.formatDayMonthYear(self,startDate) + "  -  "
                + DateTimeUtils.formatDayMonthYear(self,endDate));

        // The popup reports chosen options back through menuCallback; the last argument tells it
        // whether text mode is on.
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final SearchOptionsPopup optionsPopup = new SearchOptionsPopup();
                optionsPopup.showSearchOptions(self, menuCallback, startDate, endDate, searchMode == MODE_TEXT);
            }
        });


        // load users in Global map :
        loadUsers();

        // create user names search drop down
        if (searchMode == MODE_PERSON && !idNameMap.isEmpty()) {
            // The suggestion list is built from the same trimmed names the matching uses, so
            // picking a suggestion yields an exact match.
            searchNames = new String[idNameMap.size()];
            int idx = 0;
            for (String s : idNameMap.values()) {
                searchNames[idx++] = s.trim();
            }

            // Get the reference to the AutoCompleteTextView
            searchInput = findViewById(R.id.customer_edit);
            // Create an ArrayAdapter using the string array and a default layout drop_view
            suggestionAdapter = new SuggestionAdapter(this,
                    android.R.layout.simple_dropdown_item_1line, searchNames, idNameMap );
            // Set the adapter to the AutoCompleteTextView
            searchInput.setAdapter(suggestionAdapter);

            // set name change listener
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {

                    // start the search when the name matches a user
                    String uname = searchInput.getText().toString().trim();
                    // Every edit is checked for an exact full-name match; a match hides the
                    // keyboard and starts a search at once, without pressing the search button.
                    for (Map.Entry<Long, String> entry: idNameMap.entrySet()) {
                        if (uname.equals(entry.getValue().trim())) {

                            ThemeUtils.hideKeyboard(self, searchInput);

                            if (searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);
                            searchTask = null;
                            searchTask = new SearchTask(handler, entry.getKey());
                            searchTask.execute();

                            break;
                        }
                    }
                }
            });
        }

        // set user name in search field if selected :
        if (contactId != -1) {
            // Puts the contact's name in the field; in person mode with users loaded the watcher
            // above then starts the search for that contact.
            for (Map.Entry<Long, String> entry: idNameMap.entrySet()) {
                if (entry.getKey() == contactId) {
                    searchInput.setText(entry.getValue());
                    break;
                }
            }
        }
    }


    // the menu key opens the search options popup
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu key shows the options popup; returning false means no options menu is
        // displayed.
        final SearchOptionsPopup optionsPopup = new SearchOptionsPopup();
        optionsPopup.showSearchOptions(self, menuCallback, startDate, endDate, searchMode == MODE_TEXT);

        return false;
    }


    @Override
    protected void onDestroy() {

        // The ad is released, the running task cancelled and the database closed before the
        // no-date result is set.
        if (adView != null) adView.destroy();

        if (searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);
        searchTask = null;
        if (dbHelper != null) dbHelper.close();
        Intent result = new Intent();
        result.putExtra("y", -1);
        result.putExtra("m", -1);
        result.putExtra("d", -1);
        result.putExtra("to_time", "");
        setResult(RESULT_OK, result);
        super.onDestroy();
    }


    /**
     * Press back button : if rows visible 1st click will hide it
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back first leaves selection mode when the checkbox column is visible, by rerunning
            // the search and toggling; otherwise it closes with RESULT_OK and no data.
            case KeyEvent.KEYCODE_BACK:
                if (self.findViewById(R.id.cb_rows_ll).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.search_btn).performClick();
                    ReservationViewUtils.toggleSelectionMode(self);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
                return (true);
        }
        return (super.onKeyDown(keyCode, event));
    }


    @Override
    protected void onPause() {
        // Pauses and resumes the ad with the activity, when one was loaded.
        if (adView != null) adView.pause();
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }


    @Override
    protected void onStart() {
        // Each start, including a return from the calendar activity, clears both columns and
        // searches again.
        super.onStart();
        ((LinearLayout) self.findViewById(R.id.cb_rows_ll)).removeAllViews();
        ((LinearLayout) self.findViewById(R.id.text_rows_ll)).removeAllViews();

        onSearchClicked(findViewById(R.id.search_btn));
    }


    /**
     * Runs searchReservations off the UI thread; the posted UI steps disable the buttons while it
     * works, and onPostExecute re-enables them.
     */
    class SearchTask extends AsyncTask<Void, Void, Integer> {

        private long userId = -1;
        private Handler handler = null;

        public SearchTask(Handler h_, long uid_) {
            userId = uid_;
            handler = h_;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... nothing) {
            // Without a handler nothing can reach the UI, so the search is skipped.
            if (handler == null) return 0;

            // The search and ok buttons are disabled and the keyboard hidden while the search
            // runs.
            handler.post(new Runnable() {
                public void run() {
                    ((ImageView) self.findViewById(R.id.search_btn)).setEnabled(false);
                    ((ImageButton) self.findViewById(R.id.ok_btn)).setEnabled(false);

                    ThemeUtils.hideKeyboard(self, searchInput);
                }
            });

            try {
                // Waits 200 ms before querying; an interrupt from cancel(true) ends the wait early
                // and the search still runs.
                Thread.sleep(200);
            } catch (Exception e0) {}

            // Any exception from the search is swallowed, so a failing query just leaves the rows
            // posted so far.
            try {
                searchReservations(userId);
            } catch (Exception e1) {}

            return 0;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // A cancelled task gets onCancelled instead of this call, so re-enabling the buttons
            // is left to the task that replaced it.
            if (handler == null) return;

            handler.post(new Runnable() {
                public void run() {
                    ((ImageView) self.findViewById(R.id.search_btn)).setEnabled(true);
                    ((ImageButton) self.findViewById(R.id.ok_btn)).setEnabled(true);
                }
            });
        }
    }
}
