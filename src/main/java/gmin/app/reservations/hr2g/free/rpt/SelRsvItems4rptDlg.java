/*
 * onCreate builds the date range from the extras, loads each check box from its preference, and
 * wires the date and export buttons. export saves the check boxes and the range to the package
 * preferences, then writes the report. Without storage access it remembers the button instead,
 * asks for access and stays open. onActivityResult then calls export again once access has been
 * granted. The range Calendars and pendingExport are the state shared by these steps.
 */
package gmin.app.reservations.hr2g.free.rpt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;

import java.util.Calendar;

import app.backup.AppConfig;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.ThemeUtils;
import app.report.HtmlReportBuilder;
import gmin.app.reservations.hr2g.free.R;
import storage.FileAccessHelper;

/**
 * The report options: a date range (extras "y", "m", "d" and "vd" view days give the first one),
 * the sections and columns HtmlReportBuilder reads from the package preferences, then the
 * timetable or the full report.
 */
public class SelRsvItems4rptDlg extends Activity {

    /** Each check box and the preference it keeps (all on by default). */
    static final int[][] OPTIONS = {
            {R.id.rpt_inc_groups_cb, R.string.appShPref_htmlDlg_inc_groups},
            {R.id.rpt_inc_srvcs_cb, R.string.appShPref_htmlDlg_inc_srvcs},
            {R.id.rpt_inc_customers_cb, R.string.appShPref_htmlDlg_inc_customers},
            {R.id.rpt_inc_payments_cb, R.string.appShPref_htmlDlg_inc_payments},
            {R.id.rpt_rsv_dur_cb, R.string.appShPref_htmlRsv_dur},
            {R.id.rpt_rsv_participants_cb, R.string.appShPref_htmlRsv_participants},
            {R.id.rpt_rsv_title_cb, R.string.appShPref_htmlRsv_title},
            {R.id.rpt_rsv_srvcs_cb, R.string.appShPref_htmlRsv_srvcs},
            {R.id.rpt_rsv_desc_cb, R.string.appShPref_htmlRsv_desc},
    };

    /**
     * Alias used by the anonymous listeners, where this would be the listener.
     */
    Activity activity = this;
    Calendar from = Calendar.getInstance();
    Calendar to = Calendar.getInstance();
    /**
     * Id of the export button pressed while access was requested; 0 until one is.
     */
    int pendingExport = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyDialogTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sel_rsv_items4rpt_dlg);

        Intent intent = getIntent();
        // from starts at 00:00:00 of the given day; its milliseconds keep the current value.
        from.set(intent.getIntExtra("y", from.get(Calendar.YEAR)), intent.getIntExtra("m", from.get(Calendar.MONTH)),
                intent.getIntExtra("d", from.get(Calendar.DAY_OF_MONTH)), 0, 0, 0);
        to.setTimeInMillis(from.getTimeInMillis());
        // Example: vd 7 gives from plus 6 days at 23:59:59, seven days in all; vd 0 or below
        // counts as 1, the same day.
        to.add(Calendar.DAY_OF_MONTH, Math.max(intent.getIntExtra("vd", 7), 1) - 1);
        to.set(Calendar.HOUR_OF_DAY, 23); to.set(Calendar.MINUTE, 59); to.set(Calendar.SECOND, 59);

        SharedPreferences prefs = getSharedPreferences(getPackageName(), 0);
        // A missing preference shows as checked.
        for (int[] option : OPTIONS)
            ((CheckBox) findViewById(option[0])).setChecked(prefs.getBoolean(getString(option[1]), true));

        findViewById(R.id.from_btn).setOnClickListener(dateClick);
        findViewById(R.id.to_btn).setOnClickListener(dateClick);
        View.OnClickListener exportClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                export(v.getId());
            }
        };
        findViewById(R.id.rpt_timetable_btn).setOnClickListener(exportClick);
        findViewById(R.id.rpt_full_btn).setOnClickListener(exportClick);
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        showDates();
    }

    private final View.OnClickListener dateClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Both date buttons share this listener; date is the Calendar being edited.
            final Calendar date = v.getId() == R.id.from_btn ? from : to;
            new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // Only the date changes, so from stays at 00:00:00 and to at 23:59:59.
                    date.set(year, month, day);
                    // the range never ends before it starts
                    if (to.before(from)) {
                        // Example: with a range of the 10th to the 12th, picking the 15th as start
                        // moves the end to the 15th; picking the 8th as end moves the start to the
                        // 8th.
                        if (date == from) to.set(year, month, day);
                        else from.set(year, month, day);
                    }
                    showDates();
                }
            }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
        }
    };

    /**
     * Writes both dates onto their buttons after every change.
     */
    private void showDates() {
        ((Button) findViewById(R.id.from_btn)).setText(DateTimeUtils.formatDayMonthYear(activity, from));
        ((Button) findViewById(R.id.to_btn)).setText(DateTimeUtils.formatDayMonthYear(activity, to));
    }

    /** Stores the options, then writes the chosen report (asking for storage access first when needed). */
    void export(int buttonId) {
        // The options are saved before the access check, so they persist even when the export has
        // to wait.
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), 0).edit();
        for (int[] option : OPTIONS)
            editor.putBoolean(getString(option[1]), ((CheckBox) findViewById(option[0])).isChecked());
        editor.putLong(getString(R.string.appShPref_htmlDlg_from), from.getTimeInMillis());
        editor.putLong(getString(R.string.appShPref_htmlDlg_to), to.getTimeInMillis());
        // commit writes synchronously, so the preferences are stored before the report builder
        // below runs.
        editor.commit();

        FileAccessHelper fah = new FileAccessHelper();
        if (!fah.hasWriteAccess(activity)) {
            // Returning without finishing keeps the dialog open for the retry from
            // onActivityResult.
            pendingExport = buttonId;
            fah.requestWriteAccess(activity);
            return;
        }

        DatabaseHelper dbHelper = new DatabaseHelper(activity);
        // Passing clones keeps the dialog's range unchanged whatever the builder does to its
        // Calendars.
        if (buttonId == R.id.rpt_timetable_btn)
            HtmlReportBuilder.exportSchedule(activity, dbHelper, new AppConfig(activity), -1,
                    (Calendar) from.clone(), (Calendar) to.clone(), true);
        else
            HtmlReportBuilder.exportFullBackup(activity, dbHelper, true);
        dbHelper.close();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refusal or any other request leaves the dialog open and pendingExport as it was.
        if (requestCode != FileAccessHelper.REQUEST_CODE || resultCode != RESULT_OK) return;
        FileAccessHelper fah = new FileAccessHelper();
        fah.handleAccessResult(activity, data);
        // Access is checked again after the result is handled; the backup path is migrated before
        // the retry.
        if (fah.hasWriteAccess(activity)) {
            AppConfig.migrateBackupPath(getApplicationContext());
            export(pendingExport);
        }
    }
}
