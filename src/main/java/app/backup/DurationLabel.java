/*
 * Shows the same stopwatch columns inline, in a caller's TextView with a play/pause icon, kept
 * fresh by a RefreshThread running RefreshLoop. The constructor and update read the row, format
 * the label, create the thread if needed, set its running flag from the start timestamp and start
 * it. RefreshLoop then posts UpdateLabelTask, ShowPlayStateTask or HideLabelTask to the handler
 * about once a second, and they call back into updateTimeLabel or updatePlayState. stopRefresh
 * ends the loop and drops the thread so a later update makes a new one.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

public class DurationLabel {
    RefreshThread refreshThread;
    /**
     * RefreshLoop reads this on every pass, so update can switch the row a running thread follows.
     */
    long reservationId;
    boolean showPlaceholder;

    public DurationLabel(
            final Activity activity, final DatabaseHelper db,
            final Handler l_handler,
            final ImageView img_start_pause, final TextView tv_duration_label,
            final long reservationId, boolean showPlaceholder) {

        this.reservationId = reservationId;
        this.showPlaceholder = showPlaceholder;

        ContentValues cv;
        cv = AppointmentDb.getAppointment(this.reservationId, activity, db);
        // With no row the thread stays null until a later update finds one.
        if (cv != null && cv.size() != 0) {
            startRefreshThread(activity, db, l_handler, img_start_pause, tv_duration_label);
            update(activity, db, l_handler, img_start_pause, tv_duration_label, this.reservationId, this.showPlaceholder);
        }
    }

    private void startRefreshThread(final Activity activity, final DatabaseHelper db,
                                    final Handler l_handler,
                                    final ImageView img_start_pause, final TextView tv_duration_label) {
        // Only creates the thread; update decides whether to start it.
        refreshThread = new RefreshThread(new RefreshLoop(this, activity, db, l_handler, tv_duration_label, img_start_pause));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    void updatePlayState(final Activity activity, final ImageView play_icon, final TextView time_label, boolean isRunning) {
        // With no icon the text color isn't changed either.
        if (play_icon == null) return;

        // Stopped shows gray text with the play icon; running shows white text with the pause
        // icon.
        if (!isRunning) {
            time_label.setTextColor(ThemeUtils.getThemeAttrColor(activity,R.attr.textGrayColor));
            play_icon.setImageResource(R.drawable.ic_play_g);
            return;
        }
        time_label.setTextColor(ThemeUtils.getThemeAttrColor(activity,R.attr.textWhiteColor));
        play_icon.setImageResource(R.drawable.ic_pause_y);
    }

    @SuppressLint("SetTextI18n")
    void updateTimeLabel(final Activity activity, TextView time_label, long startTimestamp, long startDuration) {
        // Uses the same elapsed time and the same format as DurationClockDialog.updateTimeText.
        long curDuration = startTimestamp > 0
                ? startDuration + System.currentTimeMillis() - startTimestamp
                : startDuration;
        String sDuration = "";
        int days = (int) (curDuration/(24*3600000));
        if (days > 0) sDuration = days + " : ";
        if(!sDuration.isEmpty() || (int) (curDuration/3600000) > 0)
            sDuration += String.format("%d",((int) (curDuration/3600000))%24) + " : ";
        sDuration += String.format("%2d",(int) (curDuration/60000)%60);
        sDuration += " : " + String.format("%02d", (int) (curDuration/1000)%60);

        // Both values zero means never started or reset: the label is hidden, or shows "- : -"
        // when a placeholder is wanted.
        if (startDuration != 0 || startTimestamp != 0) {
            time_label.setText(sDuration);
            time_label.setVisibility(View.VISIBLE);
        } else if (!showPlaceholder) {
            time_label.setVisibility(View.GONE);
        } else {
            time_label.setText("- : -");
            time_label.setVisibility(View.VISIBLE);
        }

        if (startTimestamp > 0) {
            Animation animationOpacity = AnimationUtils.loadAnimation(activity, R.anim.rtc_timer_anim_fo);
            time_label.startAnimation(animationOpacity);
        }
        else
            time_label.clearAnimation();
        // Past the limit, the text becomes the purchase message; the label stays visible and no
        // control is disabled.
        if (!AdPolicy.isPurchased(activity)) {
            if (startTimestamp > 0 && curDuration > 5 * 60 * 1000) {
                time_label.clearAnimation();
                time_label.setText(activity.getString(R.string.text_PurchaseRenewalRquiredEx));
            }
        }

    }

    @SuppressLint("SetTextI18n")
    public void stopRefresh() {
        // finished makes RefreshLoop's condition fail, the interrupt cuts its sleep short, and the
        // null lets update build a new thread.
        if (refreshThread != null && refreshThread.isAlive()) {
            refreshThread.setFinished(true);
            refreshThread.interrupt();
            refreshThread = null;
        }
    }

    public void update(
            final Activity activity, final DatabaseHelper db, final Handler l_handler,
            final ImageView img_start_pause, final TextView tv_duration_label,
            final long reservationId, boolean showPlaceholder
    ) {
        this.reservationId = reservationId;
        this.showPlaceholder = showPlaceholder;

        ContentValues cv = AppointmentDb.getAppointment(this.reservationId, activity, db);
        if (cv == null || cv.size() == 0) return;

        updateTimeLabel(activity, tv_duration_label,
                cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)),
                cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));

        // Needed after stopRefresh or when the constructor found no row.
        if (refreshThread == null) {
            startRefreshThread(activity, db, l_handler, img_start_pause, tv_duration_label);
        }

        // update may run many times while running; Thread.start throws on an already started
        // thread, and the empty catch keeps that thread going.
        if (cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0) {
            refreshThread.setRunning(true);
            try {
                refreshThread.start();
            } catch (Exception e) {}
        } else {
            // Pausing only clears the flag; the loop keeps running and posts the paused state each
            // second.
            refreshThread.setRunning(false);
        }
        updatePlayState(activity, img_start_pause,tv_duration_label, refreshThread.isRunning());
    }

    /**
     * Thread with flags that RefreshLoop polls: running selects the update or the paused path, and
     * finished ends the loop.
     */
    class RefreshThread extends Thread {
        boolean finished = false;
        private boolean running = false;

        RefreshThread(Runnable r) {super(r);}
        public boolean isRunning() {return running;}
        public void setFinished(boolean isFinished) { finished = isFinished;}
        public void setRunning(boolean isRunning) {running = isRunning;}
    }
}
