package gmin.app.reservations.hr2g.free.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

import java.io.File;

import app.backup.ThemeUtils;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.StorageInfo;

/**
 * Shows one location (extras lat, lng; -1/-1 = none). With l4 = 1 (pick mode, label lt) a tap
 * moves the point and OK returns lat/lng, also stored in the prefs the customer form reads.
 */
public class MapItemLocationAct extends OsmMapActivity {

    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = openMap(this, R.layout.map_item_location_act);

        // -1 / -1 is the default and means no location was given.
        double lat = getIntent().getDoubleExtra("lat", -1);
        double lng = getIntent().getDoubleExtra("lng", -1);
        boolean pickMode = getIntent().getIntExtra("l4", 0) == 1;
        ((TextView) findViewById(R.id.hdr_label)).setText(pickMode ? getIntent().getStringExtra("lt") : "");

        // The marker exists even without a location, so a tap in pick mode can place it. It is on
        // the map only once it has a real point.
        marker = newMarker(mapView, new GeoPoint(lat, lng), null);
        if (!(lat == -1 && lng == -1)) mapView.getOverlays().add(marker);
        showMarkers(mapView, 15.0);

        findViewById(R.id.cancel_btn).setOnClickListener(v -> finish());
        findViewById(R.id.ok_btn).setVisibility(pickMode ? View.VISIBLE : View.GONE);
        if (!pickMode) return;

        // Inserted at index 0, under the markers. osmdroid offers taps to the topmost overlays
        // first, so a marker tap is not taken as a move.
        mapView.getOverlays().add(0, new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                marker.setPosition(p);
                if (!mapView.getOverlays().contains(marker)) mapView.getOverlays().add(marker);
                mapView.invalidate();
                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                // Long presses are left unhandled.
                return false;
            }
        }));
        findViewById(R.id.ok_btn).setOnClickListener(v -> returnLocation());
    }

    private void returnLocation() {
        // No point was placed: the screen finishes without setResult, so the caller gets
        // RESULT_CANCELED and the prefs keep their old values.
        if (!mapView.getOverlays().contains(marker)) {
            finish();
            return;
        }
        GeoPoint p = marker.getPosition();
        // The prefs hold floats, which are less precise than the double extras. commit writes
        // before finish, so the customer form reads the new values.
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                .putFloat(getString(R.string.appShPref_retValCuGpsLat), (float) p.getLatitude())
                .putFloat(getString(R.string.appShPref_retValCuGpsLng), (float) p.getLongitude())
                .commit();
        setResult(RESULT_OK, new Intent().putExtra("lat", p.getLatitude()).putExtra("lng", p.getLongitude()));
        finish();
    }

    /** Map theme, no title, osmdroid set up, then the layout; returns its map_view. */
    static MapView openMap(Activity a, int layoutId) {
        ThemeUtils.applyMapTheme(a);
        // The window feature must be requested before setContentView.
        a.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // osmdroid's user agent; its tile cache is the folder the disk space screen measures
        Configuration.getInstance().setUserAgentValue(a.getPackageName());
        Configuration.getInstance().setOsmdroidTileCache(new File(StorageInfo.getStoragePath(a), "tiles"));
        a.setContentView(layoutId);
        return (MapView) a.findViewById(R.id.map_view);
    }

    /** A marker with the group's drawable, given a size (the group selectors have none). */
    static Marker newMarker(MapView mapView, GeoPoint p, Integer drawableId) {
        Marker marker = new Marker(mapView);
        marker.setPosition(p);
        // setLayerSize needs a LayerDrawable. The size comes from map_marker_size, so every group
        // icon is drawn alike.
        LayerDrawable icon = new LayerDrawable(new Drawable[] {
                mapView.getContext().getDrawable(drawableId == null ? R.drawable.service1_selector : drawableId) });
        int size = mapView.getResources().getDimensionPixelSize(R.dimen.map_marker_size);
        icon.setLayerSize(0, size, size);
        marker.setIcon(icon);
        // The point is the icon's centre, not its bottom edge.
        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        return marker;
    }

    /** Adds a marker that runs onTap when tapped, unless the location is -1/-1 (none). */
    static void addMarker(MapView mapView, double lat, double lng, Integer drawableId, String title, Runnable onTap) {
        if (lat == -1 && lng == -1) return;
        Marker marker = newMarker(mapView, new GeoPoint(lat, lng), drawableId);
        marker.setTitle(title);
        // Returning true marks the tap as handled by this marker.
        marker.setOnMarkerClickListener((mk, mv) -> {
            onTap.run();
            return true;
        });
        mapView.getOverlays().add(marker);
    }

    /** Centres the map on its first marker at the given zoom, or shows the world without one. */
    static void showMarkers(MapView mapView, double zoom) {
        // Overlays keep insertion order, so the first marker added is the one centred on.
        for (Object o : mapView.getOverlays()) {
            if (o instanceof Marker) {
                mapView.getController().setZoom(zoom);
                mapView.getController().setCenter(((Marker) o).getPosition());
                return;
            }
        }
        mapView.getController().setZoom(3.0);
    }
}
