/*
 * Click listener for the voice button: it holds the dialog, the shared intent, the activity and
 * the id from getVoiceContactId, and hands itself to dispatchAndDismiss inside a
 * VoiceCallCallback.
 */
package app.backup;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import dialog.CustomDialog;

class VoiceClickListener   implements View.OnClickListener {
    final CustomDialog dialog;
    final Intent intent;
    final Activity activity;
    final int contactId;
    VoiceClickListener(CustomDialog dlg, Intent intent, Activity activity, int contactId) {
        dialog = dlg;
        this.intent = intent;
        this.activity = activity;
        this.contactId = contactId;
    }
    @Override
    public void onClick(View v) {
        WhatsAppDialogs.dispatchAndDismiss(v, this.dialog, new VoiceCallCallback(this));
    }
}
