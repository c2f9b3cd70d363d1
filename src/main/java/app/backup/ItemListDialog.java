/*
 * Shows a popup list of choices for one setting, picked by a MODE_ constant: the seven list
 * sections in common_list_dialog are hidden, then the one for the mode is shown. Tapping a Button
 * in that section dismisses the popup and posts a message with the button id in arg1 and its text
 * in obj. MODE_DURATION and MODE_AUTO_DURATION share the duration section and differ only in
 * whether its auto row is shown and wired.
 */
package app.backup;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;

import dialog.PopupDialog;

public class ItemListDialog {

    static public int MODE_TIMESLOT = 1;
    static public int MODE_DURATION = 2;
    static public int MODE_AUTO_DURATION = 3;
    static public int MODE_DELETE_AFTER = 4;
    static public int MODE_BUTTON_TEXT = 5;
    static public int MODE_WEEKS = 6;
    static public int MODE_GROUP_MSG = 7;
    static public int MODE_LABEL_TYPE = 8;


    /**
     * obj is the button's label for Button views and an empty string for anything else, such as
     * the auto row, so for those only arg1 identifies the choice.
     */
    public static boolean reportItemClick(View btnVw, Handler.Callback callback){
        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = btnVw.getId();
        msg.obj = "";
        if(btnVw instanceof Button) msg.obj = ((Button)btnVw).getText().toString();
        h.sendMessage(msg);
        return true;
    }

    public static void showItemList(final Activity context, View anchorView, String title, int mode,
                                    final Handler.Callback callback) {

        final PopupDialog popupDialog = new PopupDialog();
        popupDialog.create(context, R.layout.common_list_dialog);
        View layout = popupDialog.getContentView();
        final PopupWindow w = popupDialog.getPopupWindow();

        popupDialog.setTitle(title);

        ((LinearLayout) layout.findViewById(R.id.items_list_calTimeslot)).setVisibility(View.GONE);
        ((LinearLayout) layout.findViewById(R.id.items_list_rsvDur)).setVisibility(View.GONE);
        ((LinearLayout) layout.findViewById(R.id.items_list_deleteAfter)).setVisibility(View.GONE);
        ((LinearLayout) layout.findViewById(R.id.items_list_rsvBtnText)).setVisibility(View.GONE);
        ((LinearLayout) layout.findViewById(R.id.items_list_numOfWeeks)).setVisibility(View.GONE);
        ((LinearLayout) layout.findViewById(R.id.items_list_webCalLabelType)).setVisibility(View.GONE);
        ((LinearLayout) layout.findViewById(R.id.items_list_grpmsg_mode)).setVisibility(View.GONE);

        LinearLayout listLayout;

        if(mode == MODE_TIMESLOT)
            listLayout = layout.findViewById(R.id.items_list_calTimeslot);
        else if(mode == MODE_DURATION)
            listLayout = layout.findViewById(R.id.items_list_rsvDur);
        else if(mode == MODE_AUTO_DURATION) {
            listLayout = layout.findViewById(R.id.items_list_rsvDur);
            // The auto entry is hidden here, so only explicit durations can be picked in this
            // mode.
            layout.findViewById(R.id.btn_rsvDur_auto_ll).setVisibility(View.GONE);
        }
        else if(mode == MODE_DELETE_AFTER)
            listLayout = layout.findViewById(R.id.items_list_deleteAfter);
        else if(mode == MODE_BUTTON_TEXT)
            listLayout = layout.findViewById(R.id.items_list_rsvBtnText);
        else if(mode == MODE_WEEKS)
            listLayout = layout.findViewById(R.id.items_list_numOfWeeks);
        else if(mode == MODE_GROUP_MSG)
            listLayout = layout.findViewById(R.id.items_list_grpmsg_mode);
        else if(mode == MODE_LABEL_TYPE)
            listLayout = layout.findViewById(R.id.items_list_webCalLabelType);
        else
            return; // nothing to do, no valid mode

        // A missing section returns without showing the popup, just as an unknown mode does above.
        if (listLayout == null) return; // nothing to do;

        listLayout.setVisibility(View.VISIBLE);

        // The auto row gets its own listener; the loop below only reaches direct Button children
        // of the chosen section.
        if(mode == MODE_DURATION) {
            layout.findViewById(R.id.btn_rsvDur_auto_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    w.dismiss();
                    reportItemClick(view, callback);
                }
            });
        }

        View.OnClickListener listener;
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                w.dismiss();
                reportItemClick(view, callback);
            }
        };

            // Only direct children are scanned, so Buttons nested inside inner layouts get no
            // listener.
            for(int i =0; i<listLayout.getChildCount() ; i++)
                if(listLayout.getChildAt(i) instanceof Button)
                    listLayout.getChildAt(i).setOnClickListener(listener);

            popupDialog.show(context, anchorView,  ThemeUtils.getUiTheme(context));
        }
}
