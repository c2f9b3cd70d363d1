/*
 * Prepares search results and fills their expanded detail rows. queryResults adjusts the query for
 * each grouping mode and passes the lookup to AppointmentDb. fillRowDetails loads one appointment,
 * writes its date, duration, participants, services, notes and location into the given layout, and
 * reads stored preferences to decide whether title and note matches are highlighted.
 * snippetWithHighlight turns a text and a query into a SpannableString that may be shortened, with
 * every case-insensitive match colored.
 */
package app.search;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.GroupBy;
import app.backup.ThemeUtils;

public class SearchResultHelper {

    /**
     * Replaces newlines with spaces, shifts the text so the first match is not past half the
     * width, cuts it to width characters plus an ellipsis, then marks matches. With width 10 and
     * input "abcdefghij query", the match starts at 11, past 5, so out becomes "...ghij query" (13
     * chars) and then "...ghij qu...". The width counts the leading ellipsis.
     */
    private static SpannableString snippetWithHighlight(Context context, String input, String query, int width, boolean markQueryInText) {

        String out = input.replace("\n", " ");

        // keep the first match visible when it lies past half the width
        int queryStart = out.toLowerCase().indexOf(query.toLowerCase());
        if (queryStart > width / 2) {
            out = "..." + out.substring(out.toLowerCase().indexOf(query.toLowerCase()) - (width / 2));
        }
        if (out.length() > width) {
            out = out.substring(0, width) + "...";
        }

        SpannableString spannable = new SpannableString(out);

        // Highlighting turned off, or a query with fewer than two characters after trimming,
        // returns the snippet unstyled.
        if (
            !markQueryInText
            ||
            query.trim().length() < 2
        ) {
            return spannable;
        }

        int matchTextColor = ThemeUtils.getThemeAttrColor(context, R.attr.textGreenColor);
        int currentUiMode = ThemeUtils.getUiTheme(context);
        // Theme values of 4 and above use the red text attribute for matched text instead of the
        // green one.
        if (currentUiMode >= 4) {
            matchTextColor = ThemeUtils.getThemeAttrColor(context, R.attr.textRedColor);
        }


        int searchStartAt = 0;
        // Each pass looks for the next match from searchStartAt and advances one character, so
        // overlapping matches are marked too: query "aa" in "aaa" spans 0–2 and 1–3. When no match
        // is left, searchStartAt jumps to the end and the loop stops.
        while (searchStartAt < out.length()) {
            queryStart = out.toLowerCase().indexOf(query.toLowerCase(), searchStartAt);
            if (queryStart >= 0) {
                // Alpha 51 of 255 gives a translucent gray behind each match, with the theme color
                // on the text itself.
                int matchBackgroundColor = Color.argb(51, 187, 187, 187);
                searchStartAt = queryStart + 1;

                spannable.setSpan(new BackgroundColorSpan(matchBackgroundColor), queryStart, queryStart + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(matchTextColor), queryStart, queryStart + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else {
                searchStartAt = spannable.length();
            }
        }

        return spannable;
    }

    /**
     * Returns an empty list for BY_SERVICE, for any mode not handled here, and for a text search
     * with a null or empty query. User and group modes pass an empty query together with groupId
     * and the from/to range.
     */
    public ArrayList<SearchResult> queryResults(long groupId, GroupBy groupBy, Handler uiHandler, Activity activity, DatabaseHelper databaseHelper, ContentValues contentValues, long from, long to, String query) {
        ArrayList<SearchResult> result = new ArrayList<>();

        if (groupBy == GroupBy.BY_SERVICE) {
            return result;
        }
        else if (groupBy == GroupBy.BY_USER || groupBy == GroupBy.BY_GROUP) {
            query = "";
        }
        else if (groupBy == GroupBy.BY_TEXT) {
            if (query == null || query.isEmpty()) {
                return result;
            }
            // escape LIKE wildcards
            query = query.replace("%", "\\%");
            // For example, "50%_off" becomes "50\%\_off" before it is passed to the search.
            query = query.replace("_", "\\_");
        }
        else {
            return result;
        }

        // The list returned by AppointmentDb.searchAppointments replaces the empty one and is
        // returned unchanged.
        result = AppointmentDb.searchAppointments(
            activity,
            databaseHelper,
            groupBy,
            query,
            groupId,
            from,
            to
        );


        return result;
    }

    /**
     * Fills the expanded detail block for one appointment, found by appointmentId. Each optional
     * field's view is hidden when its value is null or empty, so a recycled layout never shows
     * stale text. If the appointment is missing, the views are left as they were.
     */
    public void fillRowDetails(Activity activity, DatabaseHelper databaseHelper, LinearLayout layout, long appointmentId, String queryString) {
        // All three preferences default to true, so with no stored values highlighting applies to
        // both the title and the note.
        SharedPreferences shPref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        boolean highlightSearchText = shPref.getBoolean(activity.getString(R.string.appShPref_highlightText), true);

        boolean searchInTitle = shPref.getBoolean(activity.getString(R.string.appShPref_searchInTitle), true);
        boolean searchInDescr = shPref.getBoolean(activity.getString(R.string.appShPref_searchInDescr), true);

        ContentValues appointmentData = AppointmentDb.getAppointment(appointmentId, activity, databaseHelper);
        if (appointmentData == null) {
            return;
        }

        // The start time is rebuilt from the stored year, month, day, hour and minute fields on
        // top of the current time, with seconds set to zero.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.YEAR, appointmentData.getAsInteger(activity.getString(R.string.tc_rsv_year)));
        calendar.set(Calendar.MONTH, appointmentData.getAsInteger(activity.getString(R.string.tc_rsv_month)));
        calendar.set(Calendar.DAY_OF_MONTH, appointmentData.getAsInteger(activity.getString(R.string.tc_rsv_day)));
        calendar.set(Calendar.HOUR_OF_DAY, appointmentData.getAsInteger(activity.getString(R.string.tc_rsv_hour)));
        calendar.set(Calendar.MINUTE, appointmentData.getAsInteger(activity.getString(R.string.tc_rsv_minute)));

        String s = appointmentData.getAsString(activity.getString(R.string.tc_rsv_title));
        if (s != null && !s.isEmpty()) {
            if (queryString == null || queryString.isEmpty())
                ((TextView)layout.findViewById(R.id.rsv_title_tv)).setText(s);
            else {
                // Width 10000 keeps nearly the whole title, but text before a match that starts
                // past position 5000 is still cut off.
                SpannableString spannableString =
                    snippetWithHighlight(activity, s, queryString, 10000, searchInTitle && highlightSearchText);

                ((TextView)layout.findViewById(R.id.rsv_title_tv)).setText(spannableString);
            }
            layout.findViewById(R.id.rsv_title_tv).setVisibility(View.VISIBLE);
        }
        else {
            layout.findViewById(R.id.rsv_title_tv).setVisibility(View.GONE);
        }

        // The date line is followed by a newline and a space, then the duration computed from the
        // start hour and minute to the stored end hour and minute.
        s = DateTimeUtils.formatDateTime(activity, calendar);
        s += "\n ";
        s += DateTimeUtils.formatDuration(
                activity,
                DateTimeUtils.minutesBetween(
                    appointmentData.getAsInteger(activity.getString(R.string.tc_rsv_hour)),
                    appointmentData.getAsInteger(activity.getString(R.string.tc_rsv_minute)),
                    appointmentData.getAsInteger(activity.getString(R.string.tc_rsv_end_hour)),
                    appointmentData.getAsInteger(activity.getString(R.string.tc_rsv_end_minute))
                )
        );
        ((TextView)layout.findViewById(R.id.rsv_date_dur_tv)).setText(s);
        layout.findViewById(R.id.rsv_date_dur_tv).setVisibility(View.VISIBLE);

        // Participants come from the stored person list mapped to display names; a null or empty
        // result hides the view.
        String displayNamesList = ContactHelper.getDisplayNames(
            activity,
            databaseHelper,
            appointmentData.getAsString(activity.getString(R.string.tc_rsv_persons_list))
        );
        if (displayNamesList == null || displayNamesList.isEmpty()) {
            layout.findViewById(R.id.participants_tv).setVisibility(View.GONE);
        }
        else {
            ((TextView)layout.findViewById(R.id.participants_tv)).setText(displayNamesList);
            layout.findViewById(R.id.participants_tv).setVisibility(View.VISIBLE);
        }

        // The summary text is read from its "txt" key; the services view shows only when both the
        // raw services field and that text are non-empty.
        ContentValues reservationDataValues =
            AppointmentDb.buildServicesSummary(
                appointmentData.getAsString(activity.getString(R.string.tc_rsv_srvcs)),
                activity,
                databaseHelper
            );
        String servicesInfo = "";
        if (reservationDataValues != null && reservationDataValues.containsKey("txt")) {
            servicesInfo = reservationDataValues.getAsString("txt");
        }
        if (
            ! appointmentData.getAsString(activity.getString(R.string.tc_rsv_srvcs)).isEmpty()
            && ! servicesInfo.isEmpty()
        ) {
            ((TextView)layout.findViewById(R.id.rsv_srvcs_tv)).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.rsv_srvcs_tv)).setText(servicesInfo);
        }
        else {
            ((TextView)layout.findViewById(R.id.rsv_srvcs_tv)).setVisibility(View.GONE);
        }

        s = appointmentData.getAsString(activity.getString(R.string.tc_rsv_note));
        if (s == null || s.isEmpty()) {
            layout.findViewById(R.id.rsv_descr_tv).setVisibility(View.GONE);
        }
        else {
            SpannableString spannableString;
            if (queryString == null || queryString.isEmpty()) {
                ((TextView) layout.findViewById(R.id.rsv_descr_tv)).setText(s);
            }
            else {
                // Note matches are highlighted only when searchInDescr is on, and title matches
                // above only when searchInTitle is on; both also need highlightSearchText.
                spannableString = snippetWithHighlight(activity, s, queryString, 10000, searchInDescr && highlightSearchText);
                ((TextView) layout.findViewById(R.id.rsv_descr_tv)).setText(spannableString);
            }
            layout.findViewById(R.id.rsv_descr_tv).setVisibility(View.VISIBLE);
        }

        // The progress note is shown as plain text and is never highlighted.
        s = appointmentData.getAsString(activity.getString(R.string.tc_rsv_progress_note));
        if (s == null || s.isEmpty()) {
            layout.findViewById(R.id.rsv_progress_tv).setVisibility(View.GONE);
        }
        else {
            ((TextView)layout.findViewById(R.id.rsv_progress_tv)).setText(s);
            layout.findViewById(R.id.rsv_progress_tv).setVisibility(View.VISIBLE);
        }

        // -1 / -1 marks an unset location
        if (
            appointmentData.getAsDouble(activity.getString(R.string.tc_rsv_loc_lat)) != null
                &&
                appointmentData.getAsDouble(activity.getString(R.string.tc_rsv_loc_lng)) != null
                &&
                (appointmentData.getAsDouble(activity.getString(R.string.tc_rsv_loc_lat)) != -1
                    ||
                appointmentData.getAsDouble(activity.getString(R.string.tc_rsv_loc_lng)) != -1
                )
        ) {
            // A location counts as set when both values exist and they are not both -1, so lat 0
            // with lng -1 still shows. Tapping opens the map with both coordinates under request
            // code 9084.
            layout.findViewById(R.id.location_ll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, MapItemLocationAct.class);
                    intent.putExtra("lat", appointmentData.getAsDouble(activity.getString(R.string.tc_rsv_loc_lat)));
                    intent.putExtra("lng", appointmentData.getAsDouble(activity.getString(R.string.tc_rsv_loc_lng)));
                    activity.startActivityForResult(intent, 9084);
                }
            });

            layout.findViewById(R.id.location_ll).setVisibility(View.VISIBLE);
        }
        else {
            layout.findViewById(R.id.location_ll).setVisibility(View.GONE);
        }
    }


}
