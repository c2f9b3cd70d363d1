/*
 * Shows a popup text editor anchored to a view and reports the edited text back through a
 * Handler.Callback. showNameEditDialog prepares the popup and wires its OK button. The button
 * dismisses the popup and passes the trimmed text to sendResult, which delivers it as a message.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import dialog.PopupDialog;

public class EditDialogHelper {

    public static void     showNameEditDialog(final Activity activity, final View anchorView, String dlgTitle, String textToEdit, final Handler.Callback callback)
    {
        PopupDialog neDlg = new PopupDialog();
        neDlg.create(activity, R.layout.name_edit_dlg);
        final View vwDialog = neDlg.getContentView();
        final PopupWindow pw = neDlg.getPopupWindow();
        neDlg.setTitle(dlgTitle);
        ((TextView)vwDialog.findViewById(R.id.et_lbl)).setVisibility(View.GONE);
        // Titles that begin with either password label switch the field to visible-password text
        // input with a 32-character limit. Other titles keep the layout's own input settings.
        if(dlgTitle.startsWith(activity.getString(R.string.text_NewPasswordC))
                || dlgTitle.startsWith(activity.getString(R.string.text_PasswordC))) {
            ((EditText)vwDialog.findViewById(R.id.name_edit)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            ((EditText)vwDialog.findViewById(R.id.name_edit)).setHint(R.string.text_hintMax32Letters);
            ((EditText)vwDialog.findViewById(R.id.name_edit)).setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
        }

        ((EditText)vwDialog.findViewById(R.id.name_edit)).setText(textToEdit.trim());

        vwDialog.findViewById(R.id.ok_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        pw.dismiss();
                        // The text is trimmed again on submit, so leading or trailing spaces the
                        // user typed are dropped.
                        sendResult(((EditText) vwDialog.findViewById(R.id.name_edit)).getText().toString().trim(), arg0, callback);
                    }
                });
        neDlg.show(activity, anchorView, ThemeUtils.getUiTheme(activity));
    }
    /**
     * The Handler is bound to the calling thread's Looper, so this must run on a thread that has
     * one, such as the click handler above. The callback runs later, once the message is dequeued,
     * with arg1 set to the clicked view's id and obj set to the text. The method always returns
     * true.
     */
    public static boolean sendResult(String txt, View v, Handler.Callback callback) {
        Handler h = new Handler(callback);
        Message m = new Message();
        m.arg1 = v.getId();
        m.obj = txt;
        h.sendMessage(m);
        return true;
    }

}
