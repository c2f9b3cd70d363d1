/*
 * Posted by TimerLoop with a snapshot of the row; on the handler's thread it redraws the dialog's
 * time from that row's start timestamp and stored duration.
 */
package app.backup;

import android.content.ContentValues;

import gmin.app.reservations.hr2g.free.R;

class UpdateTask implements Runnable {
    final TimerLoop loop;
    final ContentValues values;

    UpdateTask(TimerLoop l, ContentValues v) {loop = l; values = v;}

    @Override
    public void run() {
        loop.dialog
                .updateTimeText(loop.dialog.dialogView,
                        values.getAsLong(loop.activity.getString(R.string.tc_rsv_rtc_start_ts)),
                        values.getAsLong(loop.activity.getString(R.string.tc_rsv_rtc_duration_ms)));
    }
}
