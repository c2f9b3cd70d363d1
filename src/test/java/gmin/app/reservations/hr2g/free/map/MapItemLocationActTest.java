/*
 * Tests the map in pick mode. A map opened on a start point receives a synthetic tap, and the test
 * checks that OK returns the tapped coordinates and stores the latitude in shared preferences.
 */
package gmin.app.reservations.hr2g.free.map;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import gmin.app.reservations.hr2g.free.R;

@RunWith(RobolectricTestRunner.class)
public class MapItemLocationActTest {

    /** Pick mode: a tap on the map moves the point, OK returns it and stores it for the customer form. */
    @Test
    public void pickReturnsTappedPoint() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), MapItemLocationAct.class)
                .putExtra("l4", 1).putExtra("lat", 52.0).putExtra("lng", 21.0).putExtra("lt", "Anna");
        MapItemLocationAct act = Robolectric.buildActivity(MapItemLocationAct.class, in).setup().get();
        MapView mv = act.findViewById(R.id.map_view);
        // The map needs a real size before its projection can turn pixels into coordinates, so it
        // is measured and laid out at 480 x 640.
        mv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        mv.layout(0, 0, 480, 640);
        // The expected point is computed from the same pixel (100, 200) before the tap, using the
        // unchanged projection.
        IGeoPoint tapped = mv.getProjection().fromPixels(100, 200);
        long t = SystemClock.uptimeMillis();
        MotionEvent tap = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 200, 0);
        // The tap goes to each overlay in order until one reports that it handled it.
        for (Overlay o : mv.getOverlays()) if (o.onSingleTapConfirmed(tap, mv)) break;

        act.findViewById(R.id.ok_btn).performClick();

        ShadowActivity sa = Shadows.shadowOf(act);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals(tapped.getLatitude(), sa.getResultIntent().getDoubleExtra("lat", 0), 1e-9);
        assertEquals(tapped.getLongitude(), sa.getResultIntent().getDoubleExtra("lng", 0), 1e-9);
        // The preference stores a float, so the latitude is cast to float and compared with a
        // looser 1e-4 tolerance.
        assertEquals((float) tapped.getLatitude(), act.getSharedPreferences(act.getPackageName(), 0)
                .getFloat(act.getString(R.string.appShPref_retValCuGpsLat), -1f), 1e-4);
    }
}
