/*
 * Shows an editable message dialog prefilled with the current text. Send posts a Handler message
 * with the send button's id in arg1 and the edited text in obj, then dismisses; Cancel only
 * dismisses, so the callback hears nothing.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import gmin.app.reservations.hr2g.free.R;

import dialog.CustomDialog;

public class SmsComposeDialog {
    public static boolean sendMessageFromDialog(View triggerVw, Dialog dialog, Handler.Callback callback){
        String msgText =  ((EditText)dialog.findViewById(R.id.msg_text_et)).getText().toString();
        if(msgText == null) msgText = "";
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = triggerVw.getId();
        msg.obj = msgText;
        h.sendMessage(msg);

        // Dismissed after posting; the message is queued, so the callback runs once this click
        // handler has returned.
        dialog.dismiss();
        return true;
    }

    public static void showSmsDialog(Activity activity, String title, String currMessage, Handler.Callback callback) {

        final Dialog dlg = new CustomDialog(activity, R.style.custom_dialog_style);
        dlg.setContentView(R.layout.sms_2_grp_dlg);
        dlg.setTitle(title);
        ThemeUtils.setDialogTitleStyle(dlg);
        dlg.setCancelable(true);

        // Final copy of the parameter so the anonymous click listener can capture it.
        final Handler.Callback callb = callback;

        EditText msgEt = dlg.findViewById(R.id.msg_text_et);
        msgEt.setText(currMessage);

        dlg.findViewById(R.id.send_msg_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View triggerVw) {
                sendMessageFromDialog(triggerVw, dlg, callb);
            }
        });

        dlg.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View triggerVw) {
               dlg.dismiss();
            }
        });
        dlg.show();

    }
}
