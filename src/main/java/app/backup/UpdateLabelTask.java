/*
 * Posted by RefreshLoop with a snapshot of the row; on the handler's thread it passes that row's
 * start timestamp and stored duration to DurationLabel.updateTimeLabel.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.hr2g.free.R;

class UpdateLabelTask implements Runnable {
    final RefreshLoop loop;
    final ContentValues values;

    UpdateLabelTask(RefreshLoop l, ContentValues v) {loop = l; values = v;}

    @Override
    public void run() {
        loop.label.updateTimeLabel((Activity) loop.activity, loop.timeLabel,
                values.getAsLong(
                        loop.activity.getString(R.string.tc_rsv_rtc_start_ts)),
                values.getAsLong(
                        loop.activity.getString(R.string.tc_rsv_rtc_duration_ms)));
    }
}
