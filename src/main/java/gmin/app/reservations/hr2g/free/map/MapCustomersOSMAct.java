package gmin.app.reservations.hr2g.free.map;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import java.util.HashMap;

import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.ServantIds;
import gmin.app.reservations.hr2g.free.R;

/**
 * Every customer with a stored location as a marker coloured by group. A marker tap shows the
 * customer in the footer; a tap on the footer centres the map on the customer.
 */
public class MapCustomersOSMAct extends OsmMapActivity {

    private DatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new DatabaseHelper(this);
        // openMap must run before any view lookup: it requests the window feature and sets the
        // layout.
        mapView = MapItemLocationAct.openMap(this, R.layout.map_customers_osm_act);

        // Group id to marker drawable. A group without an entry gives null, and the marker then
        // uses the default drawable.
        HashMap<Long, Integer> groupIcons = ServantIds.getServantIconMap(this, dbHelper);
        for (ContactEntry entry : ContactHelper.loadLocations(this, dbHelper)) {
            final long id = entry.getId();
            ContentValues cv = entry.getValues();
            // Customers stored at -1 / -1 get no marker, because addMarker skips them.
            MapItemLocationAct.addMarker(mapView, cv.getAsDouble(getString(R.string.tc_user_loc_lat)),
                    cv.getAsDouble(getString(R.string.tc_user_loc_lng)),
                    groupIcons.get(cv.getAsLong(getString(R.string.tc_user_group_id))),
                    ContactHelper.getDisplayName(this, dbHelper, id, 2),
                    () -> ContactHelper.showFooter(id, this, dbHelper));
        }
        // Zoom 11 centred on the first customer marker, or the world view when no marker was
        // added.
        MapItemLocationAct.showMarkers(mapView, 11.0);
    }

    /** Centres the map on the customer the footer shows. */
    public void showContactOnMap(long customerId, View anchor) {
        ContentValues loc = ContactHelper.loadCoordinates(customerId, this, dbHelper);
        mapView.getController().animateTo(new GeoPoint(loc.getAsDouble("lat"), loc.getAsDouble("lng")));
    }
}
