/*
 * Shows a month grid as a dialog and returns the tapped date, or today's date, to the caller as a
 * result Intent. onCreate loads the incoming "y", "m" and "d" extras into calendar, from which the
 * grid reads only the year and month on display. onStart and each arrow press call
 * rebuildCalendar, which redraws the table using weekCount, addEmptyRow and isDayShown. Every
 * result echoes the caller's "svi" extra and adds the date passed in as "fy", "fm" and "fd", with
 * months 0-based as in Calendar.MONTH. Listeners are installed only when a usable "svi" extra
 * arrives; without one the grid still shows the current month, but the arrows and today button do
 * nothing.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.backup.DateTimeUtils;
import app.backup.AppConfig;
import app.backup.TaggedButton;
import app.backup.ThemeUtils;

public class DatePickerAct extends Activity {
    Activity activity = this;
    /**
     * Theme text colours; the literals are defaults that onCreate replaces from theme attributes,
     * and being static the values are shared by every instance of the activity.
     */
    static int whiteColor = Color.WHITE;
    static int redColor = 0xffff5555;

    //----------------------------------------------
    Calendar calendar = Calendar.getInstance();
    /**
     * Comma-separated weekday numbers, 1 for Monday through 7 for Sunday, as decoded by
     * isDayShown; the default marks all seven days shown, and onCreate replaces it from app config
     * only when a usable "svi" arrives.
     */
    String showDays = "1,2,3,4,5,6,7";
    /**
     * Date passed in by the caller; -1 in any field means none, and since no real day is -1, no
     * grid cell is then marked as selected.
     */
    int selectedYear;
    int selectedMonth;
    int selectedDay = -1;
    //----------------------------------------------
    Handler handler = new Handler();
    int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyDialogTheme(activity);
        whiteColor = ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor);
        redColor = ThemeUtils.getThemeAttrColor(activity, R.attr.textRedColor);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_picker_act);

        // Without a valid "svi" the activity stops setup here, leaving calendar at the current
        // date, showDays at its default, the month title unset and no click listeners installed.
        if(!getIntent().hasExtra("svi")) return;

        int svi = getIntent().getIntExtra("svi", -1);

        if(svi == -1) return;

        Intent i = getIntent();
        selectedYear = i.getIntExtra("y", -1);
        selectedMonth = i.getIntExtra("m", -1);
        selectedDay = i.getIntExtra("d", -1);

        // Only a complete y/m/d triple moves calendar; otherwise it stays at the current moment.
        if(selectedYear == -1 || selectedMonth == -1 || selectedDay == -1) ;
        else {

            // The time fields are fixed before the date, so calendar points at 01:00:00 on the
            // passed day.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 1);

            calendar.set(Calendar.YEAR, selectedYear);
            calendar.set(Calendar.MONTH, selectedMonth);
            calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
        }

        showDays = AppConfig.getConfigValue(activity, activity.getString(R.string.app_cfg_param_show_days));

        ((TextView) findViewById(R.id.top_center_tv)).setText(DateTimeUtils.formatMonth(calendar)
                + " " + calendar.get(Calendar.YEAR));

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

        // Returns the current date rather than a grid cell, with the same extras as a day click,
        // then finishes.
        findViewById(R.id.go_today_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();

                Intent i = new Intent();
                int svi = getIntent().getIntExtra("svi", -1);
                i.putExtra("svi", svi);

                i.putExtra("y", cal.get(Calendar.YEAR));
                i.putExtra("m", cal.get(Calendar.MONTH));
                i.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));

                i.putExtra("fy", selectedYear);
                i.putExtra("fm", selectedMonth);
                i.putExtra("fd", selectedDay);

                setResult(RESULT_OK, i);
                closePicker();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Drawn on every start, so coming back to the activity redraws the month against the
        // current day for the today marker.
        rebuildCalendar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //----------------------------------------------
    private void closePicker() {
        activity.finish();
    }
    //----------------------------------------------

    private boolean shiftMonth(View v) {
        // Any view other than the left arrow counts as a forward step.
        int shift = -1;

        if(v.getId() == R.id.date_arr_left) shift = -1;
        else shift = 1;

        // The shift is tried on a copy first, so calendar only moves when the new year stays
        // within 1970 to 2100; for example, pressing right on December 2100 gives January 2101 and
        // is ignored. Calendar.add clamps the day, so January 31 plus one month lands on the last
        // day of February.
        Calendar calTest = Calendar.getInstance();
        calTest.setTimeInMillis(calendar.getTimeInMillis());

        calTest.add(Calendar.MONTH, shift);

        if(calTest.get(Calendar.YEAR) >= 1970
            && calTest.get(Calendar.YEAR) <= 2100) {

            calendar.add(Calendar.MONTH, shift);

            ((TextView) findViewById(R.id.top_center_tv)).setText(DateTimeUtils.formatMonth(calendar)
                    + " " + calendar.get(Calendar.YEAR));

            rebuildCalendar();
        }

        // The result is always false, and both callers ignore it.
        return false;
    }

    //---------------------------------------------------------------------------------
    // number of week rows the shown month spans in the grid
    private int weekCount() {
        // Walks the same cells rebuildCalendar draws, from the Monday on or before the 1st to the
        // month's last day, adding one row per seven cells. Example: a 31-day month starting on a
        // Wednesday has 2 leading cells plus 31 days, 33 cells, so rows grows at cells 7, 14, 21
        // and 28 and the result is 5.
        int rows = 1;

        Calendar mCurrentMonth = Calendar.getInstance();
        mCurrentMonth.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        mCurrentMonth.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        mCurrentMonth.set(Calendar.DAY_OF_MONTH, 1);
        mCurrentMonth.set(Calendar.HOUR_OF_DAY, 1);

        // Because the walk back below stops at most six days earlier, the first cell with this
        // weekday is the 1st itself.
        int firstDayOfWeek = mCurrentMonth.get(Calendar.DAY_OF_WEEK);
        int weekDOffset = 1;

        while(true) {
            if (mCurrentMonth.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) break;
            mCurrentMonth.add(Calendar.DAY_OF_MONTH, -1);
        }

        int oldMonth;

        // The 52-cell cap is above the most a month can need, 6 leading cells plus 31 days.
        for (int day = 0; day < 52; day++) {
            if (mCurrentMonth.get(Calendar.DAY_OF_WEEK) == firstDayOfWeek) weekDOffset = 0;
            if (day % 7 == 0) {
                if (day > 0) ++rows;
            }

            oldMonth = mCurrentMonth.get(Calendar.MONTH);

            mCurrentMonth.add(Calendar.DAY_OF_MONTH, 1);

            // Requiring weekDOffset 0 skips the month change from the leading days into the 1st,
            // so the loop stops only after the month's last day.
            if (weekDOffset == 0
                    && (mCurrentMonth.get(Calendar.MONTH) != oldMonth)) break;
        }

        return rows;
    }
    //----------------------------------------------
    private void addEmptyRow(int weeks, TableLayout tl,
                             LayoutParams tblPar, TableRow.LayoutParams tblRowPar,
                             TableRow.LayoutParams tblRowParHalfHeight, int pSize) {

        // Pads a month of fewer than six weeks with one row holding a single blank cell.
        // rebuildCalendar calls it above and below the day rows, so 4 weeks gets two full-height
        // rows and 5 weeks two half-height rows, both keeping the grid about six rows tall. Four
        // weeks happens only for a 28-day February that starts on a Monday.
        if(weeks < 6) {
            TableRow addrow = new TableRow(getApplicationContext());
            addrow.setPadding(pSize, pSize, pSize, pSize);

            TaggedButton nbtn = new TaggedButton(getApplicationContext(),1, 1, 1);
            ThemeUtils.setTextViewStyle(activity, nbtn, R.style.dataForm_labelStyle);
            nbtn.setBackgroundColor(0x112233);
            nbtn.setPadding(0, 0, 0, 0);

            switch(weeks) {
                case 4: addrow.addView(nbtn, tblRowPar); break;
                default: addrow.addView(nbtn, tblRowParHalfHeight); break;
            }

            tl.addView(addrow, tblPar);
        }
    }
    //----------------------------------------------
    private void rebuildCalendar() {
        // lMarg is 1.6 times pSize; for example, a 10 px margin gives 16 px left and right of each
        // cell.
        int pSize = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
        int lMarg = (int)(pSize * 1.6F);

        LayoutParams tblPar = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tblPar.setMargins(0, 0, 0, 0);

        TableRow.LayoutParams tblRowPar = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tblRowPar.setMargins(lMarg, 0, lMarg, 0);
        tblRowPar.height = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
        tblRowPar.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

        TableRow.LayoutParams tblRowParHalfHeight = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tblRowParHalfHeight.setMargins(lMarg, 0, lMarg, 0);
        tblRowParHalfHeight.height = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
        // Half-height params used by addEmptyRow for 5-week months; the float product is truncated
        // back into the int height.
        tblRowParHalfHeight.height *= 0.5F;
        tblRowParHalfHeight.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

        TableLayout tl = findViewById(R.id.month_days_table);
        tl.setPadding(
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
        );

        // Clearing first makes repeated calls from onStart and shiftMonth replace the grid instead
        // of appending to it.
        tl.removeAllViews();

        Calendar today = Calendar.getInstance();
        int todayYear = today.get(Calendar.YEAR);
        int todayMonth = today.get(Calendar.MONTH);
        int todayDay = today.get(Calendar.DAY_OF_MONTH);

        TableRow row = null;
        // cd counts the drawn day cells
        int cd = 0, oldMonth;

        Calendar mCurrentMonth = Calendar.getInstance();
        mCurrentMonth.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        mCurrentMonth.set(Calendar.MONTH, calendar.get(Calendar.MONTH));

        mCurrentMonth.set(Calendar.DAY_OF_MONTH, 1);
        mCurrentMonth.set(Calendar.HOUR_OF_DAY, 1);

        int firstDayOfWeek = mCurrentMonth.get(Calendar.DAY_OF_WEEK);
        // weekDOffset is 1 while the leading days before the month are drawn, 0 from the first day of the month on
        int weekDOffset = 1;

        // add row for Weekday labels
        row = new TableRow(getApplicationContext());

        // Moving to the Monday of the 1st's week makes the label row run Monday to Sunday, the
        // same column order as the day cells; only Sunday gets redColor.
        mCurrentMonth.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        for (int i = 0; i < 7; i++) {
            TextView tvwd = new TextView(getApplicationContext());
            ThemeUtils.setTextViewStyle(activity, tvwd, R.style.dataForm_labelStyle);
            tvwd.setContentDescription("dy" + i);

            tvwd.setPadding(0, 0, 0, 0);
            tvwd.setTextColor(mCurrentMonth.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? redColor : whiteColor);
            tvwd.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            switch (mCurrentMonth.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY: tvwd.setText(activity.getString(R.string.text_weekday_Mon)); break;
                case Calendar.TUESDAY:tvwd.setText(activity.getString(R.string.text_weekday_Tue)); break;
                case Calendar.WEDNESDAY:tvwd.setText(activity.getString(R.string.text_weekday_Wed)); break;
                case Calendar.THURSDAY:tvwd.setText(activity.getString(R.string.text_weekday_Thu)); break;
                case Calendar.FRIDAY:tvwd.setText(activity.getString(R.string.text_weekday_Fri)); break;
                case Calendar.SATURDAY:tvwd.setText(activity.getString(R.string.text_weekday_Sat)); break;
                case Calendar.SUNDAY:tvwd.setText(activity.getString(R.string.text_weekday_Sun)); break;
            }

            mCurrentMonth.add(Calendar.DAY_OF_MONTH, 1);

            row.addView(tvwd, tblRowPar);
        }

        tl.addView(row, tblPar);

        // weekCount walks the same cells as the loop below, and its result decides the padding
        // rows placed before and after them.
        int mWeekCount = weekCount();
        if(mWeekCount < 6) addEmptyRow(mWeekCount, tl, tblPar, tblRowPar, tblRowParHalfHeight, pSize);

        // reset to the first day of the month, the label row moved the calendar on
        mCurrentMonth = Calendar.getInstance();
        mCurrentMonth.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        mCurrentMonth.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        mCurrentMonth.set(Calendar.DAY_OF_MONTH, 1);
        mCurrentMonth.set(Calendar.HOUR_OF_DAY, 1);

        // Same walk back as in weekCount, so the first cell is the Monday on or before the 1st,
        // and any cells before the 1st belong to the previous month.
        while(true) {
            if (mCurrentMonth.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) break;

            mCurrentMonth.add(Calendar.DAY_OF_MONTH, -1);
        }

        int c = 52;

        while (c-- != 0) {
            if (mCurrentMonth.get(Calendar.DAY_OF_WEEK) == firstDayOfWeek) {
                // first day of the month reached
                weekDOffset = 0;
            }

            // Every seventh cell starts a new row; a finished row is added to the table only when
            // the next one starts, so the last row is added after the loop.
            if (cd % 7 == 0) {
                if (cd > 0) {
                    tl.addView(row, tblPar);
                }
                row = new TableRow(getApplicationContext());
                row.setPadding(pSize, pSize, pSize, pSize);
            }

            // The click listener returns year, month and day as "y", "m" and "d".
            final TaggedButton btn = new TaggedButton(getApplicationContext(), mCurrentMonth.get(Calendar.YEAR), mCurrentMonth.get(Calendar.MONTH), mCurrentMonth.get(Calendar.DAY_OF_MONTH));
            ThemeUtils.setButtonTextStyle(activity, btn, R.style.dataForm_labelStyle);
            btn.setPadding(0, 0, 0, 0);

            // Only cells from the 1st on get styling, text and a click listener; leading cells
            // stay blank with the plain background set in the else branch.
            if (weekDOffset == 0) {
                btn.setTextColor(Color.WHITE);

                // Weekdays listed in showDays use the normal drawables and the others use the
                // disabled ones, but both kinds get the same click listener below.
                if (isDayShown(mCurrentMonth.get(Calendar.DAY_OF_WEEK))) {
                    if (mCurrentMonth.get(Calendar.YEAR) == todayYear
                        && mCurrentMonth.get(Calendar.MONTH) == todayMonth
                        && mCurrentMonth.get(Calendar.DAY_OF_MONTH) == todayDay) {

                        btn.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.datePickerToday_drawable));
                        btn.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.datePickerTDtextColor));
                        btn.setTypeface(null, Typeface.BOLD);
                    }
                        else
                    {
                        btn.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.datePickerDay_drawable));
                        btn.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
                    }
                }
                else {
                    if (mCurrentMonth.get(Calendar.YEAR) == todayYear
                        && mCurrentMonth.get(Calendar.MONTH) == todayMonth
                        && mCurrentMonth.get(Calendar.DAY_OF_MONTH) == todayDay)
                    {
                        btn.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.datePickerDisabledToday_drawable));
                        btn.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.datePickerTDtextColor));
                        btn.setTypeface(null, Typeface.BOLD);
                    }
                    else {
                        btn.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.datePickerDisabledDay_drawable));
                        btn.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
                    }
                }

                //---
                if (mCurrentMonth.get(Calendar.YEAR) == selectedYear
                    && mCurrentMonth.get(Calendar.MONTH) == selectedMonth
                    && mCurrentMonth.get(Calendar.DAY_OF_MONTH) == selectedDay) {

                    // The date passed in gets bold text in a second red; its marker background
                    // replaces the day drawable, unless it is also today, in which case the today
                    // background is kept.
                    btn.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textRedColor2));
                    btn.setTypeface(null, Typeface.BOLD);

                    if(mCurrentMonth.get(Calendar.YEAR) == todayYear
                        && mCurrentMonth.get(Calendar.MONTH) == todayMonth
                        && mCurrentMonth.get(Calendar.DAY_OF_MONTH) == todayDay)
                    ;
                    else {
                        btn.setBackgroundResource(isDayShown(mCurrentMonth.get(Calendar.DAY_OF_WEEK)) ?
                                ThemeUtils.getThemeAttrResourceId(activity, R.attr.datePickerMarker1_drawable) :
                                ThemeUtils.getThemeAttrResourceId(activity, R.attr.datePickerDisabledMarker1_drawable));
                    }
                }

                // Reads the date from the button's own fields rather than mCurrentMonth, which has
                // moved on to later days by the time of the click.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        int svi = getIntent().getIntExtra("svi", -1);
                        i.putExtra("svi", svi);

                        i.putExtra("y", btn.year);
                        i.putExtra("m", btn.month);
                        i.putExtra("d", btn.day);

                        i.putExtra("fy", selectedYear);
                        i.putExtra("fm", selectedMonth);
                        i.putExtra("fd", selectedDay);

                        setResult(RESULT_OK, i);
                        closePicker();
                    }
                });
            }
            else btn.setBackgroundColor(0x112233);

            btn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            if(weekDOffset == 0) btn.setText("" + mCurrentMonth.get(Calendar.DAY_OF_MONTH));

            row.addView(btn, tblRowPar);

            ++cd;
            oldMonth = mCurrentMonth.get(Calendar.MONTH);

            // Stepping one day and comparing months ends the loop right after the month's last
            // day, so the final row may hold fewer than seven cells.
            mCurrentMonth.add(Calendar.DAY_OF_MONTH, 1);

            if (weekDOffset == 0
                && mCurrentMonth.get(Calendar.MONTH) != oldMonth)
                break;
        }

        // Adds the last row, which the in-loop add never reaches.
        tl.addView(row, tblPar);

        if(mWeekCount < 6) addEmptyRow(mWeekCount, tl, tblPar, tblRowPar, tblRowParHalfHeight, pSize);

        tl.refreshDrawableState();
    }

    //----------------------------------------------
    private boolean isDayShown(int dayIdx) {
        // An empty config string marks every day as not shown.
        if(showDays.length() == 0) return false;

        String[] arrDays = showDays.split(",");
        boolean ret = false;

        // Maps Calendar's Sunday=1 to Saturday=7 onto the config's Monday=1 to Sunday=7: Sunday
        // becomes 8, and subtracting 1 below gives 7, while Tuesday (3) gives 2.
        if(dayIdx == 1) dayIdx = 8;

        for(String day : arrDays) {

            // Entries are parsed on every call, and a non-numeric entry makes Integer.parseInt
            // throw NumberFormatException.
            if(Integer.parseInt(day) == (dayIdx-1)) {
                ret = true;
                break;
            }
        }

        return ret;
    }
}
