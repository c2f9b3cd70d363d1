/*
 * Acts on the reset confirmation: on OK it clears the dialog timer's running flag, writes zero to
 * both stopwatch columns and redraws the dialog as stopped at zero.
 */
package app.backup;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

class ResetConfirmCallback implements Handler.Callback {
    private ResetClickListener listener;

    ResetConfirmCallback(ResetClickListener l) {listener = l;}

    @Override
    public boolean handleMessage(Message msg) {
        // arg1 holds the id of the pressed button; only ok_btn changes anything, and cancel or any
        // other value leaves the row as it is.
        switch(msg.arg1) {
            case R.id.ok_btn:
                try {listener.dialog.timer.setRunning(false);} catch (Exception e) {}
                ContentValues cv_reset = new ContentValues();
                cv_reset.put(listener.activity.getString(R.string.tc_rsv_rtc_start_ts), 0);
                cv_reset.put(listener.activity.getString(R.string.tc_rsv_rtc_duration_ms), 0);
                AppointmentDb.updateAppointment(listener.id, cv_reset, listener.activity, listener.db);
                listener.dialog.setPlayPauseIcon(listener.dialog.dialogView, listener.dialog.timer.isRunning());
                // Zeros for both values make updateTimeText show " 0 : 00" with no animation.
                listener.dialog.updateTimeText(listener.dialog.dialogView,0,0);
                break;
            case R.id.cancel_btn:
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage also run.
        return false;
    }
}
