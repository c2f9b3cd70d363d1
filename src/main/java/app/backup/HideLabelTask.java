/*
 * Posted by RefreshLoop to hide the time label when the row is missing.
 */
package app.backup;

import android.view.View;

class HideLabelTask implements Runnable {
    final RefreshLoop loop;

    HideLabelTask(RefreshLoop l) {loop = l; }

    @Override
    public void run() {
        loop.timeLabel.setVisibility(View.GONE);
    }
}
