/*
 * Builds the column of time-slot buttons for a calendar view and starts a background task for the
 * shown days. buildHours works out the hour range from configuration, widened by stored
 * appointments, then queues every view change through the supplied Handler, so clearing, adding
 * rows and the footer reset run in posting order. It records the first hour and the row count in
 * static fields behind synchronized accessors. reloadHours chains buildHours into startBuild,
 * which cancels a still-running previous DataSyncTask before starting the next.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.Calendar;

import app.backup.AppointmentCache;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.AppConfig;
import app.backup.ThemeUtils;
import views.HourButton;

public class HourRowBuilder {

    /**
     * Last task started by startBuild, kept so the next call can cancel it while it is still
     * running.
     */
    private static DataSyncTask currentTask;
    /**
     * Shared with other threads through the synchronized accessors below; the same-named local
     * variables in buildHours shadow these fields, so they change only through setRowCount and
     * setFirstHour.
     */
    static int rowCount;
    /**
     * First hour shown after widening by appointment hours, set by buildHours through
     * setFirstHour.
     */
    static int firstHour;

    /**
     * Creates one hour button and posts a Runnable that appends it to hoursLayout, so the view
     * change runs on the handler's thread in call order. A normal row gets the formatted clock
     * text at full row height. An empty row gets no text, is not clickable and uses the
     * half-height blankRowLp.
     */
    private static void addHourButton(final Activity activity, final Handler handler, final LinearLayout hoursLayout,
                               final ViewGroup.LayoutParams hoursRowLp, final ViewGroup.LayoutParams blankRowLp,
                               final int rowIndex, final int hour, final int minute,
                               final float scale, final boolean addEmptyRow) {
        final HourButton tb = new HourButton(activity, hour, minute);
        tb.active = false;

        tb.setTextAppearance(activity, R.style.appointment_item_ok_style);
        // Both paddings come from the same dimension divided by the user scale, and the left one
        // is half the right. For example, 20 px at scale 2 gives left 5 and right 10.
        tb.setPadding((int)(activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight) * 0.5f / scale),1,
                (int)(activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight) / scale), 1);

        // Shrinks the style's text size by the same scale divisor; it is set in pixels, so no
        // further density conversion applies.
        tb.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(tb.getTextSize() / scale));
        tb.setBackgroundResource(R.drawable.day_hour_selector);
        tb.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.mainCalHourBtnTextColor));
        // Labels the button by its position in the column, counting from 0.
        tb.setContentDescription("hourBtn" + rowIndex);
        tb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CsAppMl21Activity) activity).onHourSelected(v);
            }
        });
        tb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ((CsAppMl21Activity) activity).onHourSelected(view);
                ((CsAppMl21Activity) activity).showHourPopup(view);
                // Returning false leaves the long press unconsumed, so Android may still deliver
                // the ordinary click when the finger lifts.
                return false;
            }
        });

        Runnable r = null;
        if (!addEmptyRow) {
            String hourStr;
            // Hours past midnight appear when the end hour was widened beyond 23. For example,
            // hour 25 shows as 1:00 and marks the button as belonging to the next day.
            if (hour >= 24) {
                hourStr = DateTimeUtils.formatClock(activity, hour % 24, minute);
                tb.nextDay = true;
            } else
                hourStr = DateTimeUtils.formatClock(activity, hour, minute);

            tb.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            tb.setText(hourStr.replace(".", ""));
            tb.setSingleLine();

            r = new Runnable() {
                @Override
                public void run() {
                    // post the UI change
                    hoursLayout.addView(tb, hoursRowLp);
                    hoursLayout.recomputeViewAttributes(tb);
                }
            };
        } else
            r = new Runnable() {
                @Override
                public void run() {
                    // post the UI change
                    tb.setText("");
                    tb.setClickable(false);
                    hoursLayout.addView(tb, blankRowLp);
                    hoursLayout.recomputeViewAttributes(tb);
                }
            };

        handler.post(r);
    }
    /**
     * Returns the number of slot rows created, counting a leading blank spacer but not the
     * trailing one. View work is only posted, so the count is ready before the rows actually
     * appear.
     */
    public static int buildHours(final Activity activity, DatabaseHelper db, AppConfig settings, Handler handler,
                                 int year, int month, int startDay, final int nrOfDays) {
        final SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Divisor for sizes, defaulting to 1 so nothing shrinks when the preference is absent;
        // showHours decides whether blank spacer rows are added.
        final float scale = sharedPreferences.getFloat(activity.getString(R.string.shPref_scaleDivider), 1f);
        final boolean showHours = sharedPreferences.getBoolean(activity.getString(R.string.shPref_showGridLines), true);

        Calendar cal2 = Calendar.getInstance();
        cal2.set(Calendar.YEAR, year);
        cal2.set(Calendar.MONTH, month);
        cal2.set(Calendar.DAY_OF_MONTH, startDay);
        cal2.set(Calendar.HOUR_OF_DAY, 1);
        final String dateText2 = DateTimeUtils.formatWeekday(activity, cal2) +
                " - " + DateTimeUtils.formatDayMonthYear(activity, cal2);

        final LinearLayout hoursLayout = activity.findViewById(R.id.hours);
        // Posted before any row, so the old rows and day buttons are cleared before later posts on
        // the same handler add the new ones.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Button dateBtn = activity.findViewById(R.id.date_buttonH);
                dateBtn.setText(dateText2);

                hoursLayout.removeAllViews();
                hoursLayout.invalidate();
                // remove day buttons
                LinearLayout dayBtn_ll = activity.findViewById(R.id.days_container);
                dayBtn_ll.removeAllViews();
            }
        });

        // Each config value must parse: a non-numeric slot size, or a start or end hour without a
        // leading number, throws NumberFormatException. Only the part before the first colon is
        // used, so "08:30" yields 8.
        int timeSlotSize = Integer
                .parseInt(AppConfig.getConfigValue(activity,
                        activity.getString(R.string.app_cfg_param_time_slot_size)));

        String timeStartString = AppConfig.getConfigValue(activity,
                activity.getString(R.string.app_cfg_param_show_from_hour));
        String timeStoptString = AppConfig.getConfigValue(activity,
                activity.getString(R.string.app_cfg_param_show_to_hour));
        int hour,
                firstHour = Integer.parseInt(timeStartString.split(":")[0].trim()),
                lastHour = Integer.parseInt(timeStoptString.split(":")[0].trim());

        // A value of -1 in either slot means appointments give no bound there; otherwise the range
        // only widens the configured one, never narrows it.
        int[] minAndMaxHours = AppointmentCache.queryHourRangeOverDays(activity, db, year, month, startDay, nrOfDays);

        if (minAndMaxHours[0] != -1 && minAndMaxHours[0] < firstHour)
            firstHour = minAndMaxHours[0];

        if (minAndMaxHours[1] != -1 && minAndMaxHours[1] > lastHour)
            lastHour = minAndMaxHours[1];

        // stored for later use
        setFirstHour(firstHour);

        LayoutParams hoursRowLp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        hoursRowLp.height = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / scale);
        hoursRowLp.setMargins(0, 0, 0, 0);
        hoursRowLp.gravity = Gravity.CENTER;

        LayoutParams blankRowLp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Blank spacer rows are half a normal row's height.
        blankRowLp.height = hoursRowLp.height / 2;
        blankRowLp.setMargins(0, 0, 0, 0);

        int rowCount = 0, rowIndex = 0;
        Calendar hoursOnLeft = Calendar.getInstance();
        hour = firstHour;
        // Walks the slots hour by hour, and in the last hour only the minute-0 slot is added
        // before breaking out. For example, hours 8 to 10 with 30-minute slots give 8:00, 8:30,
        // 9:00, 9:30 and 10:00, five rows.
        outerLoop:
        do {
            for (int minute = 0; minute < 60; minute += timeSlotSize) {
                hoursOnLeft.set(Calendar.HOUR_OF_DAY, hour);
                hoursOnLeft.set(Calendar.MINUTE, minute);

                // with grid lines shown, the very first row is a blank spacer
                boolean createEmptyRow = (rowCount == 0 && showHours);
                // The spacer takes the place of the first slot's label but still advances rowIndex
                // and rowCount.
                addHourButton(activity, handler, hoursLayout, hoursRowLp, blankRowLp, rowIndex++,
                        hour, minute, scale, createEmptyRow);
                rowCount++;

                if (hour == lastHour) {
                    break outerLoop;
                }
            }
            hour++;
        } while (hour <= lastHour);

        // Closing spacer when grid lines are shown; it reuses the last rowIndex and is left out of
        // the returned count.
        if (showHours)
            addHourButton(activity, handler, hoursLayout, hoursRowLp, blankRowLp, rowIndex,
                    0, 0, scale, true);

        // Queued after every row, so the footer reset runs once the whole column has been added.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // post the UI change
                hoursLayout.invalidate();
                ((CsAppMl21Activity)activity).resetFooter();
            }
        });

        // Published for other threads through the synchronized setter, since the local rowCount
        // shadows the static field.
        HourRowBuilder.setRowCount(rowCount);
        return rowCount;
    }

    /**
     * A task that is still pending rather than running is not cancelled, and cancel(true) only
     * requests interruption, so the old task may still finish its work.
     */
    public static void startBuild(final Activity activity, DatabaseHelper db, AppConfig settings, Handler handler,
                                  final int currYear, final int currMonth, final int startDay, int dayCount,
                                  int rowCount) {
        // avoid overlapping tasks
        if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING)
            currentTask.cancel(true);

        currentTask = new DataSyncTask(3, activity, db, settings, handler,
                currYear, currMonth, startDay, dayCount, rowCount);
        currentTask.execute();
    }

    /**
     * The synchronized accessors keep reads of the shared statics consistent with writes from the
     * thread that runs buildHours.
     */
    static synchronized int getFirstHour() {
        return firstHour;
    }

    static synchronized int getRowCount() {
        return rowCount;
    }

    public static void reloadHours(Activity activity, DatabaseHelper db, AppConfig settings,
                                         Handler handler, int year, int month, int startDay, int numberOfDays) {
        // The row count is passed on as the task's last argument.
        int rowCount = buildHours(activity, db, settings, handler, year, month, startDay, numberOfDays);
        // The day count handed to the task is fixed at 7, whatever numberOfDays was used to find
        // the hour range.
        startBuild(activity, db, settings, handler,
                year, month, startDay, 7, rowCount);
    }

    static synchronized void setFirstHour(int firstHour) {
        HourRowBuilder.firstHour = firstHour;
    }

    static synchronized void setRowCount(int rowCount) {
        HourRowBuilder.rowCount = rowCount;
    }

}
