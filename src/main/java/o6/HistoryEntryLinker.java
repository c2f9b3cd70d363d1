/*
 * Reads one history row by id and writes its fields into views of the given activity, which must
 * already contain the footer views. A reservation start of -1 marks a task's entry: its due time
 * is shown with the Due label and the calendar button is hidden. Otherwise the start and the
 * stored duration are shown, and the button opens the main activity on that day through the y, m
 * and d extras.
 */
package o6;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.HistoryDb;

/**
 * Fills the history log's footer with one entry's details and binds its calendar button, which
 * opens the main screen on the day of the entry's reservation.
 */
public class HistoryEntryLinker {

    public void link(final Activity activity, DatabaseHelper dbHelper, long historyId) {
        ContentValues values = HistoryDb.loadValues(historyId, activity, dbHelper);
        // A missing row leaves the footer as it was.
        if (values == null)
            return;

        final long fromTs = values.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts));
        Calendar calendar = Calendar.getInstance();
        String when;
        if (fromTs != -1) {
            calendar.setTimeInMillis(fromTs);
            when = DateTimeUtils.formatDateTime(activity, calendar);
            String duration = values.getAsString(activity.getString(R.string.tc_hist_rsv_dur));
            if (duration != null && !duration.isEmpty())
                when += "  (" + duration + ")";
        } else {
            calendar.setTimeInMillis(values.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
            when = activity.getString(R.string.text_Due) + ": " + DateTimeUtils.formatDateTime(activity, calendar);
        }

        setText(activity, R.id.rsv_title_tv, values.getAsString(activity.getString(R.string.tc_hist_title)));
        setText(activity, R.id.rsv_date_dur_tv, when);
        // The participant ids stored in the entry are turned into names now, through
        // ContactHelper.
        setText(activity, R.id.participants_tv, ContactHelper.getDisplayNames(activity, dbHelper,
                values.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text))));
        setText(activity, R.id.rsv_srvcs_tv, values.getAsString(activity.getString(R.string.tc_hist_rsv_services_text)));
        setText(activity, R.id.rsv_descr_tv, values.getAsString(activity.getString(R.string.tc_hist_desc)));
        setText(activity, R.id.rsv_progress_tv, values.getAsString(activity.getString(R.string.tc_hist_progress)));

        View calendarBtn = activity.findViewById(R.id.row_calendar_ico);
        // The listener is set in either case, but a hidden button cannot be tapped, so fromTs is
        // not -1 when it runs.
        calendarBtn.setVisibility(fromTs != -1 ? View.VISIBLE : View.GONE);
        calendarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(fromTs);
                Intent intent = new Intent(activity, CsAppMl21Activity.class);
                intent.putExtra("y", day.get(Calendar.YEAR));
                // Calendar.MONTH is 0-based, so the month extra is 0-based too.
                intent.putExtra("m", day.get(Calendar.MONTH));
                intent.putExtra("d", day.get(Calendar.DAY_OF_MONTH));
                activity.startActivity(intent);
            }
        });
    }

    /** Shows the text in the view, or hides the view when there is no text. */
    private void setText(Activity activity, int viewId, String text) {
        TextView textView = activity.findViewById(viewId);
        // Null and empty text both hide the view, so each kind of entry shows only its filled
        // fields.
        boolean hasText = text != null && !text.isEmpty();
        textView.setText(hasText ? text : "");
        textView.setVisibility(hasText ? View.VISIBLE : View.GONE);
    }
}
