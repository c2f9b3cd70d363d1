/*
 * Shows one month as a grid of day buttons and returns the tapped day to the caller. onCreate
 * reads an optional start date from the intent into the calendar field and wires the arrow and
 * cancel buttons. The grid is built by rebuildMonthGrid, which onStart calls after reloading the
 * shared static settings and shiftMonth calls after moving calendar by one month. Each day cell is
 * styled by three checks: whether its weekday appears in the show-days setting, whether it is
 * today, and whether countAppointments finds confirmed appointments for it. countAppointments uses
 * the database helper opened in onCreate and closed in onDestroy.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.backup.AppConfig;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.TaggedButton;
import app.backup.ThemeUtils;

/**
 * Shows a whole month overview, marking enabled, disabled and booked days,
 * and returns the picked day to the caller.
 */
public class MonthViewActivity extends Activity {

    Activity activity = this;

    DatabaseHelper dbHelper;
    /**
     * Month being displayed. rebuildMonthGrid reads only its year and month, and shiftMonth moves
     * it one month at a time.
     */
    Calendar calendar = Calendar.getInstance();
    TableLayout daysTable = null;
    AppConfig settingsHelper;
    /**
     * Static, so every instance of this activity shares it. It is read in onCreate and again in
     * each onStart, so isWeekdayShown sees settings changed while this screen was in the
     * background.
     */
    static ContentValues settingsValues;
    Handler handler = new Handler();
    int offset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyUiTheme(this.activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.month_view);
        dbHelper = new DatabaseHelper(getApplicationContext());
        settingsHelper = new AppConfig(getApplicationContext());
        settingsValues = AppConfig.readConfig(getApplicationContext());
        setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_month_view));
        // input parameters (optional)
        Intent intent = getIntent();
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        // Missing extras default to -1, so the date is applied only when a positive year and a
        // non-negative month both arrive; otherwise the grid opens on the current month.
        int y = intent.getIntExtra("y", -1);
        int m = intent.getIntExtra("m", -1);
        int d = intent.getIntExtra("d", -1);
        if (y > 0 && m >= 0) {
            // The caller's month is 0-based; without a "d" the month opens on the 1st.
            calendar.set(y, m, d > 0 ? d : 1);
        }

        // The table stays empty here and is first filled by rebuildMonthGrid from onStart.
        daysTable = findViewById(R.id.month_days_table);

        TextView toDateLbl = findViewById(R.id.date_buttonH);
        // The header joins the formatted month with the year; shiftMonth rewrites it the same way
        // after each move.
        toDateLbl.setText(DateTimeUtils.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR));
        // Both arrows share shiftMonth, which tells them apart by view id.
        findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftMonth(v);
            }
        });
        findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shiftMonth(v);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling returns RESULT_CANCELED with no date extras.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    /**
     * Moves the displayed month one step back for the left arrow and one step forward for any
     * other view, then redraws. The step is tried on a copy first, so a move that would leave the
     * years 1970 to 2100 changes nothing. From December 2100 the right arrow makes January 2101 on
     * the copy, which fails the check, so the label and grid stay as they were. The return value
     * is always false.
     */
    private boolean shiftMonth(View v) {

        int up = (v.getId() == R.id.date_arr_left) ? -1 : 1;
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(this.calendar.getTimeInMillis());
        calendar1.add(Calendar.MONTH, up);
        if (calendar1.get(Calendar.YEAR) >= 1970 && calendar1.get(Calendar.YEAR) <= 2100) {
            calendar.add(Calendar.MONTH, up);
            TextView toDateLbl = findViewById(R.id.date_buttonH);
            toDateLbl.setText(DateTimeUtils.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR));

            rebuildMonthGrid();
        }
        return false;
    }

    /**
     * Rebuilds the whole table: a header row of weekday names from Sunday, then week rows from the
     * Sunday on or before the 1st up to the month's last day. removeAllViews comes first because
     * onStart and shiftMonth both call this repeatedly on the same table. Every cell shares
     * lParamsIcon, so all cells get the same fixed width, height and side margins.
     */
    private void rebuildMonthGrid() {

        int iconHorizontal_Margin = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
        TableLayout.LayoutParams lParamsRow = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParamsRow.setMargins(0, 0, 0, 0);  // L to R, T to B
        TableRow.LayoutParams lParamsIcon = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParamsIcon.setMargins(iconHorizontal_Margin, 0, iconHorizontal_Margin, 0);  // L to R, T to B
        lParamsIcon.height = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
        lParamsIcon.width = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
        daysTable.setPadding(2, 2, 2, 2);
        daysTable.removeAllViews();

        // Today's date is captured before dayCursor is moved, so each cell can be compared with
        // it.
        Calendar dayCursor = Calendar.getInstance();
        int today_Y = dayCursor.get(Calendar.YEAR);
        int today_M = dayCursor.get(Calendar.MONTH);
        int today_D = dayCursor.get(Calendar.DATE);

        dayCursor.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        dayCursor.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        dayCursor.set(Calendar.DATE, 1);
        dayCursor.set(Calendar.HOUR_OF_DAY, 1);

        // weekday names header
        int firstDayOfWeek = dayCursor.get(Calendar.DAY_OF_WEEK);
        TableRow row = new TableRow(getApplicationContext());
        // firstDayOfWeek above holds the weekday of the 1st. Setting DAY_OF_WEEK to SUNDAY moves
        // dayCursor to the Sunday of that same week, so the header always runs Sunday to Saturday,
        // and Sunday gets the theme's red text.
        dayCursor.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        for (int weekdayIndex = 0; weekdayIndex < 7; weekdayIndex++) {
            TextView tv = new TextView(getApplicationContext());
            ThemeUtils.setTextViewStyle(activity, tv, R.style.dataForm_labelStyle);
            tv.setContentDescription("dy" + weekdayIndex);
            tv.setPadding(0, 0, 0, 0);
            int colorAttr = R.attr.textWhiteColor;
            if (dayCursor.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                colorAttr = R.attr.textRedColor;
            tv.setTextColor(ThemeUtils.getThemeAttrColor(activity, colorAttr));
            tv.setGravity(Gravity.CENTER);
            switch (dayCursor.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    tv.setText(getApplicationContext().getString(R.string.text_weekday_Sun));
                    break;
                case Calendar.MONDAY:
                    tv.setText(getApplicationContext().getString(R.string.text_weekday_Mon));
                    break;
                case Calendar.TUESDAY:
                    tv.setText(getApplicationContext().getString(R.string.text_weekday_Tue));
                    break;
                case Calendar.WEDNESDAY:
                    tv.setText(getApplicationContext().getString(R.string.text_weekday_Wed));
                    break;
                case Calendar.THURSDAY:
                    tv.setText(getApplicationContext().getString(R.string.text_weekday_Thu));
                    break;
                case Calendar.FRIDAY:
                    tv.setText(getApplicationContext().getString(R.string.text_weekday_Fri));
                    break;
                case Calendar.SATURDAY:
                    tv.setText(getApplicationContext().getString(R.string.text_weekday_Sat));
                    break;
            }
            // Advancing one day per column makes the switch pick the next weekday name on the next
            // pass.
            dayCursor.add(Calendar.DATE, 1);
            row.addView(tv, lParamsIcon);
        }
        daysTable.addView(row, lParamsRow);

        // The header loop moved dayCursor, so it is reset to the 1st before stepping back to that
        // week's Sunday.
        dayCursor.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        dayCursor.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        dayCursor.set(Calendar.DATE, 1);
        dayCursor.set(Calendar.HOUR_OF_DAY, 1);
        // step back to the Sunday that starts the first week row
        while (dayCursor.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            dayCursor.add(Calendar.DATE, -1);
        }
        boolean beforeFirstDay = true;
        // The bound allows up to 52 cells, but the break below ends the loop on the first day past
        // the month. A 31-day month whose 1st is a Saturday ends after 6 blank cells plus 31 day
        // cells, which is 37 cells, two of them in the sixth row.
        for (int i = 0; i < 7 * 7 + 3; i++) {
            // Once the weekday of the 1st is reached, beforeFirstDay stays false for the rest of
            // the loop, so only the leading cells of the first row stay blank.
            if (dayCursor.get(Calendar.DAY_OF_WEEK) == firstDayOfWeek) {
                beforeFirstDay = false;
            }

            // A row is added to the table only when the next one starts, so the last, possibly
            // partial row is added after the loop.
            if (i % 7 == 0) {
                if (i > 0) {
                    daysTable.addView(row, lParamsRow);
                }
                row = new TableRow(getApplicationContext());
                row.setPadding(iconHorizontal_Margin, iconHorizontal_Margin, iconHorizontal_Margin, iconHorizontal_Margin);
            }
            // Leading blank cells still get a button carrying a previous-month date, but they get
            // no text and no click listener.
            TaggedButton dayButton = new TaggedButton(getApplicationContext(), dayCursor.get(Calendar.YEAR), dayCursor.get(Calendar.MONTH), dayCursor.get(Calendar.DATE));
            ThemeUtils.setButtonTextStyle(activity, dayButton, R.style.dataForm_labelStyle);
            dayButton.setTextColor(Color.WHITE);
            dayButton.setPadding(0, 0, 0, 0);

            // Cells from the 1st onward pick one of four backgrounds from two tests: whether the
            // weekday is enabled in settings and whether the cell is today. Today's cell is also
            // bold.
            if (!beforeFirstDay) {
                boolean isToday = ((dayCursor.get(Calendar.YEAR) == today_Y) && (dayCursor.get(Calendar.MONTH) == today_M) && (dayCursor.get(Calendar.DATE) == today_D));
                boolean dayEnabled = isWeekdayShown(dayCursor.get(Calendar.DAY_OF_WEEK));
                if (dayEnabled) {
                    if (!isToday) {
                        dayButton.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.datePickerDay_drawable));
                        dayButton.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
                    } else {
                        dayButton.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.datePickerToday_drawable));
                        dayButton.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.datePickerTDtextColor));
                        dayButton.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    if (!isToday) {
                        dayButton.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.datePickerDisabledDay_drawable));
                        dayButton.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
                    } else {
                        dayButton.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.datePickerDisabledToday_drawable));
                        dayButton.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.datePickerTDtextColor));
                        dayButton.setTypeface(null, Typeface.BOLD);
                    }
                }

                // days with confirmed appointments are highlighted
                int dayTextColor = Color.LTGRAY;
                // This runs one database query per day cell, so drawing a month costs up to 31
                // queries.
                if (countAppointments(dayCursor.get(Calendar.YEAR), dayCursor.get(Calendar.MONTH), dayCursor.get(Calendar.DATE)) > 0)
                    dayTextColor = Color.YELLOW;
                // Because it is applied last, this color replaces the theme text color chosen
                // above. The text is yellow when countAppointments finds at least one confirmed
                // appointment and light gray otherwise.
                dayButton.setTextColor(dayTextColor);

                dayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // return the picked date to the caller
                        Intent returnTarget = new Intent();
                        // the month is zero-based as in Calendar
                        returnTarget.putExtra("Y", ((TaggedButton) view).year);
                        returnTarget.putExtra("M", ((TaggedButton) view).month);
                        returnTarget.putExtra("D", ((TaggedButton) view).day);
                        // to_time is always the fixed string 12:00. The returned keys Y, M and D
                        // are upper case, unlike the lower-case keys read in onCreate.
                        returnTarget.putExtra("to_time", "12:00");
                        setResult(RESULT_OK, returnTarget);
                        closeActivity();
                    }
                });
            } else {
                dayButton.setBackgroundColor(0x112233);
            }
            dayButton.setGravity(Gravity.CENTER);
            if (!beforeFirstDay) {
                dayButton.setText(dayCursor.get(Calendar.DATE) + "");
            }
            row.addView(dayButton, lParamsIcon);
            // The month is read before stepping so the loop stops as soon as the next day falls in
            // the following month. The check is skipped during the leading blank cells, which
            // belong to the previous month; otherwise the step onto the 1st would end the loop at
            // once.
            int oldM = dayCursor.get(Calendar.MONTH);
            dayCursor.add(Calendar.DATE, 1);
            if (!beforeFirstDay && dayCursor.get(Calendar.MONTH) != oldM) {
                break;
            }
        }
        daysTable.addView(row, lParamsRow);

        daysTable.refreshDrawableState();
    }

    /**
     * Tells whether a Calendar weekday is listed in the comma-separated show-days setting, which
     * numbers Monday as 1 through Sunday as 7. Calendar gives Sunday as 1, so it is first mapped
     * to 8, and each listed number is compared with day minus 1. Monday (2) matches 1, Saturday
     * (7) matches 6 and Sunday matches 7. An empty setting disables every weekday.
     */
    private boolean isWeekdayShown(int day) {
        boolean dayEnabled = false;
        String daysStr = settingsValues.getAsString(getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days));
        if (daysStr.length() == 0)
            return false;
        String[] daysList = daysStr.split(",");
        if (day == 1) day = 8;
        for (String d : daysList) {
            int wday = Integer.parseInt(d);
            if (wday == day - 1) {
                dayEnabled = true;
                break;
            }
        }
        return dayEnabled;
    }

    private void closeActivity() {
        activity.finish();
    }

    /**
     * Counts appointments in the confirmed state on the given date. The month is compared as
     * passed, 0-based as in Calendar, so stored rows must use the same numbering. All values are
     * bound as string arguments. When no row matches, moveToFirst fails and the result stays 0.
     * The cursor is closed before returning.
     */
    int countAppointments(int y, int m, int d) {
        int appointments = 0;
        String table = getResources().getString(R.string.db_tbl_appointment);
        String[] columns = {
                "_id",
                getResources().getString(R.string.tc_rsv_year),
                getResources().getString(R.string.tc_rsv_month),
                getResources().getString(R.string.tc_rsv_day),
                getResources().getString(R.string.tc_rsv_state)
        };
        String selection = getResources().getString(R.string.tc_rsv_state) + " = ? AND "
                + getResources().getString(R.string.tc_rsv_year) + " = ? AND "
                + getResources().getString(R.string.tc_rsv_month) + " = ? AND "
                + getResources().getString(R.string.tc_rsv_day) + " = ?"
                ;
        String[] selectionArgs = {
                getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) + "",
                y + "", m + "", d + ""};
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor tCursor;
        tCursor = db.query(table, columns, selection, selectionArgs, null, null, null, null);
        if (tCursor != null && tCursor.moveToFirst()) {
            appointments = tCursor.getCount();
        }
        if (tCursor != null) {
            tCursor.close();
        }
        return appointments;
    }

    @Override
    protected void onDestroy() {
        // Closed here because countAppointments gets its database through this helper on every
        // grid rebuild.
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Settings are read again on every start so a change to the shown weekdays is picked up
        // before the grid is rebuilt below. This is also the first time the grid is drawn after
        // onCreate.
        settingsValues = AppConfig.readConfig(getApplicationContext());
        setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));

        rebuildMonthGrid();
    }

}
