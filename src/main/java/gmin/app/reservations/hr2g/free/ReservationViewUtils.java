/*
 * Helpers for a reservation list screen: shortening and highlighting search hits in text, keeping
 * a start and an end time in private preference files, and driving a checkbox selection mode. The
 * selection helpers walk the same two-level layout, where rows_ll holds row LinearLayouts whose
 * direct children may be AppointmentCheckBox views. The all-checkbox sets every one of them, and
 * countCheckedRows counts the checked ones and can delete their appointments. toggleSelectionMode
 * swaps which of these controls are visible.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.ThemeUtils;

public class ReservationViewUtils {

    // shortens str around the first match of searchExpr and optionally highlights all matches
    public static SpannableString highlightMatch(Context context, String str, String searchExpr,
                                                 int maxLength, boolean hilight) {

        // Newlines become spaces so the excerpt stays on one line.
        str = str.replace("\n", " ");
        String ret = str;
        int idx = str.toLowerCase().indexOf(searchExpr.toLowerCase());
        // If the first match lies beyond half of maxLength, the excerpt starts maxLength/2
        // characters before it, behind a "..." prefix. For example, with maxLength 20 and a match
        // at index 40 of a 100-char string, ret becomes "..." plus the text from index 30 (73
        // chars), and the next step cuts it to 20 chars plus "...". With no match, idx is -1 and
        // nothing is cut.
        if (idx > maxLength / 2)
            // cut from beginning
            ret = "..." + str.substring(
                    str.toLowerCase().indexOf(searchExpr.toLowerCase()) - maxLength / 2);

        // The leading "..." counts towards maxLength here.
        if (ret.length() > maxLength)
            ret = ret.substring(0, maxLength) + "...";


        SpannableString wordToSpan = new SpannableString(ret);
        if (!hilight)
            return wordToSpan;

        // Search terms shorter than two characters after trimming, including empty ones, are never
        // highlighted.
        if (searchExpr.trim().length() < 2)
            return wordToSpan;

        int color = ThemeUtils.getThemeAttrColor(context, R.attr.textGreenColor);
        // Theme values from 4 up switch the highlight text colour from green to red.
        if (ThemeUtils.getUiTheme(context) >= 4)
            color = ThemeUtils.getThemeAttrColor(context, R.attr.textRedColor);

        idx = 0;

        // Every case-insensitive occurrence in the shortened text is marked. Advancing by one
        // after each hit also marks overlapping ones, so "aa" in "aaa" is marked at 0 and 1. A
        // miss jumps idx to the end to stop the loop.
        while (idx < ret.length()) {
            idx = ret.toLowerCase().indexOf(searchExpr.toLowerCase(), idx);

            if (idx >= 0) {
                wordToSpan.setSpan(new BackgroundColorSpan(0x33bbbbbb), idx, idx + searchExpr.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordToSpan.setSpan(new ForegroundColorSpan(color), idx, idx + searchExpr.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                idx += 1;
            } else
                idx = wordToSpan.length();
        }
        return wordToSpan;
    }

    /**
     * Returns the saved start or end time, each kept under a key of the same name in its own
     * preference file. Without a saved value, start defaults to today at 00:00:00 and end to one
     * month ahead at 23:58:00; milliseconds keep the current value. Any exception is ignored, and
     * the calendar's value at that point is returned.
     */
    public static long loadStoredTime(Context context, boolean startTime) {
        String spTimeName = "spsft";
        if (!startTime)
            spTimeName = "spstt";

        Calendar c = Calendar.getInstance();
        try {
            SharedPreferences settings = context.getSharedPreferences(spTimeName, 0);
            if (settings.contains(spTimeName))
                c.setTimeInMillis(settings.getLong(spTimeName, 0));
            else if (!startTime) {
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 58);
                c.add(Calendar.MONTH, 1);
            } else {
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
            }

        } catch (Exception e) {

        }

        return c.getTimeInMillis();
    }

    /**
     * Wires the select-all checkbox to set each AppointmentCheckBox that is a direct child of a
     * row LinearLayout in rows_ll; other children are skipped.
     */
    static void bindAllCheckBox(final Activity activity) {
        CheckBox allCheckBox = activity.findViewById(R.id.all_cb);
        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (activity == null)
                    return;
                LinearLayout rows_ll = activity.findViewById(R.id.cb_rows_ll);
                for (int i = 0; i < rows_ll.getChildCount(); i++) {
                    if (rows_ll.getChildAt(i) instanceof LinearLayout) {
                        LinearLayout rowLayout = (LinearLayout) rows_ll.getChildAt(i);
                        // The inner bound is the row's child count.
                        for (int ii = 0; ii < rowLayout.getChildCount(); ii++) {
                            if (rowLayout.getChildAt(ii) instanceof AppointmentCheckBox) {
                                // set checked state for each row
                                ((AppointmentCheckBox)(rowLayout.getChildAt(ii))).setChecked(checked);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Counts checked AppointmentCheckBox views found the same way as in bindAllCheckBox. When
     * onlyCount is false and db is non-null, each checked appointment is also deleted. The views
     * are not removed, so the returned count covers the checked boxes either way.
     */
    static int countCheckedRows(Activity activity, DatabaseHelper db, boolean onlyCount) {
        LinearLayout rows_ll = activity.findViewById(R.id.cb_rows_ll);
        int checkedRows = 0;

        for (int i = 0; i < rows_ll.getChildCount(); i++) {
            if (rows_ll.getChildAt(i) instanceof LinearLayout) {
                LinearLayout rowLayout = (LinearLayout) rows_ll.getChildAt(i);
                for (int ii = 0; ii < rowLayout.getChildCount(); ii++) {
                    if (rowLayout.getChildAt(ii) instanceof AppointmentCheckBox) {
                        AppointmentCheckBox cbox = ((AppointmentCheckBox) (rowLayout.getChildAt(ii)));
                        if (cbox.isChecked()) {
                            checkedRows ++;
                            if (!onlyCount && db != null) {
                                AppointmentDb.deleteAppointment(cbox.getAppointmentId(), activity, db);
                            }
                        }
                    }
                }
            }
        }

        return checkedRows;
    }

    /**
     * Counterpart of loadStoredTime, using the same file and key names. commit writes
     * synchronously, and its result and any exception are ignored, so the caller is not told
     * whether the value was stored.
     */
    public static void saveStoredTime(Context context, boolean startTime, long time) {
        String spTimeName = "spsft";
        if (!startTime)
            spTimeName = "spstt";

        try {
            SharedPreferences settings = context.getSharedPreferences(spTimeName, 0);
            SharedPreferences.Editor editor = settings.edit();

            editor.putLong(spTimeName, time);
            // Commit the edits!
            editor.commit();
        } catch (Exception e) {

        }
    }

    /**
     * The visibility of the all-checkbox row decides the current mode. When it is visible, that
     * row, the checkbox rows and the delete button are hidden and the ok button is shown;
     * otherwise the reverse happens.
     */
    static void toggleSelectionMode(Activity activity) {
        int visib = ((RelativeLayout)activity.findViewById(R.id.allCboxRow_ll)).getVisibility();
        if (visib == View.VISIBLE) {
            ((RelativeLayout)activity.findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
            ((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.GONE);
            ((ImageButton)activity.findViewById(R.id.delBtn_btn)).setVisibility(View.GONE);
            ((ImageButton)activity.findViewById(R.id.ok_btn)).setVisibility(View.VISIBLE);
        } else {
            RelativeLayout allCBoxRow_ll = activity.findViewById(R.id.allCboxRow_ll);
            allCBoxRow_ll.setVisibility(View.VISIBLE);
            ((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).setVisibility(View.VISIBLE);
            ((ImageButton)activity.findViewById(R.id.delBtn_btn)).setVisibility(View.VISIBLE);
            ((ImageButton)activity.findViewById(R.id.ok_btn)).setVisibility(View.GONE);

        }
    }
}
