/*
 * Builds and shows the search-options popup and reports every change to the given callback through
 * ClickableListPopup.reportViewClick. The three checkboxes read and write booleans in the
 * preferences file named after the package. The two date buttons open a system date picker that
 * changes the caller's Calendar objects in place, saves the picked time and rewrites the
 * activity's header. Delete and save close the popup first and then report. The caller keeps the
 * Calendar objects and finds the new dates in them once a date change is reported.
 */
package app.backup;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationViewUtils;

import java.util.Calendar;

import dialog.PopupDialog;

/**
 * The options popup of the search screens: the date range, where to search and whether to
 * highlight (text mode only), delete and save as HTML. Each change posts its view id as arg1.
 */
public class SearchOptionsPopup {

    public void showSearchOptions(final Activity activity, final Handler.Callback callback,
                                  final Calendar startDate, final Calendar endDate, boolean textMode) {
        // A new popup is built on every call. init must run before the content view and the window
        // are fetched, because it creates both.
        PopupDialog popupDialog = new PopupDialog();
        popupDialog.init(activity, R.layout.search_options_popup);
        final View layout = popupDialog.getContentView();
        final PopupWindow window = popupDialog.getPopupWindow();
        popupDialog.setTitle(activity.getString(R.string.app_options_label_text));

        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // The boxes are bound in both modes. Outside text mode they are only hidden, so their
        // stored values stay untouched.
        bindOption((CheckBox) layout.findViewById(R.id.opt_title_cb), prefs, activity.getString(R.string.appShPref_searchInTitle), callback);
        bindOption((CheckBox) layout.findViewById(R.id.opt_descr_cb), prefs, activity.getString(R.string.appShPref_searchInDescr), callback);
        bindOption((CheckBox) layout.findViewById(R.id.opt_highlight_cb), prefs, activity.getString(R.string.appShPref_highlightText), callback);
        if (!textMode) {
            layout.findViewById(R.id.opt_title_cb).setVisibility(View.GONE);
            layout.findViewById(R.id.opt_descr_cb).setVisibility(View.GONE);
            layout.findViewById(R.id.opt_highlight_cb).setVisibility(View.GONE);
        }

        // Fills both date buttons from the current Calendars before anything is picked.
        showDates(activity, layout, startDate, endDate);
        layout.findViewById(R.id.srch_opt_from).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickDate(activity, layout, startDate, endDate, true, callback);
            }
        });
        layout.findViewById(R.id.srch_opt_to).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pickDate(activity, layout, startDate, endDate, false, callback);
            }
        });

        // Delete and save dismiss the popup before reporting, so the callback runs with it closed.
        // Checkbox and date changes report while it is still open.
        View.OnClickListener itemListener = new View.OnClickListener() {
            public void onClick(View v) {
                window.dismiss();
                ClickableListPopup.reportViewClick(v, callback);
            }
        };
        layout.findViewById(R.id.srch_opt_del).setOnClickListener(itemListener);
        layout.findViewById(R.id.srch_opt_save).setOnClickListener(itemListener);

        // A null anchor makes PopupDialog centre the popup over the activity's decor view.
        popupDialog.show(activity, null, ThemeUtils.getUiTheme(activity));
    }

    private static void bindOption(final CheckBox cb, final SharedPreferences prefs, final String key,
                                   final Handler.Callback callback) {
        // An option not yet in the preferences counts as checked.
        cb.setChecked(prefs.getBoolean(key, true));
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // commit writes synchronously, so the new value is stored before the callback
                // hears of the change.
                prefs.edit().putBoolean(key, checked).commit();
                ClickableListPopup.reportViewClick(button, callback);
            }
        });
    }

    /** Sets the picked day into the start or end date in place, stores it and reports the change. */
    private static void pickDate(final Activity activity, final View layout, final Calendar startDate,
                                 final Calendar endDate, final boolean start, final Handler.Callback callback) {
        // date is the caller's own Calendar, so the picked day changes it directly. The
        // three-argument set leaves its hour and minute as they were.
        final Calendar date = start ? startDate : endDate;
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker picker, int year, int month, int day) {
                date.set(year, month, day);
                // start selects which of the two stored times is saved.
                ReservationViewUtils.saveStoredTime(activity, start, date.getTimeInMillis());
                showDates(activity, layout, startDate, endDate);
                // The header is rewritten only when the activity has a TextView with that id;
                // otherwise this step is skipped.
                View header = activity.findViewById(R.id.hdr_label);
                if (header instanceof TextView)
                    ((TextView) header).setText(DateTimeUtils.formatDayMonthYear(activity, startDate) + "  -  "
                            + DateTimeUtils.formatDayMonthYear(activity, endDate));
                // The report uses the dates row view, so the callback sees the same id whichever
                // button was used.
                ClickableListPopup.reportViewClick(layout.findViewById(R.id.srch_opt_dates), callback);
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    private static void showDates(Context context, View layout, Calendar startDate, Calendar endDate) {
        ((Button) layout.findViewById(R.id.srch_opt_from)).setText(DateTimeUtils.formatDayMonthYear(context, startDate));
        ((Button) layout.findViewById(R.id.srch_opt_to)).setText(DateTimeUtils.formatDayMonthYear(context, endDate));
    }
}
