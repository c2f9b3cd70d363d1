/*
 * Shows a centred confirmation dialog and reports the outcome through a Handler message: arg1
 * carries the id of whichever button was pressed and arg2 the state of the extra checkbox. OK and
 * Cancel both go through sendDeleteConfirmation, so the callback tells them apart by arg1 alone.
 */
package app.backup;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import dialog.CustomDialog;

public class DeleteConfirmDialog {

    public static boolean sendDeleteConfirmation(View triggerVw, Dialog dialog, Handler.Callback callback){
        Handler h = new Handler(callback);
        Message msg = new Message();
        // The checkbox is read whether or not its row is visible, and its state becomes 1 or 0 in
        // arg2.
        boolean deleteAlso = ((CheckBox)dialog.findViewById(R.id.del_pbook_also_cb)).isChecked();
        msg.arg1 = triggerVw.getId();
        msg.arg2 = deleteAlso? 1 : 0;
        h.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    public static void showDeleteDialog(View view, String title, String redmsg, final Handler.Callback callback, boolean showDeleteAlso) {

        final Dialog dlg = new CustomDialog(view.getContext(), R.style.notitle_dialog_style);
        dlg.setContentView(R.layout.confirm_delete_dialog);
        dlg.setTitle(title);
        ThemeUtils.setDialogTitleStyle(dlg);
        dlg.setCancelable(true);

        Window w = dlg.getWindow();
        WindowManager.LayoutParams wlp = w.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Clears the blur flag so the screen behind the dialog is not blurred.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        w.setAttributes(wlp);

        if(redmsg != null && !redmsg.isEmpty())
            ((TextView)dlg.findViewById(R.id.red_msg_tv) ).setText(redmsg);

        dlg.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View triggerVw) {
                sendDeleteConfirmation(triggerVw, dlg, callback);
            }
        });

        dlg.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View triggerVw) {
                sendDeleteConfirmation(triggerVw, dlg, callback);
            }
        });

        // GONE rather than INVISIBLE, so the hidden row takes no space in the layout.
        if(showDeleteAlso)
            dlg.findViewById(R.id.del_pbook_also_rl).setVisibility(View.VISIBLE);
        else
            dlg.findViewById(R.id.del_pbook_also_rl).setVisibility(View.GONE);

        dlg.show();
    }
}
