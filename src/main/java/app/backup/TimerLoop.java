/*
 * Runnable for the dialog's DurationTimer. About once a second, while the timer is running, it
 * re-reads the appointment row and posts UpdateTask, so the dialog redraws on the handler's
 * thread.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.hr2g.free.AppointmentDb;

class TimerLoop implements Runnable {
    final DurationClockDialog dialog;
    final Handler handler;
    final long id;
    final Activity activity;
    final DatabaseHelper db;

    TimerLoop(DurationClockDialog d, final long id, final Activity activity,
              final DatabaseHelper db, final Handler l_handler) {
        dialog = d;
        this.id = id;
        this.activity = activity;
        this.db = db;
        handler = l_handler;
    }
    /**
     * The loop ends when the timer is finished or cleared, the popup is null, or the dialog view
     * isn't visible.
     */
    @Override
    public void run() {
        // check if dialog is visible
        while (dialog.timer != null && !dialog.timer.finished && dialog.popup != null
                && dialog.dialogView.getVisibility() == View.VISIBLE) {
            if(dialog.timer.isRunning()) {
                final ContentValues cv = AppointmentDb.getAppointment(id, activity, db);
                // A missing row skips this tick and is read again a second later.
                if (cv == null || cv.size() == 0) { try { Thread.sleep(1000);} catch (Exception e) {} continue; }
                handler.post(new UpdateTask(this, cv));
            }
            // wait some time and continue
            try { Thread.sleep(1000);} catch (Exception e) {}
        }
    }
}
