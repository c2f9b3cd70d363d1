package gmin.app.reservations.hr2g.free.map;

import java.util.Locale;

/**
 * Location texts for messages.
 */
public class GeoUtils {

    /**
     * The text for the location placeholder of a message: a map link to the point, or "" when
     * there is no location (a missing value, or -1 / -1).
     */
    public static String formatLocation(Double lat, Double lng) {
        if (lat == null || lng == null) return "";
        // -1 / -1 is the "no location" value the map screens use too.
        if (lat == -1 && lng == -1) return "";
        // Locale.US keeps a dot as the decimal separator in the link, whatever the device
        // language.
        return String.format(Locale.US, "https://www.openstreetmap.org/?mlat=%.6f&mlon=%.6f", lat, lng);
    }
}
