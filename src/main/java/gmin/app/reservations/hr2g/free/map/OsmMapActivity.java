package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;

import org.osmdroid.views.MapView;

/** A screen with one osmdroid map, which follows the screen's life: it loads tiles only while resumed. */
abstract class OsmMapActivity extends Activity {

    MapView mapView;

    @Override
    protected void onResume() {
        super.onResume();
        // Subclasses must set mapView in onCreate, which runs before the first onResume.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity, the reverse of onResume.
        mapView.onPause();
        super.onPause();
    }
}
