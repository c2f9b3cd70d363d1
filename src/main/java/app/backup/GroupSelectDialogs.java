/*
 * Builds a popup listing one white-text button for each available servant and reports the chosen
 * servant's id back to the caller. showGroupSelectPopup loads the servant summaries and fills the
 * popup's item list. Each button's click dismisses the popup and hands the id to sendIdMessage,
 * which posts it through a Handler to the caller's callback. The result therefore arrives
 * asynchronously, after the click handler has returned.
 */
package app.backup;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;

import dialog.PopupDialog;


/**
 * @noinspection ALL
 */
public class GroupSelectDialogs {


    public static void showGroupSelectPopup(final Activity activity, View v, DatabaseHelper databaseHelper, Handler.Callback callback) {

        PopupDialog popupDialog = new PopupDialog();

        popupDialog.init(activity, R.layout.cu_group_select_dialog);
        final View dlgView = popupDialog.getContentView();
        final PopupWindow dlg = popupDialog.getPopupWindow();
        popupDialog.setTitle(activity.getString(R.string.text_Group));

        // The popup is set up before this load, but when the list is null or empty the method
        // returns before show, so nothing appears and the callback is never called.
        ArrayList<ContactEntry> servants = ServantIds.getServantSummaries(activity, databaseHelper);


        if (servants == null) return;
        if (servants.size() == 0) return;


        LinearLayout itemsListLl = dlgView.findViewById(R.id.items_list_ll);

        // Clearing first means only the buttons added below are listed.
        itemsListLl.removeAllViews();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Side margins are 60% and the bottom margin 52% of dialog_layout_margin, truncated to
        // int: a 20 px margin gives 12 px sides and a 10 px bottom (10.4 truncated). Every button
        // shares this one LayoutParams instance.
        lp.leftMargin = lp.rightMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 0.6f);
        lp.bottomMargin = (int) (activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 0.52f);
        lp.topMargin = 0;

        Button button;
        for (int ii = 0; ii < servants.size(); ii++) {

            // A servant whose available flag is 0 gets no button.
            if (servants.get(ii).getValues().getAsInteger(activity.getString(R.string.tc_servant_available)) == 0)
                continue;

            final long servantId = servants.get(ii).getId();
            final int servantConstId = servants.get(ii).getValues().getAsInteger(activity.getString(R.string.tc_servant_const_id));
            // Surname and name are joined with no separator.
            final String operatorName = servants.get(ii).getValues().getAsString(activity.getString(R.string.tc_servant_surname)) + servants.get(ii).getValues().getAsString(activity.getString(R.string.tc_servant_name));

            button = new Button(activity);

            button.setBackgroundResource(ServantIds.getServantIcon(activity, servantConstId));


            ThemeUtils.setTextViewStyle(activity, button, R.style.dialog_menu_item_style);

            button.setSingleLine();
            button.setEllipsize(TextUtils.TruncateAt.END);
            button.setTextColor(Color.WHITE);

            button.setText(operatorName);

            button.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();

                    sendIdMessage(v, callback, servantId);
                }
            });

            ((LinearLayout) dlgView.findViewById(R.id.items_list_ll)).addView(button, lp);
        }

        popupDialog.show(activity, v, ThemeUtils.getUiTheme(activity));
    }


    /**
     * Wraps id as a Long in msg.obj and posts it on a Handler bound to the calling thread's
     * Looper, so the callback runs on a later pass of that looper. The return is always true.
     */
    public static boolean sendIdMessage(View  v, Handler.Callback listener, long id) {


        Handler handler = new Handler(listener);

        Message msg = new Message();
        msg.obj = new Long(id);

        handler.sendMessage(msg);

        return true;
    }


}
