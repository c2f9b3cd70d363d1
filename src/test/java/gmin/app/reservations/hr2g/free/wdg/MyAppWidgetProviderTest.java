/*
 * Robolectric tests of the home-screen widget. setUp seeds the database, creates a widget from
 * app_widget, sets its size options and builds the WidgetService factory for that widget id.
 * rowBitmap renders the factory's first row and takes the bitmap from its image view. The tests
 * check that the day's row is drawn at the widget width with blocks in group colours, that a newly
 * inserted appointment makes the drawn day taller after a refresh, and that the list's click
 * template opens the main screen at today.
 */
package gmin.app.reservations.hr2g.free.wdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.HashSet;

import app.backup.DatabaseHelper;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyAppWidgetProviderTest {

    private Application app;
    private DatabaseHelper db;
    private AppWidgetManager widgets;
    private int widgetId;
    private RemoteViewsService.RemoteViewsFactory factory;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = TestDb.seed();
        widgets = AppWidgetManager.getInstance(app);
        widgetId = Shadows.shadowOf(widgets).createWidget(MyAppWidgetProvider.class, R.layout.app_widget);
        Bundle size = new Bundle();
        // Width 300 is given in dp; the row bitmap is expected that wide in pixels, for example
        // 450 at density 1.5.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        widgets.updateAppWidgetOptions(widgetId, size);
        // The factory is built directly from the service for this widget id and started with
        // onCreate, so the tests call its methods themselves.
        factory = Robolectric.buildService(WidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        factory.onCreate();
    }

    private Bitmap rowBitmap() {
        RemoteViews row = factory.getViewAt(0);
        // The RemoteViews are applied under a new FrameLayout parent to get real views to read the
        // image from.
        ImageView image = row.apply(app, new FrameLayout(app)).findViewById(R.id.widget_row_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void rowShowsTodaysAppointments() {
        // A single row is expected, for today.
        assertEquals(1, factory.getCount());
        Bitmap day = rowBitmap();
        assertEquals((int) (300 * app.getResources().getDisplayMetrics().density), day.getWidth());
        // the seeded appointments are drawn as blocks in their groups' colours
        HashSet<Integer> groupColours = new HashSet<>();
        for (int n = 1; n <= 15; n++) {
            // Colours are looked up by name, cu_group1_lColor to cu_group15_lColor; a missing name
            // would give id 0 and getColor would throw.
            groupColours.add(app.getColor(app.getResources().getIdentifier("cu_group" + n + "_lColor", "color", app.getPackageName())));
        }
        int blockPixels = 0;
        // Only exact colour matches count, so blended edge pixels are left out; more than 1000
        // matching pixels are expected from the seeded blocks.
        for (int x = 0; x < day.getWidth(); x++) {
            for (int y = 0; y < day.getHeight(); y++) {
                blockPixels += groupColours.contains(day.getPixel(x, y)) ? 1 : 0;
            }
        }
        assertTrue(blockPixels > 1000);
    }

    @Test
    public void refreshAfterANewAppointmentRedrawsTheDay() {
        int before = rowBitmap().getHeight();
        Calendar today = Calendar.getInstance();
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_rsv_year), today.get(Calendar.YEAR));
        cv.put(app.getString(R.string.tc_rsv_month), today.get(Calendar.MONTH));
        cv.put(app.getString(R.string.tc_rsv_day), today.get(Calendar.DAY_OF_MONTH));
        // An 18:00 to 19:00 appointment today in group 1; the row bitmap is expected taller
        // afterwards.
        cv.put(app.getString(R.string.tc_rsv_hour), 18);
        cv.put(app.getString(R.string.tc_rsv_minute), 0);
        cv.put(app.getString(R.string.tc_rsv_end_hour), 19);
        cv.put(app.getString(R.string.tc_rsv_end_minute), 0);
        cv.put(app.getString(R.string.tc_rsv_grp_id), 1);
        AppointmentDb.insertAppointment(cv, Robolectric.buildActivity(Activity.class).get(), db);
        WidgetService.refreshWidgets(app);
        // The factory built in setUp is reloaded explicitly, so rowBitmap below renders data that
        // includes the new appointment.
        factory.onDataSetChanged();
        assertTrue(rowBitmap().getHeight() > before);
    }

    @Test
    public void tappingTheDayOpensTheMainScreenAtIt() throws Exception {
        View widget = Shadows.shadowOf(widgets).getViewFor(widgetId);
        // The test reads the list's click template from the list view's tag.
        PendingIntent template = (PendingIntent) widget.findViewById(R.id.widget_list).getTag();
        // the row's fill-in intent, as AppointmentListFactory gives it
        template.send(app, 0, new Intent().putExtra("132", 0));
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        // The opened activity must be the main screen class at today's day of month, with the
        // fill-in extra passed through unchanged.
        assertEquals(MyAppWidgetProvider.MAIN_SCREEN_CLASS, opened.getComponent().getClassName());
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), opened.getIntExtra("d", -1));
        assertEquals(0, opened.getIntExtra("132", -1));
    }
}
