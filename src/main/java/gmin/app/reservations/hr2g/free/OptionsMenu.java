package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Handler;

import app.backup.ClickableListPopup;

/** The main screen's options popup; the tapped entry's id (app_opt_*) reaches the callback as arg1. */
public class OptionsMenu {

    public void show(Activity activity, Handler.Callback callback) {
        // Anchored to hour_btns_topSpare, so the activity's layout must contain that view. The id
        // array lists the entries whose taps reach the callback.
        ClickableListPopup.showListPopup(activity, callback, R.layout.app_opt_menu,
                new int[]{R.id.app_opt_search, R.id.app_opt_save2file, R.id.app_opt_settings, R.id.app_opt_customers,
                        R.id.app_opt_grpmsg, R.id.app_opt_mapView, R.id.app_opt_dayWeekSwitch, R.id.app_opt_tasks},
                activity.getString(R.string.app_options_label_text), activity.findViewById(R.id.hour_btns_topSpare));
    }
}
