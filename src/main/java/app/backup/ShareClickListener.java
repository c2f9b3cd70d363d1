/*
 * Click listener for the message button: it keeps the dialog, the shared intent, the activity and
 * the phone number. It passes itself inside a SendTextCallback to dispatchAndDismiss, which reads
 * these fields once the message is handled.
 */
package app.backup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import dialog.CustomDialog;

class ShareClickListener implements View.OnClickListener {
    final CustomDialog dialog;
    final Intent intent;
    final Activity activity;
    final String phone;
    ShareClickListener(CustomDialog dlg, Intent intent, Activity activity, String phone) {
        dialog = dlg;
        this.intent = intent;
        this.activity = activity;
        this.phone = phone;
    }
    @Override
    public void onClick(View v) {
        WhatsAppDialogs.dispatchAndDismiss(v, this.dialog, new SendTextCallback((this)));
    }
}
