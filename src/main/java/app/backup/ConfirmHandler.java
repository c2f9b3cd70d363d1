/*
 * Handles the answer from the delete confirmation dialog. On OK it deletes the chosen file or
 * directory tree and reports 1; on cancel it reports 0; either way it closes the file menu dialog.
 */
package app.backup;

import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;

class ConfirmHandler implements Handler.Callback {
    private final DeleteClickListener listener;

    ConfirmHandler(DeleteClickListener listener) {
        this.listener = listener;
    }

    /**
     * arg1 is matched against the two button ids. Any other value sends no result but still
     * dismisses the menu dialog.
     */
    public boolean handleMessage(Message msg) {
        if (msg.arg1 == R.id.ok_btn) {
            if (!listener.file.isDirectory())
                listener.file.delete();
            else {
                FileMenu.deleteRecursive(listener.file);
            }
            FileMenu.sendResultAndDismiss(1, listener.dialog, listener.callback);
        } else if (msg.arg1 == R.id.cancel_btn) {
            FileMenu.sendResultAndDismiss(0, listener.dialog, listener.callback);
        }
        if (null != listener.dialog) {
            listener.dialog.dismiss();
        }
        return false;
    }
}
