/*
 * Reset button handler: opens a confirmation dialog anchored at the button and passes the reply to
 * ResetConfirmCallback, which reads the dialog, id, activity and db through this listener.
 */
package app.backup;

import android.app.Activity;
import android.view.View;

import gmin.app.reservations.hr2g.free.R;

class ResetClickListener implements View.OnClickListener {
    final DurationClockDialog dialog;
    final Activity activity;
    final long id;
    final DatabaseHelper db;

    ResetClickListener(
            DurationClockDialog parentDialog, final Activity activity,
            final long id, final DatabaseHelper db) {
        dialog = parentDialog;
        this.activity = activity;
        this.id = id;
        this.db = db;
    }

    @Override
    public void onClick(View v) {
        DeleteConfirmDialog.showDeleteDialog(dialog.dialogView.findViewById(R.id.reset_btn),
                "?", "", new ResetConfirmCallback(this),false);
    }
}
