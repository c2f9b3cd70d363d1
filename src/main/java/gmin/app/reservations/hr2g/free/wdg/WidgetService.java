package gmin.app.reservations.hr2g.free.wdg;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.AppointmentListFactory;
import gmin.app.reservations.hr2g.free.R;

/**
 * Serves the widget's list: one row holding the selected day's timeline bitmap.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each widget's intent, which carries its id, gets its own factory.
        return new AppointmentListFactory(getApplicationContext(), intent);
    }

    /** Makes every widget on the home screen reload its list. */
    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
        // Without any placed widget there is nothing to notify.
        if (ids != null && ids.length > 0) {
            manager.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        }
    }
}
