/*
 * Tests the customer map. It checks that it shows one marker per customer with a location and that
 * tapping a marker fills the footer. The expected marker count is read from the database, so
 * customers already in the seed count too. It relies on MapMainOSMActTest's helpers to build
 * customers, collect markers and deliver taps.
 */
package gmin.app.reservations.hr2g.free.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.backup.DatabaseHelper;
import gmin.app.reservations.hr2g.free.R;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class MapCustomersOSMActTest {

    /** One marker per located customer; a tap shows that customer in the footer (rows hidden for one come back for the next). */
    @Test
    public void markerPerLocatedCustomer() {
        DatabaseHelper db = TestDb.seed();
        Context c = RuntimeEnvironment.getApplication();
        String tbl = c.getString(R.string.db_tbl_user);
        db.getWritableDatabase().insert(tbl, null, MapMainOSMActTest.customer(c, "Anna", 48.5, 16.5));
        // A customer at -1, -1 counts as having no location, so "Nobody" must get no marker.
        db.getWritableDatabase().insert(tbl, null, MapMainOSMActTest.customer(c, "Nobody", -1, -1));
        // A row counts as located when either coordinate differs from -1, the same rule the marker
        // count is checked against.
        Cursor cur = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + tbl + " WHERE "
                + c.getString(R.string.tc_user_loc_lat) + " <> -1 OR " + c.getString(R.string.tc_user_loc_lng) + " <> -1", null);
        cur.moveToFirst();
        int located = cur.getInt(0);
        cur.close();

        MapCustomersOSMAct act = Robolectric.buildActivity(MapCustomersOSMAct.class).setup().get();
        MapView mv = act.findViewById(R.id.map_view);
        List<Marker> ms = MapMainOSMActTest.markers(mv);
        assertEquals(located, ms.size());
        // Anna was inserted last among located customers, since "Nobody" adds no marker, so her
        // marker is last in overlay order.
        Marker anna = ms.get(ms.size() - 1);
        assertEquals(48.5, anna.getPosition().getLatitude(), 1e-9);

        MapMainOSMActTest.tap(mv, anna);
        assertEquals(View.VISIBLE, act.findViewById(R.id.listview_footerA).getVisibility());
        assertTrue(((TextView) act.findViewById(R.id.fotter_cu_name_tv)).getText().toString().contains("Anna"));
        // Anna's email is empty, so the footer hides the email line.
        assertEquals(View.GONE, act.findViewById(R.id.fotter_cu_email_tv).getVisibility());

        // Tapping the first located customer then shows the email line again, so a line hidden for
        // one customer does not stay hidden for the next.
        MapMainOSMActTest.tap(mv, ms.get(0));
        assertEquals(View.VISIBLE, act.findViewById(R.id.fotter_cu_email_tv).getVisibility());
    }
}
