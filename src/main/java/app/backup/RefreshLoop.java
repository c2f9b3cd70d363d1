/*
 * Drives DurationLabel from its background thread. About once a second it checks the label's
 * RefreshThread flags. While running, it reads the row by the label's current reservationId and
 * posts UpdateLabelTask. While paused, it posts ShowPlayStateTask. Every view change happens in a
 * task posted to the handler.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentDb;

import java.util.Calendar;

class RefreshLoop implements Runnable {
    final DurationLabel label;
    final Activity activity;
    final DatabaseHelper db;
    final Handler handler;
    final TextView timeLabel;
    final ImageView playIcon;

    RefreshLoop(DurationLabel durationLabel, final Activity activity, final DatabaseHelper db,
                final Handler l_handler, final TextView time_label, final ImageView play_icon) {
        label = durationLabel;
        this.activity = activity;
        this.db = db;
        handler = l_handler;
        timeLabel = time_label;
        playIcon = play_icon;
    }

    @Override
    public void run() {
        Calendar.getInstance();

        // The thread is reached through label on each pass, so stopRefresh, by setting finished
        // and then null, ends the loop at the next check.
        while (label.refreshThread != null && !label.refreshThread.finished) {
            final ContentValues cv;
            if (label.refreshThread.isRunning()) {
                cv = AppointmentDb.getAppointment(label.reservationId, activity, db);
                // A missing row hides the label; the row is read again a second later.
                if (cv == null || cv.size() == 0) {
                    handler.post(new HideLabelTask(this));
                    try { Thread.sleep(1000); } catch (Exception e) {} continue;
                }
                handler.post(new UpdateLabelTask(this, cv));
            } else {
                // While paused only the icon and color are refreshed; the label keeps its last
                // text.
                handler.post(new ShowPlayStateTask(this));
            }
            try {
                Thread.sleep(1000);
            }
            catch (Exception e) {}
        }
    }
}
