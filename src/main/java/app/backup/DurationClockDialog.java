/*
 * Shows a popup stopwatch for one appointment whose elapsed time lives in two row columns: a start
 * timestamp, nonzero while running, and an accumulated duration in ms. showDialog loads the row,
 * wires the start/pause and reset buttons, and creates a DurationTimer thread running TimerLoop.
 * About once a second, TimerLoop posts UpdateTask to the given handler, so updateTimeText redraws
 * on that handler's thread. A start/pause click writes the row first and then redraws from the
 * written values. Dismissing the popup marks the timer finished and sends an empty message to the
 * onClose callback.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import dialog.PopupDialog;

public class DurationClockDialog {
    /**
     * TimerLoop keeps looping only while this is non-null.
     */
    PopupWindow popup;
    /**
     * Shared with TimerLoop, which checks its visibility, and with ResetConfirmCallback, which
     * redraws into it.
     */
    View dialogView;
    /**
     * Its running flag is the in-memory play state that the buttons toggle; its finished flag ends
     * TimerLoop.
     */
    DurationTimer timer;

    @SuppressLint("UseCompatLoadingForDrawables")
    void setPlayPauseIcon(View dialogView, boolean isRunning) {
        if (!isRunning)
            ((ImageView) dialogView.findViewById(R.id.startpause_btn)).setImageResource(
                    ThemeUtils.getThemeAttrResourceId(dialogView.getContext(), R.attr.ic_player_play));
        else
            ((ImageView) dialogView.findViewById(R.id.startpause_btn)).setImageResource(
                    ThemeUtils.getThemeAttrResourceId(dialogView.getContext(), R.attr.ic_player_pause));
    }
    @SuppressLint("DefaultLocale")
    void updateTimeText(View dialogView, long startTimestamp, long startDuration) {
        // Elapsed time is the stored duration plus the time since the start timestamp, counted
        // only while the timestamp is positive.
        long curDuration = startTimestamp > 0
                ? startDuration + System.currentTimeMillis() - startTimestamp
                : startDuration;
        String sDuration = "";
        // Example: 90061000 ms gives days 1, hours 25%24=1, minutes 1501%60=1, seconds 90061%60=1,
        // so the text is "1 : 1 :  1 : 01". 75000 ms skips days and hours and gives " 1 : 15".
        int days = (int) (curDuration/(24*3600000));
        if (days > 0) sDuration = days + " : ";
        // Once days are shown, hours are always shown too, even when they are zero.
        if(!sDuration.isEmpty() || (int) (curDuration/3600000) > 0)
            sDuration += String.format("%d",((int) (curDuration/3600000))%24) + " : ";
        // %2d pads minutes with a space, not a zero; seconds are zero-padded.
        sDuration += String.format("%2d",(int) (curDuration/60000)%60);
        sDuration += " : " + String.format("%02d", (int) (curDuration/1000)%60);

        ((TextView) dialogView.findViewById(R.id.time_tv)).setText(sDuration);
        // The fade animation runs only while the clock is running.
        if (startTimestamp > 0) {
            Animation animationOpacity = AnimationUtils.loadAnimation(dialogView.getContext(), R.anim.rtc_timer_anim_fo);
            ((TextView) dialogView.findViewById(R.id.time_tv)).startAnimation(animationOpacity);
        }
        else
            ((TextView) dialogView.findViewById(R.id.time_tv)).clearAnimation();

        // The check runs only while running and past 300000 ms (5*60*1000), so a stopped clock
        // over that amount still shows its time.
        if (!AdPolicy.isPurchased(dialogView.getContext()) && startTimestamp > 0 && curDuration > 5*60*1000) {
            // free version limit reached: hide the time and disable start
            dialogView.findViewById(R.id.time_tv).clearAnimation();
            dialogView.findViewById(R.id.time_tv).setVisibility(View.GONE);
            dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.startpause_btn).setAlpha(0.7f);
            dialogView.findViewById(R.id.startpause_btn).setEnabled(false);
        } else {
            dialogView.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);
            dialogView.findViewById(R.id.startpause_btn).setAlpha(1.0f);
            dialogView.findViewById(R.id.startpause_btn).setEnabled(true);
        }
    }

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    public void showDialog(
            final Activity activity, View anchorView,
            final DatabaseHelper db,
            final Handler l_handler, Handler.Callback onClose,
            final long id) {

        // Without a row nothing is shown and onClose is never called.
        final ContentValues cv = AppointmentDb.getAppointment(id, activity, db);
        if (cv == null || cv.size() == 0) return;

        final PopupDialog popupDialog = new PopupDialog();
        popupDialog.setLayout(activity, R.layout.rtc_duration_dlg);

        dialogView = popupDialog.getView();
        popup = popupDialog.getPopupWindow();

        popupDialog.setTitle(activity.getString(R.string.text_DurationClock));

        dialogView.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);

        // The thread is created but not started; it starts on a play click or through the resume
        // below.
        timer = new DurationTimer(new TimerLoop(this,id, activity,db, l_handler));

        dialogView.findViewById(R.id.startpause_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is re-read on each click, so the decision uses the stored state
                        // and not the values captured when the dialog opened.
                        long timestamp = 0, duration = 0;
                        ContentValues cv = new ContentValues();
                        cv = AppointmentDb.getAppointment(id, activity,db);
                        if (cv != null) {
                            timestamp = cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts));
                            duration = cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms));
                        }
                        long curDuration
                                = timestamp > 0 ? System.currentTimeMillis() - timestamp + duration : duration;
                        // While running past the limit, a click only raises a notification; the
                        // row and the timer are left unchanged.
                        if (!AdPolicy.isPurchased(activity) && timestamp > 0 && curDuration > 5*60*1000) {
                            NotificationHelper.showNotification(activity, activity.getString(R.string.purchase_channel_id), activity.getString(R.string.purchase_channel_name), activity.getString(R.string.text_PurchaseRenewalRquiredEx), R.drawable.app_ico, activity.getResources().getInteger(R.integer.purchase_notification_id), true, false);
                            return;
                        }

                        // Pausing folds the time since start into the duration and zeroes the
                        // start timestamp; cv is cleared so only these two columns are written.
                        if(timer.isRunning()) { // stop timer
                            try {
                                timer.setRunning(false);
                            } catch (Exception e) {}
                            cv.clear();
                            cv.put(activity.getString(R.string.tc_rsv_rtc_start_ts), 0);
                            cv.put(activity.getString(R.string.tc_rsv_rtc_duration_ms),
                                    duration + (System.currentTimeMillis() - timestamp));
                        }
                        else { // start timer
                            cv.put(activity.getString(R.string.tc_rsv_rtc_start_ts),
                                    System.currentTimeMillis());

                            try {
                                timer.setRunning(true);
                            } catch (Exception e) {}
                            try {
                                // start is called only when the thread isn't alive, since
                                // Thread.start throws on a thread that is already running.
                                if (!timer.isAlive())
                                    timer.start();
                            } catch (Exception e) {}
                        }
                        // The new icon and text are drawn from cv, the values just written, rather
                        // than from a fresh read.
                        AppointmentDb.updateAppointment(id, cv, activity, db);

                        setPlayPauseIcon(dialogView, timer.isRunning());
                        updateTimeText(dialogView,
                                cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)),
                                cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
                    }
                });

        // Reset first asks for confirmation; ResetConfirmCallback does the work.
        dialogView.findViewById(R.id.reset_btn)
                .setOnClickListener(new ResetClickListener(this,activity,id,db));

        ((TextView) dialogView.findViewById(R.id.time_tv)).setText("0:00:00 s");

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // TimerLoop sees the flag at its next check, within about a second.
                try {timer.finished = true;} catch (Exception e) {}
                new Handler(onClose).sendMessage(new Message());
            }
        });

        // A row saved as running resumes on open, and its shown time includes the time the dialog
        // was closed.
        if (cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0) {
            try {
                timer.setRunning(true);
            } catch (Exception e) {}

            try {
                if (!timer.isAlive())
                    timer.start();
            } catch (Exception e) {}
        }
        setPlayPauseIcon(dialogView, timer.isRunning());
        updateTimeText(dialogView,
                cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)),
                cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms))   );

        popupDialog.show(activity, anchorView, ThemeUtils.getUiTheme(activity));
    }

    /**
     * A plain Thread carrying two flags that TimerLoop reads from its own thread: running for play
     * or pause, finished to stop looping.
     */
    class DurationTimer extends Thread {
        boolean finished = false;
        private boolean running = false;

        DurationTimer(Runnable r) {super(r);}
        public boolean isRunning() {return running;}
        public void setRunning(boolean isrunning) {running = isrunning;}
    }
}
