/*
 * Shows a popup built from a given layout and turns a tap on any listed button id into a Handler
 * message whose arg1 is that view's id. The popup is dismissed before the message is posted, so
 * the callback runs after the popup has closed.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import dialog.PopupDialog;

public class ClickableListPopup {

    /**
     * Posts the message rather than calling the callback directly, so the callback runs on a later
     * turn of this thread's Looper; always returns true.
     */
    public static boolean reportViewClick(View v, Handler.Callback callback) {
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = v.getId();
        h.sendMessage(msg);
        return true;
    }

    public static void showListPopup(final Activity context, final Handler.Callback callback, int list_dlg_layout_id,
                                int[] btnids, String title, View parent) {

        final PopupDialog popup = new PopupDialog();
        popup.create(context, list_dlg_layout_id);
        View layout = popup.getContentView();
        final PopupWindow window = popup.getPopupWindow();

        popup.setTitle(title);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                window.dismiss();
                reportViewClick(view, callback);
            }
        };

        for(int id: btnids)
            layout.findViewById(id).setOnClickListener(listener);

        popup.show(context, parent,  ThemeUtils.getUiTheme(context));
    }
}
