/*
 * Builds the main grid in two stages. writeReservations reads each shown day through layoutDay
 * into two parallel lists (blocks and their entries), then posts drawDays to the UI handler, which
 * rebuilds every column and places one AppointmentButton per block by row, span and side-by-side
 * column. The static selectedDay is shared by the tap handlers and getCurrentCalendar, and every
 * access to it is guarded by locking the same array. getReservationBlocks reuses layoutDay for the
 * report, with its own first hour and a row offset.
 */
package gmin.app.reservations.hr2g.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.backup.AppConfig;
import app.backup.AppointmentCache;
import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.ThemeUtils;
import app.backup.ServantIds;
import schedule.ReservationBlock;

/**
 * Draws the appointments of the shown days into the main grid, one column per day aligned to the
 * hour rows of HourRowBuilder, and lays out the same blocks for the HTML timetable.
 */
public class ReservationWriter {

    /** The day the grid's menus act on: the shown day, or the day column last tapped. */
    private static final int[] selectedDay = {-1, -1, -1};

    /** Days in view (7, 14 or 31) as configured; 7 when unset. */
    public static int getViewDays(Activity activity, AppConfig settings) {
        // A missing value (trim on null) or a non-number both land in the catch and give 7.
        try {
            return Integer.parseInt(AppConfig.getConfigValue(activity,
                    activity.getString(R.string.app_cfg_param_view_days)).trim());
        } catch (Exception e) {
            return 7;
        }
    }

    /** The selected day, or the main screen's shown day before anything is drawn. */
    public static Calendar getCurrentCalendar(Activity activity) {
        // Hour 1, minute 0, second 0 are set, but milliseconds keep the current time's value. With
        // no selection and another kind of activity, today is returned.
        Calendar calendar = Calendar.getInstance();
        synchronized (selectedDay) {
            // A -1 in the year slot means nothing has been selected yet.
            if (selectedDay[0] != -1) {
                calendar.set(selectedDay[0], selectedDay[1], selectedDay[2], 1, 0, 0);
            } else if (activity instanceof CsAppMl21Activity) {
                CsAppMl21Activity main = (CsAppMl21Activity) activity;
                calendar.set(main.year, main.month, main.day, 1, 0, 0);
            }
        }
        return calendar;
    }

    private static void selectDay(Calendar day) {
        // This takes the same lock as getCurrentCalendar, so a reader never sees the year of one
        // day with the month of another.
        synchronized (selectedDay) {
            selectedDay[0] = day.get(Calendar.YEAR);
            selectedDay[1] = day.get(Calendar.MONTH);
            selectedDay[2] = day.get(Calendar.DAY_OF_MONTH);
        }
    }

    /**
     * Month is zero-based, so March 5, 2024 gives (2024*100+2)*100+5 = 20240205. Since month and
     * day stay below 100, comparing keys orders dates correctly.
     */
    private static int dateKey(Calendar day) {
        return (day.get(Calendar.YEAR) * 100 + day.get(Calendar.MONTH)) * 100 + day.get(Calendar.DAY_OF_MONTH);
    }

    private static Calendar dayAt(int year, int month, int day, int plusDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 1, 0, 0);
        // add rolls over month and year ends, e.g. January 30 plus 3 days gives February 2.
        calendar.add(Calendar.DAY_OF_MONTH, plusDays);
        return calendar;
    }

    /**
     * Reads the shown days' appointments (run off the UI thread by DataSyncTask) and posts one
     * rebuild of days_container to the handler.
     */
    public static void writeReservations(final Activity activity, final DatabaseHelper db, AppConfig settings,
                                         Handler handler, int year, int month, int day, final int rowCount) {
        final int days = getViewDays(activity, settings);
        final int firstHour = HourRowBuilder.getFirstHour();

        // The selection is kept while it is one of the shown days.
        final Calendar start = dayAt(year, month, day, 0);
        int selected = dateKey(getCurrentCalendar(activity));
        // The range is half-open, [start, start+days). With start March 5 and 7 days, March 11 is
        // kept, but March 12 resets the selection to March 5.
        if (selected < dateKey(start) || selected >= dateKey(dayAt(year, month, day, days))) {
            selectDay(start);
        }

        // Both lists are indexed by day. Within a day, block j belongs to entry j because
        // layoutDay appends one of each per appointment.
        final ArrayList<ArrayList<ContactEntry>> entries = new ArrayList<>();
        final ArrayList<ArrayList<ReservationBlock>> blocks = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            Calendar c = dayAt(year, month, day, i);
            ArrayList<ContactEntry> dayEntries = new ArrayList<>();
            blocks.add(layoutDay(activity, db, firstHour, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH), dayEntries));
            entries.add(dayEntries);
        }
        // The icon map is read here, off the UI thread, together with the appointments, so drawing
        // needs no query for it.
        final HashMap<Long, Integer> groupIcons = ServantIds.getServantIconMap(activity, db);

        // All view changes happen in this posted runnable. The lists are not touched again after
        // posting.
        handler.post(new Runnable() {
            @Override
            public void run() {
                drawDays(activity, db, start, rowCount, entries, blocks, groupIcons);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private static void drawDays(final Activity activity, final DatabaseHelper db, Calendar start, int rowCount,
                                 ArrayList<ArrayList<ContactEntry>> entries,
                                 ArrayList<ArrayList<ReservationBlock>> blocks, HashMap<Long, Integer> groupIcons) {
        final CsAppMl21Activity main = (CsAppMl21Activity) activity;
        // Pixel sizes are divided by the stored scale divider, which defaults to 1. With a divider
        // of 2, a 96 px minimum row becomes 48 px.
        float scale = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getFloat(activity.getString(R.string.shPref_scaleDivider), 1f);
        // The same rowHeight places blocks, maps taps to hour rows and sets the scroll offset, so
        // these three stay consistent.
        final int rowHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight) / scale);
        // The days share the width beside the hour column, but get no narrower than the minimum.
        int besideHours = activity.getResources().getDisplayMetrics().widthPixels
                - ((View) activity.findViewById(R.id.hours).getParent()).getLayoutParams().width;
        // Example: 1080 px screen minus a 120 px hour column leaves 960; over 7 days that is 137
        // each. If the scaled minimum is 150, each day gets 150 and the grid runs wider than the
        // screen. Math.max(1, ...) avoids dividing by zero when there are no days.
        int dayWidth = Math.max((int) (activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth) / scale),
                besideHours / Math.max(1, blocks.size()));
        int headerHeight = activity.findViewById(R.id.hour_btns_topSpare).getLayoutParams().height;
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin);

        LinearLayout container = activity.findViewById(R.id.days_container);
        // The container is emptied on every draw, so redraws do not stack old columns.
        container.removeAllViews();

        for (int i = 0; i < blocks.size(); i++) {
            // Each column's day is built fresh from start, so month ends roll over. Its final
            // value is captured by the listeners below.
            final Calendar day = dayAt(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), i);
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);

            TextView header = new TextView(activity);
            // %ta gives the short weekday and %te the day of month without a leading zero, in the
            // default locale, e.g. "Tue 5".
            header.setText(String.format("%ta %te", day, day));
            header.setGravity(Gravity.CENTER);
            header.setSingleLine();
            header.setTextSize(TypedValue.COMPLEX_UNIT_PX, header.getTextSize() / scale);
            if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                header.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textRedColor));
            }
            header.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The day is selected before the menu opens, so menu actions that read
                    // getCurrentCalendar act on this column.
                    selectDay(day);
                    main.showDateMenuPopup(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), v, activity);
                    return true;
                }
            });
            column.addView(header, new LinearLayout.LayoutParams(dayWidth, headerHeight));

            // A tap on a free place selects the hour row under it and opens the free place menu.
            final RelativeLayout slots = new RelativeLayout(activity);
            slots.setBackgroundResource(R.drawable.day_column_bg);
            // A one-element array lets the anonymous listeners share the last touch position.
            final float[] touchY = {0};
            slots.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchY[0] = event.getY();
                    // Returning false lets the event go on, so the click listener still fires and
                    // reads the recorded y.
                    return false;
                }
            });
            slots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout hours = activity.findViewById(R.id.hours);
                    // Example: y 250 with rowHeight 48 gives hour child 5. Taps below the last
                    // hour row get null and do nothing.
                    View hourButton = hours.getChildAt((int) (touchY[0] / rowHeight));
                    if (hourButton == null) return;
                    selectDay(day);
                    main.onHourSelected(hourButton);
                    main.showFreePlacePopup(v);
                }
            });
            column.addView(slots, new LinearLayout.LayoutParams(dayWidth, rowCount * rowHeight));

            // columns is the highest block column plus one, at least 1. Every block that day gets
            // that fraction of the width, even one that overlaps nothing.
            int columns = 1;
            for (ReservationBlock block : blocks.get(i)) columns = Math.max(columns, block.getColumn() + 1);
            for (int j = 0; j < blocks.get(i).size(); j++) {
                ReservationBlock block = blocks.get(i).get(j);
                // Entry j matches block j here only because layoutDay adds them in step.
                ContentValues values = entries.get(i).get(j).getValues();
                final long id = entries.get(i).get(j).getId();
                long groupId = values.getAsLong(activity.getString(R.string.tc_rsv_grp_id));

                AppointmentButton button = new AppointmentButton(activity, id, groupId);
                // "duration" is not a table column; layoutDay put it into these values.
                button.setDuration(values.getAsInteger("duration"));
                Integer icon = groupIcons.get(groupId);
                // Groups without an icon fall back to the inactive selector background.
                button.setBackgroundResource(icon != null ? icon : R.drawable.service_inactive_selector);
                ThemeUtils.setTextViewStyle(activity, button, R.style.appointment_item_ok_style);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() / scale);
                button.setPadding(1, 1, 1, 1);
                button.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                button.setText(block.getLabel());
                button.setContentDescription("apptBtn" + id);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        main.showAppointmentSimpleMenuPopup(v);
                    }
                });
                button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press fills the footer with this appointment's details rather
                        // than opening a menu.
                        AppointmentDb.fillFooterInfo(id, activity, db, false);
                        return true;
                    }
                });

                // Example: dayWidth 140, 2 columns, margin 4 gives width 66 with left edges at 0
                // and 70. A span of 3 rows at 48 px gives height 140, and top is row*48.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        dayWidth / columns - margin, block.getSpan() * rowHeight - margin);
                lp.leftMargin = block.getColumn() * dayWidth / columns;
                lp.topMargin = block.getRow() * rowHeight;
                slots.addView(button, lp);
            }
            container.addView(column);
        }

        // A time picked from a search result, as DateTimeUtils.formatClock writes it ("14:30", or
        // "2:30 p" and "9:30  " on a 12-hour clock, where 12 stays 12), scrolls the grid to its row once.
        if (main.pendingTime != null && main.pendingTime.contains(":")) {
            // Example: "2:30 p" splits into "2" and "30 p". The hour becomes 14 and the minutes
            // come from the first two characters, "30". With first hour 8 and 15-minute slots, the
            // row is (6*60+30)/15 = 26.
            String[] hm = main.pendingTime.split(":");
            int hour = Integer.parseInt(hm[0].trim());
            if (hm[1].endsWith(" p") && hour != 12) hour += 12;
            int row = ((hour - HourRowBuilder.getFirstHour()) * 60 + Integer.parseInt(hm[1].substring(0, 2)))
                    / slotSize(activity);
            // An empty string fails the contains(":") test, so later redraws do not scroll again.
            main.pendingTime = "";
            final ScrollView scrollView = activity.findViewById(R.id.main_sv);
            // A time before the first hour gives a negative row, which is clamped to the top.
            final int y = Math.max(0, row) * rowHeight;
            // The scroll is posted to run after this rebuild of the grid has finished.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, y);
                }
            });
        }
    }

    /**
     * The slot length in minutes comes from config. Unlike getViewDays there is no fallback, so a
     * missing or non-numeric value throws.
     */
    private static int slotSize(Context context) {
        return Integer.parseInt(AppConfig.getConfigValue(context,
                context.getString(R.string.app_cfg_param_time_slot_size)).trim());
    }

    /**
     * The report's blocks of one day, rows counted from the axis HtmlReportBuilder draws (the
     * configured first hour, widened over the week from this day) plus rowOffset; rows past
     * timeBlocksLines are left out. Null when the day has none.
     */
    public static ArrayList<ReservationBlock> getReservationBlocks(Activity activity, DatabaseHelper db, AppConfig settings,
                                                                   int timeBlocksLines, int year, int month, int day,
                                                                   int rowOffset) {
        // Only the part before the colon is used, e.g. "08:00" gives 8.
        int firstHour = Integer.parseInt(AppConfig.getConfigValue(activity,
                activity.getString(R.string.app_cfg_param_show_from_hour)).split(":")[0].trim());
        // range[0] is the earliest hour over 7 days from this day, or -1 when there is none. It
        // can only lower firstHour: configured 8 with a 6:00 appointment counts rows from 6:00.
        int[] range = AppointmentCache.queryHourRangeOverDays(activity, db, year, month, day, 7);
        if (range[0] != -1 && range[0] < firstHour) firstHour = range[0];

        ArrayList<ReservationBlock> blocks = new ArrayList<>();
        // The report needs only blocks, so the entries go into a throwaway list.
        for (ReservationBlock block : layoutDay(activity, db, firstHour, year, month, day, new ArrayList<ContactEntry>())) {
            // Example: rowOffset 2 and timeBlocksLines 42 keep row 39 as 41 but drop row 40. The
            // other fields are copied unchanged.
            if (block.getRow() + rowOffset < timeBlocksLines) {
                blocks.add(new ReservationBlock(block.getRow() + rowOffset, block.getColumn(), block.getSpan(),
                        block.getColorIndex(), block.getLabel()));
            }
        }
        // An empty day gives null, not an empty list.
        return blocks.isEmpty() ? null : blocks;
    }

    /**
     * Lays out one day's confirmed appointments in start order: row and span in time slots from
     * firstHour, and the first side-by-side column free at their start. entries receives each
     * appointment's row (with its length in minutes as "duration") in the same order.
     */
    private static ArrayList<ReservationBlock> layoutDay(Activity activity, DatabaseHelper db, int firstHour,
                                                         int year, int month, int day, ArrayList<ContactEntry> entries) {
        int slot = slotSize(activity);
        int labelMode = Integer.parseInt(AppConfig.getConfigValue(activity,
                activity.getString(R.string.app_cfg_param_use_as_label)).trim());
        HashMap<Long, Integer> colorIndexes = ServantIds.getServantConstIdMap(activity, db);
        HashMap<Long, String> groupNames = ServantIds.getServantNameMap(activity, db);

        String hour = activity.getString(R.string.tc_rsv_hour);
        String minute = activity.getString(R.string.tc_rsv_minute);

        ArrayList<ReservationBlock> blocks = new ArrayList<>();
        ArrayList<Integer> columnEnds = new ArrayList<>();
        for (ContactEntry entry : AppointmentDb.getAppointmentsForDate(activity, db, year, month, day)) {
            ContentValues values = entry.getValues();
            // start is minutes since midnight.
            int start = values.getAsInteger(hour) * 60 + values.getAsInteger(minute);
            int duration = DateTimeUtils.minutesBetween(values.getAsInteger(hour), values.getAsInteger(minute),
                    values.getAsInteger(activity.getString(R.string.tc_rsv_end_hour)),
                    values.getAsInteger(activity.getString(R.string.tc_rsv_end_minute)));
            // The length is stored in the entry's own values, which drawDays later reads for
            // setDuration.
            values.put("duration", duration);
            // Example: first hour 8, 15-minute slots, start 9:40 (580 min) gives row (580-480)/15
            // = 6. A 50-minute length gives span (100+50+14)/15 - 6 = 4, covering 9:30 to 10:30. A
            // zero length still spans 1.
            int row = (start - firstHour * 60) / slot;
            int span = Math.max(1, (start - firstHour * 60 + duration + slot - 1) / slot - row);

            // columnEnds holds the row just after the last block placed in each column. The first
            // column ending at or before this row is reused, otherwise a new one is added.
            // Example: A rows 0-3 takes column 0; B at row 2 goes to column 1; C at row 4 reuses
            // column 0.
            int column = 0;
            while (column < columnEnds.size() && columnEnds.get(column) > row) column++;
            if (column == columnEnds.size()) columnEnds.add(0);
            columnEnds.set(column, row + span);

            long groupId = values.getAsLong(activity.getString(R.string.tc_rsv_grp_id));
            Integer colorIndex = colorIndexes.get(groupId);
            // Groups without a color index get 0.
            blocks.add(new ReservationBlock(row, column, span, colorIndex != null ? colorIndex : 0,
                    labelOf(activity, db, values, labelMode, groupNames.get(groupId))));
            entries.add(entry);
        }
        return blocks;
    }

    /** Title, then customer names, then group name, as far as the label option goes. */
    private static String labelOf(Activity activity, DatabaseHelper db, ContentValues values, int labelMode, String groupName) {
        String label = "";
        // The title is tried only in title mode.
        if (labelMode == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            label = values.getAsString(activity.getString(R.string.tc_rsv_title));
        }
        // Customer names are the fallback in both title and name modes. Multiline names are joined
        // with ", ".
        if ((label == null || label.isEmpty()) && (labelMode == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)
                || labelMode == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME))) {
            label = ContactHelper.getDisplayNames(activity, db,
                    values.getAsString(activity.getString(R.string.tc_rsv_persons_list))).replace("\n", ", ");
        }
        // Any other mode, or an empty result above, falls to the group name. If that is also null,
        // the label is "".
        if (label == null || label.isEmpty()) label = groupName;
        return label == null ? "" : label;
    }
}
