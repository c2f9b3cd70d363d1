/*
 * Turns reminder codes into alarm times, button labels and theme icons, and runs the popup where a
 * code is picked. Codes 1 to 6 are fixed offsets before the appointment, 7 to 10 are a fixed hour
 * on the day before, and -1 is no reminder. showReminderPopup labels each layout button through
 * getReminderCode and getReminderText. A click dismisses the popup and passes the code and label
 * to the caller's Handler.Callback through sendReminderMessage.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import dialog.PopupDialog;

public class ReminderHelper {


    /**
     * Returns the alarm time in milliseconds for the appointment time tmInMillis, or -1 for code
     * -1. For a 10:20 appointment, code 3 gives 9:50 the same day and code 8 gives 11:00 the day
     * before. Any other unknown code returns tmInMillis with seconds cleared; milliseconds are
     * never cleared.
     */
    public static long getAlarmTime(int remindType, long tmInMillis) {

        Calendar alarmCal = Calendar.getInstance();
        alarmCal.setTimeInMillis(tmInMillis);
        alarmCal.set(Calendar.SECOND,0);

        switch (remindType) {
            case 1: // 5m
                alarmCal.add(Calendar.MINUTE,-5);
                break;

            case 2: // 15m
                alarmCal.add(Calendar.MINUTE,-15);
                break;
            case 3: // 30m
                alarmCal.add(Calendar.MINUTE,-30);
                break;
            case 4: // 1h
                alarmCal.add(Calendar.MINUTE,-60);
                break;
            case 5: // 2h
                alarmCal.add(Calendar.MINUTE,-120);
                break;
            case 6: // 4h
                alarmCal.add(Calendar.MINUTE,-240);
                break;
            // The day-before codes also zero the minute, so the alarm falls on the hour whatever
            // the appointment's minute.
            case 7: // 1d8
                alarmCal.add(Calendar.DAY_OF_MONTH,-1);
                alarmCal.set(Calendar.HOUR_OF_DAY,8);
                alarmCal.set(Calendar.MINUTE, 0);
                break;
            case 8: // 1d11
                alarmCal.add(Calendar.DAY_OF_MONTH,-1);
                alarmCal.set(Calendar.HOUR_OF_DAY,11);
                alarmCal.set(Calendar.MINUTE, 0);
                break;
            case 9: // 1d16
                alarmCal.add(Calendar.DAY_OF_MONTH,-1);
                alarmCal.set(Calendar.HOUR_OF_DAY,16);
                alarmCal.set(Calendar.MINUTE, 0);
                break;
            case 10: // 1d19
                alarmCal.add(Calendar.DAY_OF_MONTH,-1);
                alarmCal.set(Calendar.HOUR_OF_DAY,19);
                alarmCal.set(Calendar.MINUTE, 0);
                break;

        }
        if (remindType == -1) return -1;

        return alarmCal.getTimeInMillis();
    }

    /**
     * Returns the label for a code: the No text for -1, a count with a unit for 1 to 6, the clock
     * time plus the day-before text for 7 to 10, and an empty string otherwise.
     */
    public static String getReminderText(Context context, int reminderType) {

        Calendar alarmCal = Calendar.getInstance();
        alarmCal.set(Calendar.SECOND,0);

        switch (reminderType) {

            case -1:
                return context.getString(R.string.text_No);

            case 1: // 5m
                return "5 " + context.getString(R.string.text_unit_minutes);

            case 2: // 15m
                return "15 " + context.getString(R.string.text_unit_minutes);
            case 3: // 30m
                return "30 " + context.getString(R.string.text_unit_minutes);
            case 4: // 1h
                return "1 " + context.getString(R.string.text_unit_hours);
            case 5: // 2h
                return "2 " + context.getString(R.string.text_unit_hours);
            case 6: // 4h
                return "4 " + context.getString(R.string.text_unit_hours);
            case 7: // 1d8
                // The calendar only supplies the fixed hour and minute 0 to formatClock; shifting
                // the date has no effect on the text.
                alarmCal.add(Calendar.DAY_OF_MONTH,-1);
                alarmCal.set(Calendar.HOUR_OF_DAY,8);
                alarmCal.set(Calendar.MINUTE, 0);
                return DateTimeUtils.formatClock(context, alarmCal.get(Calendar.HOUR_OF_DAY), alarmCal.get(Calendar.MINUTE)) + " " + context.getString(R.string.text_rmd_dayBefore);
            case 8: // 1d11
                alarmCal.add(Calendar.DAY_OF_MONTH,-1);
                alarmCal.set(Calendar.HOUR_OF_DAY,11);
                alarmCal.set(Calendar.MINUTE, 0);
                return DateTimeUtils.formatClock(context, alarmCal.get(Calendar.HOUR_OF_DAY), alarmCal.get(Calendar.MINUTE)) + " " + context.getString(R.string.text_rmd_dayBefore);
            case 9: // 1d16
                alarmCal.add(Calendar.DAY_OF_MONTH,-1);
                alarmCal.set(Calendar.HOUR_OF_DAY,16);
                alarmCal.set(Calendar.MINUTE, 0);
                return DateTimeUtils.formatClock(context, alarmCal.get(Calendar.HOUR_OF_DAY), alarmCal.get(Calendar.MINUTE)) + " " + context.getString(R.string.text_rmd_dayBefore);
            case 10: // 1d19
                alarmCal.add(Calendar.DAY_OF_MONTH,-1);
                alarmCal.set(Calendar.HOUR_OF_DAY,19);
                alarmCal.set(Calendar.MINUTE, 0);
                return DateTimeUtils.formatClock(context, alarmCal.get(Calendar.HOUR_OF_DAY), alarmCal.get(Calendar.MINUTE)) + " " + context.getString(R.string.text_rmd_dayBefore);
        }
        return "";
    }


    /**
     * Resolves the theme attribute for a code to a drawable resource id; -1 and any unknown code
     * get the off icon.
     */
    public static int getReminderIcon(Context context, int reminderType) {

        int id;

        switch (reminderType) {

            case 1: // 5m
                id = R.attr.ic_clock2_5m_drawable;
                break;

            case 2: // 15m
                id = R.attr.ic_clock2_15m_drawable;
                break;
            case 3: // 30m
                id = R.attr.ic_clock2_30m_drawable;
                break;
            case 4: // 1h
                id = R.attr.ic_clock2_1h_drawable;
                break;
            case 5: // 2h
                id = R.attr.ic_clock2_2h_drawable;
                break;
            case 6: // 4h
                id = R.attr.ic_clock2_4h_drawable;
                break;
            case 7: // 1d8
                id = R.attr.ic_clock2_8am_drawable;
                break;
            case 8: // 1d11
                id = R.attr.ic_clock2_11am_drawable;
                break;
            case 9: // 1d16
                id = R.attr.ic_clock2_4pm_drawable;
                break;
            case 10: // 1d19
                id = R.attr.ic_clock2_7pm_drawable;
                break;

            default:
                return ThemeUtils.getThemeAttrResourceId(context,R.attr.ic_clock2_off_drawable);

        }
        return ThemeUtils.getThemeAttrResourceId(context,id);

    }

    /**
     * Maps a popup button id to its reminder code; btn_normd and any unlisted id both give -1.
     */
    static int getReminderCode(Context context, int viewId) {
        int code = -1;

        switch (viewId) {

            case R.id.rmd_5m:
                code = 1;
                break;
            case R.id.rmd_15m:
                code = 2;
                break;
            case R.id.rmd_30m:
                code = 3;
                break;
            case R.id.rmd_1h:
                code = 4;
                break;
            case R.id.rmd_2h:
                code = 5;
                break;
            case R.id.rmd_4h:
                code = 6;
                break;
            case R.id.rmd_1d8:
                code = 7;
                break;
            case R.id.rmd_1d11:
                code = 8;
                break;
            case R.id.rmd_1d16:
                code = 9;
                break;
            case R.id.rmd_1d19:
                code = 10;
                break;
            case R.id.btn_normd:
                code = -1;
                break;
        }
        return code;
    }

    /**
     * Sends the code in arg1 and the button label in obj to a new Handler bound to the calling
     * thread's Looper. The callback runs on a later pass of that loop, not inside this call.
     * button must be a Button because of the cast, and the method returns true whenever the
     * message is sent.
     */
    public static boolean sendReminderMessage(View button, Handler.Callback callbackFunction) {

            Handler h = new Handler(callbackFunction);
            Message msg = new Message();

            Context context = button.getContext();

            // get code from button view
            int remindType = ReminderHelper.getReminderCode(context, button.getId());

            msg.arg1 = remindType;
            msg.obj = ((Button)button).getText().toString();
            h.sendMessage(msg);
            return true;
        }

    /**
     * Builds the popup, then labels every button in buttonIds that exists in popupLayoutId and
     * wires its click; ids missing from the layout are skipped. The label comes from the code the
     * id maps to, so an unmapped id shows the No text.
     */
    public static void showReminderPopup(Activity activity, View anchor, String title, int popupLayoutId, int[] buttonIds, Handler.Callback callbackFunction) {

        PopupDialog popup = new PopupDialog();
        popup.create(activity, popupLayoutId);

        final View layout = popup.getContentView();
        final PopupWindow window = popup.getPopupWindow();

        popup.setTitle(title);


        for (int i = 0; i < buttonIds.length; i++) {
            int btnId = buttonIds[i];
            Button reminderBtn = layout.findViewById(btnId);
            if (reminderBtn != null) {
                reminderBtn.setText(ReminderHelper.getReminderText(activity,getReminderCode(activity,btnId)));
                reminderBtn.setOnClickListener(
                        new View.OnClickListener() {

                            public void onClick(View button) {
                                // The window is dismissed before the message is sent, and the
                                // callback receives the message after this click handler returns.
                                window.dismiss();
                                sendReminderMessage(button, callbackFunction);
                            }
                        });
            }
        }

        popup.show(activity, anchor, ThemeUtils.getUiTheme(activity));
    }


}
