/*
 * Builds the home-screen widget's views: a header with today's weekday and date, a list whose rows
 * come from WidgetService, and one PendingIntent, shared by the header and the list rows, that
 * opens the main screen at that day. onUpdate rebuilds the views of each given widget and then
 * asks for the list data to be reloaded, while an options change only reloads the data. The static
 * size helpers read the first widget found for this provider.
 */
package gmin.app.reservations.hr2g.free.wdg;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.Calendar;

import app.backup.DateTimeUtils;
import gmin.app.reservations.hr2g.free.R;

/**
 * The home-screen widget: a date header over a list served by WidgetService; tapping either opens
 * the main screen at the shown day.
 */
public class MyAppWidgetProvider extends AppWidgetProvider {

    /** The main screen, which the widget opens. */
    public static final String MAIN_SCREEN_CLASS = "gmin.app.reservations.hr2g.free.CsAppMl21Activity";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId));
        }
        // After the views are replaced, the list factories are told to load their data again.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        // A resize or other options change keeps the built views and only reloads the list rows.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list);
    }

    private static RemoteViews buildViews(Context context, int appWidgetId) {
        Calendar day = Calendar.getInstance();
        // getSelectedDate returns the current time, so the header and the tap extras always show
        // the day of the last rebuild.
        day.setTimeInMillis(getSelectedDate());
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        views.setTextViewText(R.id.widget_date_tv,
                DateTimeUtils.formatWeekday(context, day) + " - " + DateTimeUtils.formatDayMonthYear(context, day));

        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Setting the data URI from the intent's own extras makes each widget id give a distinct
        // intent. Intent matching ignores extras, so without this all widgets could share one list
        // factory.
        serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.widget_list, serviceIntent);

        Intent openIntent = new Intent().setClassName(context, MAIN_SCREEN_CLASS);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The month extra is Calendar's zero-based month.
        openIntent.putExtra("y", day.get(Calendar.YEAR));
        openIntent.putExtra("m", day.get(Calendar.MONTH));
        openIntent.putExtra("d", day.get(Calendar.DAY_OF_MONTH));
        // mutable: the row's fill-in intent adds its extra to it
        PendingIntent openPending = PendingIntent.getActivity(context, appWidgetId, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // The widget id is the request code, so each widget keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras with the day of the latest rebuild.
        views.setPendingIntentTemplate(R.id.widget_list, openPending);
        views.setOnClickPendingIntent(R.id.widget_date_tv, openPending);
        return views;
    }

    public static int getWidgetWidth(Context context) {
        // The width uses the minimum-width option and the height uses the maximum-height option.
        return getWidgetSize(context, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    }

    public static int getWidgetHeight(Context context) {
        return getWidgetSize(context, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
    }

    /** The shown day: today. */
    public static long getSelectedDate() {
        return System.currentTimeMillis();
    }

    /**
     * The first widget's size in pixels from its options (given in dp), else from its provider
     * info; 0 without a widget.
     */
    private static int getWidgetSize(Context context, String option) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return 0;
        }
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
        if (ids == null || ids.length == 0) {
            return 0;
        }
        // Reads only the first widget's option. Example: 100 dp at density 2.0 gives 200 px, and
        // 101 dp at 1.5 gives 151.5, which the cast truncates to 151.
        int sizeDp = manager.getAppWidgetOptions(ids[0]).getInt(option, 0);
        if (sizeDp > 0) {
            return (int) (sizeDp * context.getResources().getDisplayMetrics().density);
        }
        AppWidgetProviderInfo info = manager.getAppWidgetInfo(ids[0]);
        if (info == null) {
            return 0;
        }
        // Without a stored option, only the minimum-width option maps to info.minWidth. Every
        // other option, including the maximum height, falls back to info.minHeight.
        return option.equals(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) ? info.minWidth : info.minHeight;
    }
}
