/*
 * Renders one day's appointments for a home-screen collection widget as a single bitmap row. After
 * onCreate or onDataSetChanged the collection holds exactly one item, so getViewAt draws the whole
 * schedule at once. It reads the selected date from MyAppWidgetProvider and loads servant maps and
 * that day's appointments through a DatabaseHelper. From these it derives the visible time range,
 * then draws time labels, a frame, and colored blocks with reminder icons and shortened labels
 * onto a canvas. resolveLabel and buildPersonNames choose each block's text from configuration,
 * and setGroupColors picks its gradient from the servant's constant id.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.wdg.MyAppWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.AppConfig;
import app.backup.ServantIds;

public class AppointmentListFactory implements RemoteViewsService.RemoteViewsFactory {
    String tdpMarker = "tdp";
    String lmMarker = "lm";
    /**
     * Widget id read from the creating intent, or INVALID_APPWIDGET_ID when the extra is absent.
     */
    private int appWidgetId;
    /**
     * Backs getCount. clearSlots leaves exactly one element here, so the host asks for a single
     * row that carries the whole rendered day.
     */
    private List<Integer> slotIds = new ArrayList<>();
    private Context context = null;

    /**
     * Keeps the service context for resource, configuration and database access in every later
     * call.
     */
    public AppointmentListFactory(Context ctx, Intent intent) {
        context = ctx;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    /**
     * Replaces the slot list with the single value 0, so getCount returns 1 and getViewAt is only
     * asked for position 0.
     */
    private void clearSlots(Context cntx) {
        List<Integer> lint = new ArrayList<>();
        lint.clear();
        slotIds.clear();
        lint.add(0, 0);
        slotIds.addAll(lint);
    }

    /**
     * Fallback row: the normal row layout with no bitmap assigned, returned by getViewAt when
     * there is nothing to draw (no servant map, too small a height, or a failed bitmap).
     */
    private RemoteViews createEmptyRow() {
        return new RemoteViews(context.getPackageName(), R.layout.app_widget_row);
    }

    /**
     * Parses the id list with AppointmentDb.parsePersonIds and loads each person's name values.
     * Entries are joined with ", ", each written as surname then name, with a space only when both
     * are non-empty. Example: surname "Doe" with name "Ann", then a person with only name "Sam",
     * gives "Doe Ann, Sam". Ids whose values load as null are skipped, and an empty id list
     * returns "".
     */
    private static String buildPersonNames(Context ctx, DatabaseHelper dbHelper, String listOfPersonsIds) {
        ArrayList<Long> pIDs;
        pIDs = AppointmentDb.parsePersonIds(listOfPersonsIds);
        String sNameSurnames = "";
        if (pIDs.size() > 0) {
            ContentValues cValues;
            for (Long pe : pIDs) {
                cValues = ContactHelper.loadNameValues(pe, ctx, dbHelper);
                if (cValues == null) continue;
                // The separator depends only on whether earlier entries produced text; this
                // entry's fields are checked afterwards.
                if (sNameSurnames.length() > 0) sNameSurnames = sNameSurnames + ", ";

                if (cValues.getAsString(ctx.getString(R.string.tc_user_surname)).length() > 0) {
                    sNameSurnames = sNameSurnames + cValues.getAsString(ctx.getString(R.string.tc_user_surname));
                    if (cValues.getAsString(ctx.getString(R.string.tc_user_name)).length() > 0) {
                        sNameSurnames = sNameSurnames + " ";
                    }
                }
                if (cValues.getAsString(ctx.getString(R.string.tc_user_name)).length() > 0) {
                    sNameSurnames = sNameSurnames + cValues.getAsString(ctx.getString(R.string.tc_user_name));
                }
            }
        }
        return sNameSurnames;
    }

    /**
     * Starts from the servant name. The use-as-label config value, parsed as an int, selects title
     * mode or name mode, and any other value keeps the servant name. In title mode an empty title
     * falls back to the person names. An empty result in either mode leaves the servant name in
     * place. A non-numeric config value makes parseInt throw out of this method.
     */
    private String resolveLabel(Context cntx_local, DatabaseHelper dbHelper_local, long entryId, String sTitle, String sPersons, String sServantName) {
        String sLabel = sServantName;
        int label = Integer.parseInt(AppConfig.getConfigValue(cntx_local, cntx_local.getString(R.string.app_cfg_param_use_as_label)));
        if (label == cntx_local.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
            if (sTitle.length() == 0) sTitle = buildPersonNames(cntx_local, dbHelper_local, sPersons);
            if (sTitle.length() != 0) {
                sLabel = sTitle;
            }
        } else if (label == cntx_local.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
            String sNameSurnames = buildPersonNames(cntx_local, dbHelper_local, sPersons);
            if (sNameSurnames.length() != 0) {
                sLabel = sNameSurnames;
            }
        }
        // The servant name comes from a HashMap lookup and is null for an unmapped group, so null
        // becomes "" before the caller measures the text.
        if (sLabel == null) sLabel = "";
        return sLabel;
    }

    /**
     * Fills the three gradient stops for one block: index 0 gets the group's h color, indices 1
     * and 2 its l color, matched against the fifteen SERVANTn_CONST_ID integers. An id matching
     * none leaves the array unchanged. The block then reuses the previous entry's colors, or all
     * zeros (transparent) for the first block. With positions {0, 0.38, 1}, the block fades from
     * the first color at its top to the second at 38% of its height and stays there.
     */
    private void setGroupColors(int[] colors, int servantConstId) {
        if (servantConstId == context.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group1_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group1_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group1_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group2_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group2_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group2_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group3_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group3_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group3_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group4_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group4_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group4_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group5_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group5_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group5_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group6_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group6_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group6_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group7_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group7_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group7_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group8_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group8_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group8_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group9_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group9_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group9_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group10_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group10_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group10_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group11_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group11_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group11_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group12_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group12_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group12_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group13_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group13_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group13_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group14_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group14_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group14_lColor);
        } else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
            colors[0] = context.getResources().getColor(R.color.cu_group15_hColor);
            colors[1] = context.getResources().getColor(R.color.cu_group15_lColor);
            colors[2] = context.getResources().getColor(R.color.cu_group15_lColor);
        }
    }

    /**
     * Only resets the single-slot list; all drawing data is read fresh inside each getViewAt call.
     */
    private void refresh() {
        clearSlots(context);
    }

    @Override
    public int getCount() {
        return slotIds.size();
    }

    /**
     * The position is returned as the id; hasStableIds reports false.
     */
    @Override
    public long getItemId(int arg0) {
        return arg0;
    }


    /**
     * Returning null lets the host show its default loading view while getViewAt runs.
     */
    @Override
    public RemoteViews getLoadingView() {
        return null;
    }


    /**
     * pos only goes into the click fill-in intent; the drawing is the same for any position. Every
     * return path closes the DatabaseHelper opened below.
     */
    @Override
    public RemoteViews getViewAt(int pos) {
        Typeface boldSans = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        Typeface sans = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        int widgetWidth = MyAppWidgetProvider.getWidgetWidth(context);
        int widgetHeight = MyAppWidgetProvider.getWidgetHeight(context);
        // h is the pixel height of one time-slot row; every vertical position below is a multiple
        // or fraction of it.
        int h = context.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        int buttonMargin = context.getResources().getDimensionPixelSize(R.dimen.appointment_btn_margin);
        // Slot length in minutes, taken from configuration; 30 when the value is missing or does
        // not parse.
        int timeSlotSize = 30;
        try {
            timeSlotSize = Integer.parseInt(AppConfig.getConfigValue(context, context.getString(R.string.app_cfg_param_time_slot_size)));
        } catch (Exception e) {
            timeSlotSize = 30;
        }

        new LinearLayout(context);
        // Now is captured before the calendar moves to the selected date; it feeds the today test
        // and the current-slot highlight.
        Calendar calendarCurrent = Calendar.getInstance();
        int y1 = calendarCurrent.get(Calendar.YEAR);
        int d1 = calendarCurrent.get(Calendar.DAY_OF_YEAR);
        int h1 = calendarCurrent.get(Calendar.HOUR_OF_DAY);
        int m1 = calendarCurrent.get(Calendar.MINUTE);

        calendarCurrent.setTimeInMillis(MyAppWidgetProvider.getSelectedDate());
        boolean today;
        if ((calendarCurrent.get(Calendar.YEAR) == y1) && (calendarCurrent.get(Calendar.DAY_OF_YEAR) == d1)) {
            today = true;
        } else {
            today = false;
        }
        // day is the selected date at 09:00:00. The calendar is reset to it before each
        // hour/minute set, so those sets stay on the selected date.
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MINUTE, 0);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, 9);
        long day = calendarCurrent.getTimeInMillis();

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        HashMap<Long, String> servantsNames = null;
        HashMap<Long, Integer> servantsConstIds = null;
        try {
            servantsConstIds = ServantIds.getServantConstIdMap(context, dbHelper);
            servantsNames = ServantIds.getServantNameMap(context, dbHelper);
        } catch (Exception e) {
        }

        // Without a servant mapping no block can be colored, so an empty row is returned after
        // closing the helper.
        if ((servantsConstIds == null) || (servantsConstIds.size() == 0)) {
            dbHelper.close();
            return createEmptyRow();
        }

        ArrayList<ContactEntry> contacts = AppointmentDb.getAppointmentsForDate(context, dbHelper, calendarCurrent.get(Calendar.YEAR), calendarCurrent.get(Calendar.MONTH), calendarCurrent.get(Calendar.DAY_OF_MONTH));
        // The sentinels 1440 and 0 are narrowed by the loop to the earliest start and latest end,
        // in minutes since midnight. Example: an entry at 09:30 lasting 45 minutes and one at
        // 11:00 lasting 45 give 570 and 705.
        int minStartMinute = 24 * 60;
        int maxEndMinute = 0;
        boolean iconBellVisible = false;
        boolean iconSmsVisible = false;

        int minFullStartMin = 0;
        int maxFullEndMin = 0;
        for (ContactEntry appEntry : contacts) {
            // A mode above -1 marks a reminder; one such entry is enough for the bell (or SMS)
            // bitmap to be decoded once below.
            if (appEntry.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1)
                iconBellVisible = true;
            if (appEntry.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1)
                iconSmsVisible = true;
            minFullStartMin = appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)) * 60 + appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute));
            if (minFullStartMin < minStartMinute) minStartMinute = minFullStartMin;
            maxFullEndMin = minFullStartMin + DateTimeUtils.minutesBetween(appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)), appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute)), appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_hour)), appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_minute)));
            // Clamping to 1440 makes an appointment that runs past midnight end the range at
            // 24:00.
            if (maxFullEndMin > 24 * 60) maxFullEndMin = 24 * 60; // 00:00
            if (maxFullEndMin > maxEndMinute) maxEndMinute = maxFullEndMin;
        }

        // With no appointments these come out as 24:00 and 0:00, and the block below replaces
        // them.
        int startHour = minStartMinute / 60;
        int startMinute = minStartMinute % 60;
        int endHour = maxEndMinute / 60;
        int endMinute = maxEndMinute % 60;
        int visibleSlots = 6;

        if (contacts.size() == 0) {
            // no appointments: show a fixed number of slots from the configured start hour
            try {
                // Only the hour part of an "HH:mm" value is used, and the range spans six slots.
                // Example: "08:00" with 30-minute slots gives 180 minutes, so 08:00–11:00; with
                // 45-minute slots, 270 minutes gives 08:00–12:30. A parse failure falls back to 10
                // to 18.
                startHour = Integer.parseInt(AppConfig.getConfigValue(context, context.getString(R.string.app_cfg_param_show_from_hour)).split(":")[0].trim());
                int slotsMinutes = timeSlotSize * visibleSlots;
                startMinute = 0;
                endHour = slotsMinutes / 60 + startHour;
                endMinute = slotsMinutes % 60;
                startMinute = 0;
            } catch (Exception e) {
                endHour = 1 * 18;
                startHour = 1 * 10;
            }

        }

        calendarCurrent.set(Calendar.MINUTE, startMinute);
        calendarCurrent.set(Calendar.HOUR_OF_DAY, startHour);
        long 	dtLimBeg = calendarCurrent.getTimeInMillis();
        calendarCurrent.setTimeInMillis(day);
        calendarCurrent.set(Calendar.MINUTE, endMinute);
        // On the default lenient calendar, hour 24 rolls to 00:00 of the next day, so an end of
        // 24:00 still lands after dtLimBeg.
        calendarCurrent.set(Calendar.HOUR_OF_DAY, endHour);

        long 	dtLimEnd = calendarCurrent.getTimeInMillis();
        calendarCurrent.setTimeInMillis(day);
        // iCount is the range length in minutes. The height gives one h per full slot plus half a
        // row. Example: 570 to 705 is 135 minutes; 135/30 = 4 with 30-minute slots, so the height
        // is 4h + h/2.
        int iCount = (int) ((dtLimEnd - dtLimBeg) / (60 * 1000L));
        int viewHeight = (iCount / timeSlotSize) * h + h / 2;
        // With no appointments and a widget taller than two rows, the bitmap fills the widget
        // height less one and a half rows.
        if ((contacts.size() == 0) && (widgetHeight > h * 2)) {
            viewHeight = widgetHeight - (int) (h * 1.5);
        }

        // A height under one row, or a zero row height, leaves nothing useful to draw.
        if ((viewHeight < h) || (viewHeight == 0) || (h == 0)) {
            dbHelper.close();
            return createEmptyRow();
        }
        boolean currentSlotMarked = false;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes the icons at their resource pixel size; they are stretched to
        // rDest when drawn anyway.
        options.inScaled = false;
        RectF rDest = new RectF();
        Bitmap bitmapBell = null;
        Bitmap bitmapSms = null;

        if (iconBellVisible)
            bitmapBell = BitmapFactory.decodeResource(context.getResources(), R.drawable.bell, options);
        if (iconSmsVisible)
            bitmapSms = BitmapFactory.decodeResource(context.getResources(), R.drawable.auto_sms_gray, options);

        Paint paint = null;

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.RIGHT);
        int offsetText = (int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.0);
        paint.setTextSize(offsetText);
        paint.setAntiAlias(true);
        calendarCurrent.setTimeInMillis(dtLimBeg);
        // When the day is today, labels are measured in bold at 1.1 size, so the column is wide
        // enough for the highlighted label drawn larger below.
        if (today) {
            paint.setTypeface(boldSans);
            offsetText = (int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.1);
            paint.setTextSize(offsetText);
        }
        // widest time label decides where the appointment column starts
        int iminHStart = 0;
        // Visits each slot start from dtLimBeg up to and including dtLimEnd and keeps the widest
        // formatted time.
        for (; calendarCurrent.getTimeInMillis() <= dtLimEnd; ) {
            if (iminHStart < paint.measureText(DateTimeUtils.formatTime(context, calendarCurrent))) {
                iminHStart = (int) (paint.measureText(DateTimeUtils.formatTime(context, calendarCurrent)));
            }
            calendarCurrent.add(Calendar.MINUTE, timeSlotSize);
        }
        if (today) {
            paint.setTypeface(sans);
            offsetText = (int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.0);
            paint.setTextSize(offsetText);
        }
        // The padded maximum becomes the right edge of the time column; labels are right-aligned
        // at this x.
        iminHStart += context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
        calendarCurrent.setTimeInMillis(day);
        calendarCurrent.setTimeInMillis(dtLimBeg);
        Bitmap bitmap = null;
        Canvas c = null;
        try {
            // createBitmap throws IllegalArgumentException for a non-positive width or height;
            // that is caught here and turned into the empty row.
            bitmap = Bitmap.createBitmap(widgetWidth, viewHeight, Bitmap.Config.ARGB_8888);
            c = new Canvas(bitmap);
        } catch (Exception e) {
            dbHelper.close();
            return createEmptyRow();
        }

        int dateZero = calendarCurrent.get(Calendar.DAY_OF_MONTH);
        int i = 0;
        // Stops once the hour passes endHour or the calendar crosses into the next day; for a
        // 24:00 end only the day change can stop it. The hour-only test also visits the remaining
        // slots inside endHour, and rows beyond viewHeight are clipped by the canvas. The 350-pass
        // cap bounds the loop.
        while ((calendarCurrent.get(Calendar.HOUR_OF_DAY) <= endHour) && (calendarCurrent.get(Calendar.DAY_OF_MONTH) == dateZero)) {
            i++;
            if (i > 350) break;
            // Minutes since midnight of this slot, compared with now (h1*60 + m1) for the today
            // highlight.
            int currTimeSlot = calendarCurrent.get(Calendar.HOUR_OF_DAY) * 60 + calendarCurrent.get(Calendar.MINUTE);

            if (contacts.size() == 0) {
                paint.setColor(0xFFCCCCCC);
                paint.setTypeface(sans);
            } else if (today && !currentSlotMarked) {
                // highlight the first slot not yet passed today
                if (currTimeSlot >= h1 * 60 + m1) {
                    paint.setColor(0xFFAAE7FF);
                    paint.setTypeface(boldSans);
                    offsetText = (int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.1);
                    paint.setTextSize(offsetText);
                    currentSlotMarked = true;
                } else {
                    paint.setColor(Color.WHITE);
                    paint.setTypeface(sans);
                    offsetText = (int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.0);
                    paint.setTextSize(offsetText);
                }
            } else {
                paint.setColor(Color.WHITE);
                paint.setTypeface(sans);
                offsetText = (int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 1.0);
                paint.setTextSize(offsetText);
            }
            String s;
            // Without appointments, rows from the fourth on show "..." instead of a time.
            if ((contacts.size() == 0) && (i >= 4)) {
                s = "...";
            } else {
                s = DateTimeUtils.formatTime(context, calendarCurrent);
            }
            // Row i's baseline sits at h*i, so the first label (i = 1) ends one row down; the x is
            // the right edge because the paint aligns right.
            c.drawText(s, iminHStart, h * i, paint);
            calendarCurrent.add(Calendar.MINUTE, timeSlotSize);
        }

        Paint paintStroke = new Paint();
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setStrokeCap(Paint.Cap.ROUND);
        paintStroke.setStrokeWidth(1.0f);
        paintStroke.setColor(Color.WHITE);
        paintStroke.setStrokeJoin(Paint.Join.ROUND);
        paintStroke.setStrokeCap(Paint.Cap.ROUND);
        paintStroke.setAntiAlias(true);

        // Frame outline runs from the time column plus padding to 2 px short of the right edge,
        // and from about y 1.9 to just above the bitmap bottom.
        int yMin = 2;
        int dayStartPadding = context.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
        Path path = new Path();
        float xOffset = (float) (iminHStart + dayStartPadding);
        float yOffset = viewHeight - 0.4f;
        float xMax = widgetWidth - 2.0f;
        float yMax = yMin - 0.1f;

        path.moveTo(xOffset, yOffset);
        path.lineTo(xOffset, yMin - 0.1f);
        path.lineTo(xMax, yMax);
        path.lineTo(xMax, yOffset);
        path.lineTo(xOffset, yOffset);
        path.close();

        c.drawPath(path, paintStroke);

        // Fresh paint at 0.9 text size for the block labels; it is right-aligned, so each drawText
        // x is the text's right end. It is also passed to the icon drawBitmap calls.
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.RIGHT);
        offsetText = (int) (context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize) * 0.9);
        paint.setTextSize(offsetText);
        paint.setAntiAlias(true);

        String sLabel;
        float xOffset1 = 0.0f;
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] colors = new int[3];
        float[] positions = new float[]{0.0f, 0.38f, 1.0f};

        int labelMaxWidth = 0;
        // Blocks start at timeWidth and end at widgetWidth - 10, so availableWidth is the block
        // width.
        int timeWidth = iminHStart + dayStartPadding * 3;

        mPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.app_default_textSize));

        int availableWidth = widgetWidth - 10 - timeWidth;
        // Icon sizes follow the row height: both 0.41h tall, the bell 0.48h wide, the SMS icon
        // square.
        int tickWidth = (int) (h * 0.41);
        int bellWidth = (int) (h * 0.48);


        for (ContactEntry appEntry : contacts) {
            setGroupColors(colors, servantsConstIds.get(appEntry.getValues().getAsLong(context.getString(R.string.tc_rsv_grp_id))));
            // Row index is the minutes from range start divided by slot length, floored. Example:
            // range start 09:30, appointment 11:00, 30-minute slots: (2*60 + 0 - 30)/30 = 3, so
            // slotTop = 3h + h/3.
            i = ((((appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)) - startHour) * 60
                        + appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute)) - startMinute)) / timeSlotSize);
            minFullStartMin = appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)) * 60 + appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute));
            int lenMin;
            lenMin = DateTimeUtils.minutesBetween(appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_hour)), appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_minute)), appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_hour)), appEntry.getValues().getAsInteger(context.getString(R.string.tc_rsv_end_minute)));
            int blockEndMin = minFullStartMin + lenMin;
            // Trims a block that runs past midnight. Example: start 23:00 (1380) with lenMin 120
            // gives 1500, so blockEndMin becomes 60 and lenMin 60, ending the block at 24:00.
            if (blockEndMin > 24 * 60) { //00:00
                blockEndMin -= 24 * 60;
                lenMin -= blockEndMin;
                if (lenMin < 0) lenMin = 0;
            }
            xOffset1 = timeWidth;
            int slotTop = h * i + h / 3;
            // Height is proportional to length; 45 minutes at 30-minute slots is 1.5h. The
            // buttonMargin is subtracted to leave a gap before the next block.
            int blockBottom = h * lenMin / timeSlotSize + slotTop - buttonMargin;
            float blockTop = slotTop;
            // A vertical gradient from the block top to the block bottom.
            mPaint.setShader(new LinearGradient(xOffset1, blockTop, xOffset1, blockBottom, colors, positions, Shader.TileMode.CLAMP));

            // yOffset is reused here as the block's right x edge.
            yOffset = widgetWidth - 10;


            Path path1 = new Path();
            path1.moveTo(xOffset1, blockBottom);
            path1.lineTo(xOffset1, blockTop);
            path1.lineTo(yOffset, blockTop);
            path1.lineTo(yOffset, blockBottom);
            path1.lineTo(xOffset1, blockBottom);
            path1.close();
            c.drawPath(path1, mPaint);
            // The bell goes in the block's top-left corner, inset by buttonMargin, and only when
            // this entry has a reminder and the bitmap was decoded.
            if ((appEntry.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1) && (bitmapBell != null)) {
                int	xPosBell = (int) xOffset1 + buttonMargin;
                float xPosBellF = xPosBell;
                int	yPosBell = (int) blockTop + buttonMargin;
                float yPosBellF = yPosBell;
                int	xPosBell1 = xPosBell + bellWidth;
                float xPosBell1F = xPosBell1;
                int	yPosBell1 = yPosBell + tickWidth;
                float yPosBell1F = yPosBell1;
                boolean destSet = true;
                try {
                    rDest.set(xPosBellF, yPosBellF, xPosBell1F, yPosBell1F);
                } catch (Exception e) {
                    destSet = false;
                }
                if (destSet) {
                    try {
                        c.drawBitmap(bitmapBell, null, rDest, paint);
                    } catch (Exception e) {
                    }
                }
            }
            if ((appEntry.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1) && (bitmapSms != null)) {
                // The SMS icon sits below the bell slot, one more margin to the right and
                // tickWidth + 3 margins further down.
                int	xPosSms = (int) xOffset1 + 2 * buttonMargin;
                float xPosSmsF = xPosSms;
                int	yPosSms = (int) blockTop + tickWidth + 3 * buttonMargin;
                float yPosSmsF = yPosSms;
                int	xPosSms1 = xPosSms + tickWidth;
                float xPosSms1F = xPosSms1;
                int	yPosSms1 = yPosSms + tickWidth;
                float yPosSms1F = yPosSms1;
                boolean destSet = true;
                try {
                    rDest.set(xPosSmsF, yPosSmsF, xPosSms1F, yPosSms1F);
                } catch (Exception e) {
                    destSet = false;
                }
                if (destSet) {
                    try {
                        c.drawBitmap(bitmapSms, null, rDest, paint);
                    } catch (Exception e) {
                    }
                }
            }
            // Label room is the block width less one row height, and less tickWidth more when an
            // icon is present; negative results become 0.
            labelMaxWidth = h;
            labelMaxWidth = availableWidth - labelMaxWidth;
            if ((appEntry.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1)
                    || (appEntry.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1)) {
                labelMaxWidth = availableWidth - tickWidth - h;
            }
            if (labelMaxWidth < 0) labelMaxWidth = 0;

            // The servant name for the entry's group id is the fallback label passed to
            // resolveLabel.
            sLabel = resolveLabel(context, dbHelper, appEntry.getId(), appEntry.getValues().getAsString(context.getString(R.string.tc_rsv_title)), appEntry.getValues().getAsString(context.getString(R.string.tc_rsv_persons_list)), servantsNames.get(appEntry.getValues().getAsLong(context.getString(R.string.tc_rsv_grp_id))));
            int intTextWidth = (int) paint.measureText(sLabel);
            // The default x is the block's horizontal middle. yPosText is the block's vertical
            // middle, from slotTop to blockBottom.
            int	xPosText = (int) xOffset1 + availableWidth / 2;
            float yPosText = slotTop + (blockBottom - slotTop) / 2;

            boolean bNeedEllipse = false;

            // shorten the label until it fits the free width
            int cntrLimit = 0;
            // Drops two characters per pass until the text fits. Text under three characters
            // becomes empty, which always fits, and the 1000 counter bounds the loop. "..." is
            // appended after measuring, so the final text can be slightly wider than labelMaxWidth.
            while (intTextWidth > labelMaxWidth) {
                cntrLimit++;
                if (cntrLimit > 1000) break;
                if (sLabel.length() < 3) {
                    sLabel = "";
                } else {
                    sLabel = sLabel.substring(0, sLabel.length() - 2);
                }
                intTextWidth = (int) paint.measureText(sLabel);
                bNeedEllipse = true;
            }
            if (bNeedEllipse == true) sLabel = sLabel + "...";
            // With icons, the text is centered between xOffset1 + 2*tickWidth and the block's
            // right edge. Because the paint aligns right, x is that midpoint plus half the
            // measured width. Half the text size is added to the middle to place the baseline so
            // the text sits roughly centered. The width was measured before "..." was appended.
            if ((appEntry.getValues().getAsInteger(context.getString(R.string.tc_reminder_mode)) > -1)
                    || (appEntry.getValues().getAsInteger(context.getString(R.string.tc_sms_reminder_mode)) > -1)) {
                xPosText = (int) xOffset1 + tickWidth * 2;
                xPosText += ((int) yOffset - xPosText) / 2 + intTextWidth / 2;
                yPosText += paint.getTextSize() / 2.0f;
                c.drawText(sLabel, xPosText, yPosText, paint);
            } else {
                // Without icons, the text is centered on the block's middle, shifted right by
                // dayStartPadding.
                xPosText += intTextWidth / 2 + dayStartPadding;
                yPosText += paint.getTextSize() / 2.0f;
                c.drawText(sLabel, xPosText, yPosText, paint);
            }
        }
        dbHelper.close();
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.app_widget_row);
        rv.setViewVisibility(R.id.widget_row_image, View.GONE);
        rv.setImageViewBitmap(R.id.widget_row_image, bitmap);
        rv.setViewVisibility(R.id.widget_row_image, View.VISIBLE);
        // The fill-in intent carries pos under key "132" and is merged by the host into the
        // collection's pending intent template when the image is tapped.
        Bundle extras = new Bundle();
        extras.putInt("132", pos);
        Intent fillInIntent1 = new Intent();
        fillInIntent1.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.widget_row_image, fillInIntent1);
        return rv;
    }

    /**
     * One view type, because every row, including the empty fallback, uses app_widget_row.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }


    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public void onCreate() {
        // Sets up the one-item list before the host first calls getCount.
        refresh();
    }


    @Override
    public void onDataSetChanged() {
        // Resets to one item; getViewAt then redraws with current data.
        refresh();
    }

    @Override
    public void onDestroy() {
        // Empties the list, so getCount returns 0 after destruction.
        slotIds.clear();
    }
}
