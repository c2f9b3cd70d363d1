package todolist;

import android.app.Activity;
import android.os.Handler;

import app.backup.ClickableListPopup;

import gmin.app.reservations.hr2g.free.R;

/**
 * The to-do list's menu: what to show, done tasks, list length, save to file and history. The
 * tapped item's id arrives at the callback as arg1.
 */
public class OptionsMenu {

    public void show(Activity activity, Handler.Callback callback) {
        // The popup is anchored at menu_btn, so that view must be in the activity's current
        // layout. The list is titled with the Tasks string.
        ClickableListPopup.showListPopup(activity, callback, R.layout.todo_options_menu,
                new int[]{R.id.act_opt_what2show, R.id.act_opt_showDone, R.id.act_opt_listLength,
                        R.id.act_opt_save2file, R.id.act_opt_history},
                activity.getString(R.string.text_Tasks), activity.findViewById(R.id.menu_btn));
    }
}
