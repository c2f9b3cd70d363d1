package gmin.app.reservations.hr2g.free.map;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import java.util.Calendar;
import java.util.HashMap;

import app.backup.ContactEntry;
import app.backup.DatabaseHelper;
import app.backup.ServantIds;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;

/**
 * The appointments of one day (extras y, m, d; m zero-based) as markers coloured by group. A
 * marker tap shows the appointment in the footer; a tap on the footer centres the map on it.
 */
public class MapMainOSMAct extends OsmMapActivity {

    private DatabaseHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = new DatabaseHelper(this);
        mapView = MapItemLocationAct.openMap(this, R.layout.map_main_osm_act);

        Calendar cal = Calendar.getInstance();
        int y = getIntent().getIntExtra("y", cal.get(Calendar.YEAR));
        // Months are zero-based like Calendar.MONTH, so 0 means January.
        int m = getIntent().getIntExtra("m", cal.get(Calendar.MONTH));
        int d = getIntent().getIntExtra("d", cal.get(Calendar.DAY_OF_MONTH));

        HashMap<Long, Integer> groupIcons = ServantIds.getServantIconMap(this, dbHelper);
        // Appointments whose location is -1 / -1 get no marker, because addMarker skips them.
        for (ContactEntry entry : AppointmentDb.getAppointmentsForDate(this, dbHelper, y, m, d)) {
            final long id = entry.getId();
            ContentValues loc = AppointmentDb.getAppointmentLocation(id, this, dbHelper);
            MapItemLocationAct.addMarker(mapView, loc.getAsDouble("lat"), loc.getAsDouble("lng"),
                    groupIcons.get(entry.getValues().getAsLong(getString(R.string.tc_rsv_grp_id))),
                    entry.getValues().getAsString(getString(R.string.tc_rsv_title)),
                    () -> AppointmentDb.fillFooterInfo(id, this, dbHelper, true));
        }
        // Zoom 13 centred on the first appointment, or the world view when the day has no located
        // appointment.
        MapItemLocationAct.showMarkers(mapView, 13.0);
    }

    /** Centres the map on the appointment the footer shows. */
    public void onFooterClick(long apptId, View footerC) {
        ContentValues loc = AppointmentDb.getAppointmentLocation(apptId, this, dbHelper);
        mapView.getController().animateTo(new GeoPoint(loc.getAsDouble("lat"), loc.getAsDouble("lng")));
    }
}
