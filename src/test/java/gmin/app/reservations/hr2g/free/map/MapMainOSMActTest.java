/*
 * Tests the day map of appointments and supplies helpers shared with MapCustomersOSMActTest. The
 * draw helper gives the map a size and renders it off-screen, markers collects the Marker overlays
 * after a draw, and tap centres on a marker and sends it a tap at its pixel position. Appointments
 * are written directly to the table on chosen days, and open starts the map on the matching "y",
 * "m" and "d" extras. The tests check marker counts and positions, and the footer after a tap.
 * They also check that an appointment without its own point falls back to its customer's point.
 */
package gmin.app.reservations.hr2g.free.map;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.backup.DatabaseHelper;
import app.backup.ServantIds;
import gmin.app.reservations.hr2g.free.R;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class MapMainOSMActTest {

    static void draw(MapView mv) {
        mv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        mv.layout(0, 0, 480, 640);
        // Turning off the data connection keeps tile loading from reaching the network while the
        // map is drawn.
        mv.setUseDataConnection(false);
        // One draw on a 480 x 640 bitmap lets the map and its overlays lay themselves out before
        // markers are read or tapped.
        mv.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
    }

    static List<Marker> markers(MapView mv) {
        draw(mv);
        List<Marker> list = new ArrayList<>();
        // Markers keep the overlay order, which the tests use as the order in which the rows were
        // added.
        for (Overlay o : mv.getOverlays()) if (o instanceof Marker) list.add((Marker) o);
        return list;
    }

    static void tap(MapView mv, Marker m) {
        // Centring first puts the marker inside the 480 x 640 view. The redraw updates the
        // projection so toPixels returns that on-screen point.
        mv.getController().setCenter(m.getPosition());
        draw(mv);
        Point p = mv.getProjection().toPixels(m.getPosition(), null);
        long t = SystemClock.uptimeMillis();
        // The tap goes straight to the marker rather than through the map's touch dispatch.
        m.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0), mv);
    }

    /**
     * Each appointment lands on year 2031, month 4 and day d, from 9:00 to 10:00, in whatever
     * group comes first in the icon map.
     */
    private static void add(DatabaseHelper db, int d, double lat, double lng, String persons, String note) {
        Context c = RuntimeEnvironment.getApplication();
        ContentValues cv = new ContentValues();
        cv.put(c.getString(R.string.tc_rsv_year), 2031);
        cv.put(c.getString(R.string.tc_rsv_month), 4);
        cv.put(c.getString(R.string.tc_rsv_day), d);
        cv.put(c.getString(R.string.tc_rsv_hour), 9);
        cv.put(c.getString(R.string.tc_rsv_minute), 0);
        cv.put(c.getString(R.string.tc_rsv_end_hour), 10);
        cv.put(c.getString(R.string.tc_rsv_end_minute), 0);
        // The group is the first key the icon map yields, so it depends on that map's iteration
        // order.
        cv.put(c.getString(R.string.tc_rsv_grp_id), ServantIds.getServantIconMap(c, db).keySet().iterator().next());
        cv.put(c.getString(R.string.tc_rsv_persons_list), persons);
        cv.put(c.getString(R.string.tc_rsv_note), note);
        cv.put(c.getString(R.string.tc_rsv_loc_lat), lat);
        cv.put(c.getString(R.string.tc_rsv_loc_lng), lng);
        db.getWritableDatabase().insert(c.getString(R.string.db_tbl_appointment), null, cv);
    }

    private static MapMainOSMAct open(int d) {
        // The same year, month and day values as in add are passed, so the map opens on the day
        // the appointments were written to.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MapMainOSMAct.class).putExtra("y", 2031).putExtra("m", 4).putExtra("d", d);
        return Robolectric.buildActivity(MapMainOSMAct.class, in).setup().get();
    }

    /** A day with two located appointments: two markers at their points; a tap opens the footer with that appointment. */
    @Test
    public void dayMarkersAndFooter() {
        DatabaseHelper db = TestDb.seed();
        add(db, 14, 50.1, 19.9, "", "first");
        add(db, 14, 50.2, 20.0, "", "second");
        // The third appointment has -1, -1 and no persons, so it must produce no marker, which
        // leaves 2.
        add(db, 14, -1, -1, "", "nowhere");
        MapMainOSMAct act = open(14);
        MapView mv = act.findViewById(R.id.map_view);

        List<Marker> ms = markers(mv);
        assertEquals(2, ms.size());
        // Marker order follows insertion order: index 0 is "first" at latitude 50.1, and index 1
        // is "second" at longitude 20.0.
        assertEquals(50.1, ms.get(0).getPosition().getLatitude(), 1e-9);
        assertEquals(20.0, ms.get(1).getPosition().getLongitude(), 1e-9);

        tap(mv, ms.get(0));
        assertEquals(View.VISIBLE, act.findViewById(R.id.listview_footerA).getVisibility());
        // The tap on the first marker shows its note, "first", in the footer.
        assertEquals("first", ((TextView) act.findViewById(R.id.fotter_text)).getText().toString());
    }

    /** Without its own point an appointment takes its customer's; with neither it gets no marker. */
    @Test
    public void customerPointOrNoMarker() {
        DatabaseHelper db = TestDb.seed();
        Context c = RuntimeEnvironment.getApplication();
        long cu = db.getWritableDatabase().insert(c.getString(R.string.db_tbl_user), null, customer(c, "Anna", 48.5, 16.5));
        // The persons list holds just the customer's id as a string, so the marker must take
        // Anna's point, latitude 48.5.
        add(db, 15, -1, -1, "" + cu, "at customer");
        add(db, 16, -1, -1, "", "nowhere");

        List<Marker> ms = markers((MapView) open(15).findViewById(R.id.map_view));
        assertEquals(1, ms.size());
        assertEquals(48.5, ms.get(0).getPosition().getLatitude(), 1e-9);
        // Day 16's appointment has neither its own point nor a customer, so the map for that day
        // has no markers.
        assertEquals(0, markers((MapView) open(16).findViewById(R.id.map_view)).size());
    }

    /**
     * Builds, but does not insert, a customer named "Nowak" at the given point with empty phone,
     * email, address and note. Callers insert it into the user table themselves.
     */
    static ContentValues customer(Context c, String name, double lat, double lng) {
        ContentValues cv = new ContentValues();
        // A new DatabaseHelper is opened from the context just to read the groups. The group is
        // the first key the icon map yields.
        cv.put(c.getString(R.string.tc_user_group_id), ServantIds.getServantIconMap(c, new DatabaseHelper(c)).keySet().iterator().next());
        cv.put(c.getString(R.string.tc_user_name), name);
        cv.put(c.getString(R.string.tc_user_surname), "Nowak");
        cv.put(c.getString(R.string.tc_user_tel_no), "");
        cv.put(c.getString(R.string.tc_user_email), "");
        cv.put(c.getString(R.string.tc_user_address), "");
        cv.put(c.getString(R.string.tc_user_note), "");
        cv.put(c.getString(R.string.tc_user_loc_lat), lat);
        cv.put(c.getString(R.string.tc_user_loc_lng), lng);
        return cv;
    }
}
