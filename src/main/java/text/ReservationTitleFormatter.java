package text;

import android.content.Context;

import app.backup.ContactHelper;
import app.backup.DatabaseHelper;

/**
 * The one-line title of a reservation: "group: customers - title", leaving out the empty parts.
 */
public class ReservationTitleFormatter {

    /**
     * E.g. group " Cut ", persons giving "Al\nBo" and title "Trim" yield "Cut: Al, Bo - Trim";
     * with no names it is "Cut: Trim". A null or blank group or title is left out.
     */
    public static String formatTitle(Context context, DatabaseHelper dbHelper, String groupName, String title, String personsCsv) {
        String names = ContactHelper.getDisplayNames(context, dbHelper, personsCsv).replace("\n", ", ");
        String text = groupName == null || groupName.trim().isEmpty() ? "" : groupName.trim() + ": ";
        text += names;
        if (title != null && !title.trim().isEmpty()) text += (names.isEmpty() ? "" : " - ") + title.trim();
        return text;
    }
}
