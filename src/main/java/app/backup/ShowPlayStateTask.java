/*
 * Posted by RefreshLoop while paused to show the stopped icon and gray text.
 */
package app.backup;

class ShowPlayStateTask implements Runnable {
    final RefreshLoop loop;

    ShowPlayStateTask(RefreshLoop l) {loop = l; }

    @Override
    public void run() {
        loop.label.updatePlayState(loop.activity, loop.playIcon, loop.timeLabel, false);
    }
}
