/*
 * Keeps the activity, file, menu dialog and result callback of one file menu. A click opens a
 * delete confirmation whose answer is handled by a ConfirmHandler, which reads these
 * package-visible fields.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;

import dialog.CustomDialog;

class DeleteClickListener implements View.OnClickListener {
    final Activity activity;
    final File file;
    final CustomDialog dialog;
    final Handler.Callback callback;

    DeleteClickListener(Activity activity, File file, CustomDialog dialog, Handler.Callback callback) {
        this.activity= activity;
        this.file= file;
        this.dialog= dialog;
        this.callback= callback;
    }

    public void onClick(View v) {
        DeleteConfirmDialog.showDeleteDialog(v, activity.getString(R.string.text_confirm2delete),
                "", new ConfirmHandler(this), false);
    }
}
