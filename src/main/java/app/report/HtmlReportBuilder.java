/*
 * Writes HTML reports (reservations by group, search results, full backup, day schedule, to-do
 * tasks) into an HTML folder under a chosen directory, and can then open them in ActHtmlViewerCL
 * through an intent carrying the file URI ("fp") and the theme ("thx"). The export methods follow
 * one sequence: create the folder and a FileWriter (on failure the not-saved dialog is shown and
 * the method stops), copy the raw header resource, append tables built from SQLite queries and
 * helper lookups, append the footer and closing tags, flush and close, then build the URI. The
 * full backup and the schedule share writeReservationRows. The schedule also draws absolutely
 * positioned divs through writeTimeAxis and writeDayColumn, which read and rewrite the static
 * groupColors palette. Most write errors are swallowed, so a partly written file can still reach
 * the viewer.
 */
package app.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SearchReservationActivity;
import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.ReservationWriter;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.backup.DatabaseHelper;
import app.backup.ContactEntry;
import app.backup.DateTimeUtils;
import app.backup.ThemeUtils;
import app.backup.ServantDao;
import app.backup.CustomerRepository;
import app.backup.AppConfig;
import app.backup.ServantIds;
import app.backup.ContactHelper;
import app.backup.AppointmentCache;
import app.backup.TodoTaskDb;

import storage.FileAccessHelper;

import schedule.ReservationBlock;

import text.ReservationTitleFormatter;

/**
 * Builds HTML reports and backups (reservations, tasks, services, customers, full backup,
 * daily timetable) and opens them in the built-in HTML viewer.
 */
@SuppressLint("Range")
public class HtmlReportBuilder {

    // 0 color will not be used (index 0 keep white)
    static final String[] groupColors = { "#ffffff", "#aaccaa", "#aabbfe", "#dd9988", "#cccc88",
                                        "#99cec3", "#c692de", "#db91de", "#c2d587", "#77b6c6",
                                        "#d1b777", "#b7cafa", "#a7daea", "#b1ceb7", "#fba7da",
                                        "#e7b1a1"};



    /** Appends the "Total" row (when at least two columns are used) to the specified HTML report. */
    private static void appendTotalRow(Context ctx, FileWriter fileWr, double total, int nbrOfCols) {
        // Puts the grand total under a chosen column of a table that is already open. It writes
        // the label cell, then empty cells for indexes 2 to nbrOfCols-2, then the total cell. For
        // nbrOfCols of three or more the total lands in column nbrOfCols-1: passing 5 writes the
        // label, two empty cells and the total as the fourth cell, and passing 4 puts it third.
        // Below two columns nothing is written at all.
        if (nbrOfCols < 2) return;
        // The '#.##' pattern keeps at most two decimals and drops trailing zeros, so a total of
        // 10.0 prints as 10 and 12.5 prints as 12.5.
        java.text.NumberFormat formatter = new java.text.DecimalFormat("#.##");
        // The payment units setting may list several units. Only the first token is kept after
        // splitting on space or comma, so a setting such as 'EUR, USD' shows EUR after the amount,
        // HTML-encoded.
        String currency = " " + htmlText(AppConfig.getConfigValue(ctx, ctx.getString(R.string.appCfg_paymentUnits)).split("[\\ ,]")[0].trim());
        // The total cell holds a nested table with the price caption and the bold amount, so
        // caption and amount stay together as a single cell of the outer row.
        String sTotal = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>" + ctx.getString(R.string.text_PriceC) + "</i></td>" +
                "<td id=\"rgt\">&nbsp;<b>" + formatter.format(total) + "</b> " + currency + "</td></tr></table></td>";
        // An IOException part way through is ignored, which can leave the row partly written.
        try {
            fileWr.append("<tr>");
            fileWr.append("<td id=\"cdt1\"><i><b>" + ctx.getString(R.string.text_SumC) + "</b></i></td>");
            // The padding runs nbrOfCols-3 times, so there are no empty cells for two or three
            // columns, one for four and two for five.
            for (int i = 2; i < nbrOfCols - 1; i++) {
            fileWr.append("<td></td>");
            }
            fileWr.append(sTotal);
            fileWr.append("</tr>");
        } catch (IOException e) {}
    }



    /** Writes the reservations table (optionally with the payments total) for the given date range to the HTML report. */
    private static void writeReservationRows(Activity actSvc, DatabaseHelper dbHlp, AppConfig dbIni, long filterDateTimeStart, long filterDateTimeStop,
            FileWriter htmlFileStream, int topOffset) {
        // Column visibility and the payments row are read from the app's shared preferences,
        // stored under the package name. Each switch defaults to true, so a preference that was
        // never set shows its column. The header, every data row and the total row test the same
        // keys, which keeps their cell counts equal.
        SharedPreferences shPref = actSvc.getSharedPreferences(actSvc.getPackageName(),0);

        // A topOffset of -1 lets the table flow in the page. Any other value wraps it in an
        // absolutely positioned div at that pixel height, which is how exportSchedule places it
        // below the time grid.
        if (topOffset != -1) {
            try {
                htmlFileStream.append("<div  style=\" position: absolute; top: " + topOffset + "px; left: 20px; text-align: center; color: #000;\">");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        /* table header columns */
        try {
            htmlFileStream.append("<table class=\"bbrdo\"><tr><th>" + actSvc.getString(R.string.text_appoitment_date) + "</th>");
            if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_dur), true)) {
                htmlFileStream.append("<th>" + actSvc.getString(R.string.text_reserv_duration) + "</th>");
            }
            if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_participants), true)) {
                htmlFileStream.append("<th>" + actSvc.getString(R.string.text_Participants) + "</th>");
            }
            if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_title), true)) {
                htmlFileStream.append("<th>" + actSvc.getString(R.string.text_Title) + "</th>");
            }
            if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_srvcs), true)) {
                htmlFileStream.append("<th>" + actSvc.getString(R.string.text_ServicesC) + "</th>");
            }
            if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_desc), true)) {
                htmlFileStream.append("<th>" + actSvc.getString(R.string.text_Description) + "</th>");
            }
            htmlFileStream.append("</tr>");
        } catch (IOException e1) {}

        // dtRsv is reused: first to normalise the two bounds, then as the start timestamp of each
        // row inside the loop.
        Calendar dtRsv  = Calendar.getInstance();
        // A start of -1 means no lower bound. Otherwise the start moves to midnight of its day, so
        // a reservation earlier on that same day still passes the check.
        if (filterDateTimeStart != -1) {
            dtRsv.setTimeInMillis(filterDateTimeStart);
            dtRsv.set(Calendar.SECOND, 0); dtRsv.set(Calendar.MINUTE, 0); dtRsv.set(Calendar.HOUR_OF_DAY, 0);
            filterDateTimeStart = dtRsv.getTimeInMillis();
        }
        // The stop bound moves to 23:59 of its day (seconds set to zero, milliseconds kept from
        // the input), so the range covers whole days. A value of -1 leaves the upper end open.
        if (filterDateTimeStop != -1) {
            dtRsv.setTimeInMillis(filterDateTimeStop);
            dtRsv.set(Calendar.SECOND, 0); dtRsv.set(Calendar.MINUTE, 59); dtRsv.set(Calendar.HOUR_OF_DAY, 23);
            filterDateTimeStop = dtRsv.getTimeInMillis();
        }

        // Table and column names come from string resources, so this query only works while those
        // resources match the schema.
        String tbName = actSvc.getString(R.string.db_tbl_appointment);
        String[] columns = new String[]{
            actSvc.getString(R.string.tc_rsv_year),          // 0
            actSvc.getString(R.string.tc_rsv_month),         // 1
            actSvc.getString(R.string.tc_rsv_day),           // 2
            actSvc.getString(R.string.tc_rsv_hour),          // 3
            actSvc.getString(R.string.tc_rsv_minute),        // 4
            actSvc.getString(R.string.tc_rsv_end_hour),
            actSvc.getString(R.string.tc_rsv_end_minute),
            actSvc.getString(R.string.tc_rsv_duration),
            actSvc.getString(R.string.tc_rsv_title),
            actSvc.getString(R.string.tc_rsv_note),
            actSvc.getString(R.string.tc_rsv_progress_note),
            actSvc.getString(R.string.tc_rsv_grp_id),
            actSvc.getString(R.string.tc_rsv_persons_list),
            actSvc.getString(R.string.tc_rsv_srvcs),
        };

        // Sorting on the stored date and time parts gives chronological rows. The end hour breaks
        // ties between reservations that start at the same minute.
        String sqlOrderBy = actSvc.getString(R.string.tc_rsv_year) + "," + actSvc.getString(R.string.tc_rsv_month) + ","
                + actSvc.getString(R.string.tc_rsv_day) + "," + actSvc.getString(R.string.tc_rsv_hour) + ","
                + actSvc.getString(R.string.tc_rsv_minute) + ","
                + actSvc.getString(R.string.tc_rsv_end_hour);

        // Reservations in the in-cache state are excluded in SQL. The date range is applied in
        // Java inside the loop rather than in the query, so every other row of the table is read.
        String sqlWhere = actSvc.getString(R.string.tc_rsv_state) + " <> ? ";

        String[] selectionArgs = new String[]{
            "" + actSvc.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
        };

        SQLiteDatabase db1 = dbHlp.getReadableDatabase();

        Cursor cursorRsv = db1.query(tbName, columns, sqlWhere, selectionArgs, null, null, sqlOrderBy, null);

        ContentValues contentValues = new ContentValues();

        // When the query returns no row nothing below is written, including the closing table tag.
        // The total grows only for rows that pass every filter and are printed.
        if (cursorRsv != null && cursorRsv.moveToFirst()) {
            double total = 0;
            do {

                int year = cursorRsv.getInt(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_year)));
                int month = cursorRsv.getInt(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_month)));
                int day = cursorRsv.getInt(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_day)));
                int hour = cursorRsv.getInt(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_hour)));
                int min = cursorRsv.getInt(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_minute)));
                // The duration is computed from the start and end hour and minute by
                // DateTimeUtils.minutesBetween; the stored duration column is not used.
                int dur = DateTimeUtils.minutesBetween(
                    cursorRsv.getInt(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_hour))),
                    cursorRsv.getInt(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_minute))),
                    cursorRsv.getInt(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_end_hour))),
                    cursorRsv.getInt(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_end_minute)))
                );

                // Rows whose group cannot be loaded, or whose available flag is 0, are dropped
                // before the date check and add nothing to the total.
                long grpId = cursorRsv.getLong(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_grp_id)));
                ContentValues grpValues = ServantIds.getServantById(grpId, actSvc, dbHlp);
                if (grpValues == null || grpValues.getAsInteger(actSvc.getString(R.string.tc_servant_available)) == 0) continue;

                // The stored month goes straight into Calendar.set, so it is treated as zero-based
                // like Calendar months. This matches the +1 applied to the month in the SQL date
                // expressions of the other exports.
                dtRsv.set(year, month, day, hour, min);

                // Each reservation's start minute is compared with the normalised bounds, and both
                // ends are inclusive.
                if (filterDateTimeStart != -1 && dtRsv.getTimeInMillis() < filterDateTimeStart) continue;
                if (filterDateTimeStop != -1 && dtRsv.getTimeInMillis() > filterDateTimeStop) continue;


                // The date is rendered in the default locale as day of month, abbreviated month
                // name and year.
                String sDateFull = String.format(Locale.getDefault(), "%te %tb %tY", dtRsv, dtRsv, dtRsv);

                // The weekday abbreviation is cut to two letters, the first upper case and the
                // second lower case, so an abbreviation such as 'mon' becomes 'Mo'. A one-letter
                // abbreviation keeps only its capital.
                String sDow =  String.format(Locale.getDefault(), "%ta", dtRsv, dtRsv).substring(0,1).toUpperCase();
                if (String.format(Locale.getDefault(), "%ta", dtRsv, dtRsv).length() > 1) sDow +=  String.format(Locale.getDefault(), "%ta", dtRsv, dtRsv).substring(1,2).toLowerCase();

                String sTime = DateTimeUtils.formatClock(actSvc, hour, min);

                String sDuration = formatDuration(actSvc, dur);

                String sTitle = cursorRsv.getString(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_note)));

                // Person ids are parsed from the stored list. An id whose name record cannot be
                // loaded is skipped. The remaining names are joined with a comma and a line break,
                // surname first when it is not empty, and every part is HTML-encoded.
                ArrayList<Long> persList = AppointmentDb.parsePersonIds(
                        cursorRsv.getString(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_persons_list)))
                );

                String personName = "";

                for (Long personId : persList) {
                    ContentValues personCv = ContactHelper.loadNameValues(personId, actSvc, dbHlp);
                    if (personCv == null) continue;

                    if (personName.length() > 0) personName += ",<br>";
                    if (personCv.getAsString(actSvc.getString(R.string.tc_user_surname)).length() > 0) {
                        personName += htmlText(personCv.get(actSvc.getString(R.string.tc_user_surname))) + " ";
                    }
                    personName += htmlText(personCv.get(actSvc.getString(R.string.tc_user_name)));
                }

                String sServices = "";

                // The services summary supplies the display text under 'txt' and the price sum
                // under 'tot'. A null summary leaves the services cell empty and the total
                // unchanged.
                ContentValues servicesSummary = AppointmentDb.buildServicesSummary(
                        cursorRsv.getString(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_srvcs))), actSvc, dbHlp
                );
                if (servicesSummary != null) {
                    sServices = servicesSummary.getAsString("txt");
                    total += servicesSummary.getAsDouble("tot");
                }

                // The note and the progress note share one cell. The dashed separator is added
                // only when the progress note is non-empty, and htmlLines later turns the line
                // breaks into br tags.
                String sDescription = cursorRsv.getString(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_note)));
                String s = cursorRsv.getString(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_progress_note)));
                if (s != null && !s.isEmpty()) sDescription += "\n-------\n" + s;

                /* Append current reservation data */
                try {

                    // The cell order and the preference tests mirror the header row exactly, so a
                    // column switched off disappears from the header and from every row together.
                    htmlFileStream.append("<tr>");
                    htmlFileStream.append("<td><b>" + sDow + "</b>&nbsp;&nbsp;&nbsp;" + sDateFull  + "&nbsp;&nbsp;&nbsp;<b>" + sTime + "</b></td>");
                    if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_dur), true)) {
                        htmlFileStream.append("<td>" + sDuration + "</td>");
                    }
                    if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_participants), true)) {
                        htmlFileStream.append("<td>" + personName + "</td>");
                    }
                    if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_title), true)) {
                        htmlFileStream.append("<td>" + htmlText(cursorRsv.getString(cursorRsv.getColumnIndex(actSvc.getString(R.string.tc_rsv_title)))) + "</td>");
                    }
                    if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_srvcs), true)) {
                        htmlFileStream.append("<td>" + htmlLines(sServices) + "</td>");
                    }
                    if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_desc), true)) {
                        htmlFileStream.append("<td>" + htmlLines(sDescription) + "</td>");
                    }
                    htmlFileStream.append("</tr>");

                } catch (IOException e) {}
            }
            while (cursorRsv.moveToNext());

            // The cursor is closed before the summary row, because nothing after this point reads
            // from it.
            cursorRsv.close();

            // The payments row is optional. It uses the same currency and number formatting as
            // appendTotalRow but pads according to the visible columns instead of a fixed count.
            if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlDlg_inc_payments), true)) {
                java.text.NumberFormat formatter = new java.text.DecimalFormat("#.##");
                String currency = " " + htmlText(AppConfig.getConfigValue(actSvc, actSvc.getString(R.string.appCfg_paymentUnits)).split("[\\ ,]")[0].trim());
                String sTotal = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>" + actSvc.getString(R.string.text_PriceC) + "</i></td>" +
                                "<td id=\"rgt\">&nbsp;<b>" + formatter.format(total) + "</b> " + currency + "</td></tr></table></td>";

                try {
                    htmlFileStream.append("<tr>");
                    htmlFileStream.append("<td id=\"cdt1\"><i><b>" + actSvc.getString(R.string.text_SumC) + "</b></i></td>");
                    // With the services column hidden, the total follows the label directly.
                    // Otherwise each visible column gets an empty cell except services, which
                    // receives the total, so the amount sits under the services prices. For
                    // example, with all five optional columns on, the row is label, three empty
                    // cells, total, one empty cell.
                    if (!shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_srvcs), true)) htmlFileStream.append(sTotal);
                    else {
                        if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_dur), true)) htmlFileStream.append("<td></td>");
                        if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_participants), true)) htmlFileStream.append("<td></td>");
                        if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_title), true)) htmlFileStream.append("<td></td>");
                        if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_srvcs), true)) htmlFileStream.append(sTotal);
                        if (shPref.getBoolean(actSvc.getString(R.string.appShPref_htmlRsv_desc), true)) htmlFileStream.append("<td></td>");
                    }
                    htmlFileStream.append("</tr>");
                } catch (IOException e) {}
            }

            // The wrapper div is closed only when it was opened, that is when topOffset is not -1.
            try {
                htmlFileStream.append("</table>");
                if (topOffset != -1) htmlFileStream.append("</div>");
            } catch (IOException e1) {}
        }
    }



    /**
     * Writes the app name with the logo suffix as the HTML footer; write errors are ignored.
     *
     * @param htmlFileStream
     *            - the report writer
     * @param ctx
     *            - the context
     */
    public static void writeFooter(FileWriter htmlFileStream, Context ctx) {
        // Any write error is swallowed. The footer is placed in the normal flow; exportSchedule
        // writes its own absolutely positioned footer instead of calling this.
        try {

            htmlFileStream.append("<div class=\"lbl\" style=\" left: 20px; text-align: center; color: #000;\">'"
                        + ctx.getString(R.string.app_name) + "' " + ctx.getResources().getString(R.string.text_fotterLogoSuffix) + "</div>");

        } catch (IOException e) {

        }

    }





    /* .................Public functions..................................................... */
    /**
     * Produces report HTML file for the reservations of the parameter group in the parameter dates range.
     *
     * @param actSvc
     *            - used for db and resource access and for opening the viewer
     * @param grpId
     *            - reservation group/servant DB id
     * @param cFrom
     *            - starting date
     * @param cTo
     *            - end date
     * @param htmlFilePath
     *            - report file destination directory path
     * @param htmlFileName
     *            - report file name
     */
    @SuppressLint("Range")
    public static void exportReservations(Activity actSvc, DatabaseHelper dbHlp, long grpId, Calendar cFrom, Calendar cTo, String htmlFilePath, String htmlFileName) {

        // The caller's directory receives an HTML subfolder that is created when missing.
        // FileWriter replaces any existing file of the same name.
        Resources ressources = actSvc.getResources();
        FileWriter htmlFileStream = null;
        try {

                File destDirHtml = new File(htmlFilePath + "/" + "HTML");
                if (!destDirHtml.exists()) destDirHtml.mkdirs();

                File dataFileHtml = new File(destDirHtml, htmlFileName);
                htmlFileStream    = new FileWriter(dataFileHtml);

        } catch (Exception ex) {

                // Any failure to create the folder or open the writer is reduced to a null writer
                // and handled in one place right after.
                htmlFileStream = null;
        }

        // On failure the user sees the not-saved dialog, and no file is written and no viewer
        // opens.
        if (htmlFileStream == null) {
            showSaveResultDialog(actSvc, false, "");
            return;
        }



        /* Write frame header */
        try {

            // The shared header resource supplies the start of the document, which this method
            // later closes with the body and html end tags.
            String sHdr = readRawResource(actSvc, R.raw.rpt_hdr1);
            htmlFileStream.append(sHdr);

        } catch (IOException e) {}


        /* group description and report date range */
        ContentValues grpCv = ServantDao.getServantValues(actSvc, grpId);

        try {

            // The header table shows the group surname and name, its note with line breaks kept,
            // and the requested range with full month names. The group note is read with toString,
            // so the group record must contain a non-null note.
            htmlFileStream.append("<table class=\"bbrdo\">" +
                                    "<tr><td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_Group) + ":</i></td>" +
                                    "<td><b>" + htmlText(grpCv.get(ressources.getString(R.string.tc_servant_surname))) + " " + htmlText(grpCv.get(ressources.getString(R.string.tc_servant_name))) + "</b></td>" +
                                    "</tr>" +
                                    "<tr>" +
                                    "<td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_Description) + ":</i></td>" +
                                    "<td>" + htmlLines(grpCv.get(ressources.getString(R.string.tc_servant_note)).toString()) + "</td>" +
                                    "</tr>" +
                                    "<tr>" +
                                    "<td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_report) + ":</i></td>" +
                                    "<td id=\"nowrp\"><b>" +
                                    String.format(Locale.getDefault(), "%te %tB %tY", cFrom, cFrom, cFrom) +
                                    "&nbsp; .... &nbsp;" +
                                    String.format(Locale.getDefault(), "%te %tB %tY", cTo, cTo, cTo) +
                                    "</b></td>" +
                                    "</tr>" +
                                    "</table><p>"
                                    );

        } catch (IOException e1) {}


        String tbName     = ressources.getString(R.string.db_tbl_appointment);
        // The query also returns _id, duration, group id and state, but the loop reads only the
        // date and time parts, title, notes, persons and services.
        String[] columns  = new String[]{"_id",
                                         ressources.getString(R.string.tc_rsv_year),
                                         ressources.getString(R.string.tc_rsv_month),
                                         ressources.getString(R.string.tc_rsv_day),
                                         ressources.getString(R.string.tc_rsv_hour),
                                         ressources.getString(R.string.tc_rsv_minute),
                                         ressources.getString(R.string.tc_rsv_end_hour),
                                         ressources.getString(R.string.tc_rsv_end_minute),
                                         ressources.getString(R.string.tc_rsv_duration),
                                         ressources.getString(R.string.tc_rsv_grp_id),
                                         ressources.getString(R.string.tc_rsv_state),
                                         ressources.getString(R.string.tc_rsv_title),
                                         ressources.getString(R.string.tc_rsv_note),
                                         ressources.getString(R.string.tc_rsv_progress_note),
                                         ressources.getString(R.string.tc_rsv_persons_list),
                                         ressources.getString(R.string.tc_rsv_srvcs),
                                         };

        // The filter keeps rows of this group that are not in-cache and whose date lies between
        // cFrom and cTo, both ends included. Each side builds a 'YYYY-MM-DD' text from the
        // zero-based month plus one, padded by taking the last two characters of '0' put in front
        // of the number: month 2 gives '03', and month 11 gives '012' and then '12'. strftime with
        // the no-op '-0 day' modifier turns it into fixed-width 'YYYY MM DD', so BETWEEN compares
        // text in date order.
        String sqlWhere   =
                ressources.getString(R.string.tc_rsv_grp_id) + " = ?" + "AND " +
                ressources.getString(R.string.tc_rsv_state) + " <> ? " +
                " AND ( "+
                "strftime('%Y %m %d', " + ressources.getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + ressources.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + ressources.getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) " +
                "BETWEEN strftime('%Y %m %d', " + cFrom.get(Calendar.YEAR) + "||'-'||substr('0' || (" + cFrom.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + cFrom.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) " +
                "AND strftime('%Y %m %d', " + cTo.get(Calendar.YEAR) + "||'-'||substr('0' || (" + cTo.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + cTo.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) " +")";

        // Chronological order on the stored date and time parts.
        String sqlOrderBy = ressources.getString(R.string.tc_rsv_year)+","+ressources.getString(R.string.tc_rsv_month)+","+ressources.getString(R.string.tc_rsv_day)+","+
                ressources.getString(R.string.tc_rsv_hour)+","+ressources.getString(R.string.tc_rsv_minute);

        // The arguments bind in order to the two placeholders: the group id, then the excluded
        // in-cache state. The range bounds are integer calendar fields written into the SQL text.
        String[] selectionArgs = new String[]{
                "" + grpId,
                "" + ressources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
        };


        Calendar dtRsv  = Calendar.getInstance();
        SQLiteDatabase db1 = dbHlp.getReadableDatabase();

        Cursor cursorRsv = db1.query(tbName,columns,sqlWhere,selectionArgs,null,null,sqlOrderBy,null);

    try {
        // Five fixed columns: date, participants, title, services and description. The total row
        // relies on services being fourth.
        htmlFileStream.append("<table class=\"bbrdo\"><tr><th>"
                            + actSvc.getResources().getString(R.string.text_appoitment_date) + "</th>"
                            + "<th>" + actSvc.getResources().getString(R.string.text_Participants) + "</th>"
                            + "<th>" + actSvc.getResources().getString(R.string.text_Title) + "</th>"
                            + "<th>" + actSvc.getResources().getString(R.string.text_ServicesC) + "</th>"
                            + "<th>" + actSvc.getResources().getString(R.string.text_Description) + "</th>"
                            + "</tr>");

    } catch (IOException e1) {

    }

        // Sum of the services prices of the printed rows, written once after the loop.
        double total = 0;
        if (cursorRsv != null && cursorRsv.moveToFirst()) {
            do {

                int year     = cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_year)));
                int month    = cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_month)));
                int day      = cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_day)));
                int hour     = cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_hour)));
                int minute   = cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_minute)));
                int dur = DateTimeUtils.minutesBetween(
                    cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_hour))),
                    cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_minute))),
                    cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_end_hour))),
                    cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_end_minute)))
                );

                // Only year, month and day are set. The time fields of dtRsv keep their values
                // from Calendar.getInstance, and the date-only format below ignores them.
                dtRsv.set(year, month, day);

                String sDateFull   = String.format(Locale.getDefault(), "%te %tB %tY", dtRsv, dtRsv, dtRsv);
                // Start time with the bold duration beneath it. The duration text is inserted
                // without htmlLines, so its newline between hours and minutes shows as a space in
                // the browser.
                String sTime       = DateTimeUtils.formatClock(actSvc, hour, minute) + "<br>    <b>" + formatDuration(actSvc, dur) + "</b>";

                String sTitle = cursorRsv.getString(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_note)));

                ArrayList<Long> persList = AppointmentDb.parsePersonIds(cursorRsv.getString(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_persons_list))));

                String personName = "";

                // Participant names are built as in writeReservationRows: ids without a name
                // record are skipped, and names are joined with a comma and a line break.
                for (Long personId : persList) {
                    ContentValues personCv = ContactHelper.loadNameValues(personId, actSvc, dbHlp);
                    if (personCv == null) continue;

                    if (personName.length() > 0) personName += ",<br>";
                    if (personCv.getAsString(ressources.getString(R.string.tc_user_surname)).length() > 0) {
                        personName += htmlText(personCv.get(ressources.getString(R.string.tc_user_surname))) + " ";
                    }
                    personName += htmlText(personCv.get(ressources.getString(R.string.tc_user_name)));
                }


                String sServices    = "";
                ContentValues servicesSummary = AppointmentDb.buildServicesSummary(
                        cursorRsv.getString(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_srvcs))), actSvc, dbHlp
                );
                // Unlike writeReservationRows, each summary key is checked before use, so a
                // summary without 'txt' or 'tot' leaves the cell empty or the total unchanged.
                if (servicesSummary != null) {if (servicesSummary.containsKey("txt")) sServices = servicesSummary.getAsString("txt");
                                              if (servicesSummary.containsKey("tot")) total += servicesSummary.getAsDouble("tot");
                }

                try {
                    // The note and the progress note are always written with a dashed separator,
                    // even when one of them is empty, because htmlLines turns null into an empty
                    // string.
                    htmlFileStream.append(
                                            "<tr>" +
                                            "<td id=\"cdt1\">" + sDateFull + " " + sTime + "</td>" +
                                            "<td>" + personName + "</td>" +
                                            "<td>" + htmlText(cursorRsv.getString(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_title)))) + "</td>" +
                                            "<td>" + htmlLines(sServices) + "</td>" +
                                            "<td>" + htmlLines(cursorRsv.getString(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_note)))) + "<br>-----<br>" +
                                                     htmlLines(cursorRsv.getString(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_progress_note)))) +
                                            "</td></tr>"
                                          );
                } catch (IOException e) {}

            } while (cursorRsv.moveToNext());

            cursorRsv.close();

        }

        // The reservations table has five columns, the services fourth.
        appendTotalRow(actSvc, htmlFileStream, total, 5);

        // The closing order matters: the table end, then the footer inside the body, then the
        // document end. Flush and close come last, so the viewer reads a complete file.
        try {htmlFileStream.append("</table>");

             writeFooter(htmlFileStream, actSvc);

             htmlFileStream.append("</body></html>");

             htmlFileStream.flush();
             htmlFileStream.close();
        } catch (IOException e) {}

        // The URI is built from the same folder and file name used for writing, so the viewer
        // opens exactly this file. FileAccessHelper decides what form the URI takes.
        Uri fileUri = (new FileAccessHelper()).getFileUri(actSvc, htmlFilePath + File.separator + "HTML", htmlFileName);

        // NEW_TASK allows the start from the given activity context. REORDER_TO_FRONT brings an
        // existing viewer instance in the task to the front instead of stacking another one.
        Intent intHtmlView = new Intent(actSvc, ActHtmlViewerCL.class);
        intHtmlView.putExtra("fp", fileUri.toString());
        intHtmlView.putExtra("thx", ThemeUtils.getUiTheme(actSvc));
        intHtmlView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intHtmlView.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        actSvc.startActivity(intHtmlView);

    }





    /* ##########+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
    /**
     * Produces report HTML file for the reservations in the parameter dates range, filtered by person or by text.
     *
     * @param actSvc
     *            - used for db and resource access and for opening the viewer
     * @param personId
     *            - customer/person db id (person mode)
     * @param cFrom
     *            - starting date
     * @param cTo
     *            - end date
     * @param htmlFilePath
     *            - report file destination directory path
     * @param htmlFileName
     *            - report file name
     * @param searchText
     *            - search text (text mode)
     * @param queryMode
     *            - MODE_TEXT or MODE_PERSON - text match search or person search
     */
    @SuppressLint("Range")
    public static void exportSearchReport(Activity actSvc, DatabaseHelper dbHlp, long personId, Calendar cFrom, Calendar cTo, String htmlFilePath, String htmlFileName, String searchText, int queryMode ) {

        String sLike = searchText;
        // Text mode needs a non-empty search text, and without one the method returns before any
        // file is created.
        if (queryMode == SearchReservationActivity.MODE_TEXT && (searchText == null || searchText.isEmpty())) return;
        // The text goes inside a quoted LIKE literal. So % and _ are escaped with a backslash,
        // which the query declares with ESCAPE, and single quotes are doubled: 50%_a'b becomes
        // 50\%\_a''b. In person mode sLike is left as given and not used in SQL.
        if (queryMode == SearchReservationActivity.MODE_TEXT) sLike = searchText.replace("%","\\%").replace("_","\\_").replace("'", "''");

        Resources ressources = actSvc.getResources();
        FileWriter htmlFileStream = null;
        try {

                // Folder and writer setup is the same as in exportReservations: an HTML subfolder
                // created on demand, and any failure reduced to a null writer.
                File destDirHtml = new File( htmlFilePath + "/" + "HTML");
                if (!destDirHtml.exists()) destDirHtml.mkdirs();

                File dataFileHtml = new File(destDirHtml, htmlFileName);
                htmlFileStream    = new FileWriter(dataFileHtml);

        } catch (Exception ex) {

                htmlFileStream = null;
        }

        if (htmlFileStream == null) {
            showSaveResultDialog(actSvc, false, "");
            return;
        }



        /* Write frame header */
        try {

            String sHdr = readRawResource(actSvc, R.raw.rpt_hdr1);
            htmlFileStream.append(sHdr);

        } catch (IOException e) {}


        /* person details or search text, and report date range */

        try {

            // Person mode stops the export as soon as the customer record is missing or empty,
            // without writing any further content.
            if (queryMode == SearchReservationActivity.MODE_PERSON) {
                ContentValues customerCv = CustomerRepository.getCustomerValues(actSvc, personId);
                if (customerCv == null || customerCv.size() == 0) return;

                // The customer block lists name, phone, email, address and note, then the range.
                // The note is read with toString, so it must not be null.
                htmlFileStream.append("<table class=\"bbrdo\">" +
                        "<tr><td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_personName) + ":</i></td>" +
                        "<td><b>" + htmlText(customerCv.get(ressources.getString(R.string.tc_user_surname))) + " " +
                        htmlText(customerCv.get(ressources.getString(R.string.tc_user_name))) + "</b></td></tr>" +
                        "<tr><td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_tel_no) + ":</i></td>" +
                        "<td>" + htmlText(customerCv.get(ressources.getString(R.string.tc_user_tel_no))) + "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_email) + ":</i></td>" +
                        "<td>" + htmlText(customerCv.get(ressources.getString(R.string.tc_user_email))) + "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_address) + ":</i></td>" +
                        "<td>" + htmlText(customerCv.get(ressources.getString(R.string.tc_user_address))) + "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_Description) + ":</i></td>" +
                        "<td>" + htmlLines(customerCv.get(ressources.getString(R.string.tc_user_note)).toString()) + "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_report) + ":</i></td>" +
                        "<td id=\"nowrp\"><b>" +
                        String.format(Locale.getDefault(), "%te %tB %tY", cFrom, cFrom, cFrom) +
                        "&nbsp; .... &nbsp;" +
                        String.format(Locale.getDefault(), "%te %tB %tY", cTo, cTo, cTo) +
                        "</b></td></tr>" +
                        "</table><p>"
                );
            }
            else {
                // Text mode shows the HTML-encoded search text between ellipses in place of a
                // person block.
                htmlFileStream.append("<table class=\"bbrdo\">" +
                        "<tr><td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_Description) + ":</i></td>" +
                        "<td>... " + htmlText(searchText) + " ... </td></tr>" +
                        "<tr><td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_report) + ":</i></td>" +
                        "<td id=\"nowrp\"><b>" +
                        String.format(Locale.getDefault(), "%te %tB %tY", cFrom, cFrom, cFrom) +
                        "&nbsp; .... &nbsp;" +
                        String.format(Locale.getDefault(), "%te %tB %tY", cTo, cTo, cTo) +
                        "</b></td></tr>" +
                        "</table><p>"
                );
            }

        } catch (IOException e1) {}


        String tbName     = ressources.getString(R.string.db_tbl_appointment);
        String[] columns  = new String[]{"_id",
                                         ressources.getString(R.string.tc_rsv_year),
                                         ressources.getString(R.string.tc_rsv_month),
                                         ressources.getString(R.string.tc_rsv_day),
                                         ressources.getString(R.string.tc_rsv_hour),
                                         ressources.getString(R.string.tc_rsv_minute),
                                         ressources.getString(R.string.tc_rsv_end_hour),
                                         ressources.getString(R.string.tc_rsv_end_minute),
                                         ressources.getString(R.string.tc_rsv_duration),
                                         ressources.getString(R.string.tc_rsv_grp_id),
                                         ressources.getString(R.string.tc_rsv_state),
                                         ressources.getString(R.string.tc_rsv_title),
                                         ressources.getString(R.string.tc_rsv_note),
                                         ressources.getString(R.string.tc_rsv_progress_note),
                                         ressources.getString(R.string.tc_rsv_persons_list),
                                         ressources.getString(R.string.tc_rsv_srvcs),
                                        };

        // The base filter keeps rows that are not in-cache and whose date lies in the range, built
        // the same way as in exportReservations. The person filter is not part of the SQL; it is
        // applied per row to the parsed persons list.
        String sqlWhere   =
                ressources.getString(R.string.tc_rsv_state) + " <> ? " +
                " AND ( "+
                "strftime('%Y %m %d', " + ressources.getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + ressources.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + ressources.getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) " +
                "BETWEEN strftime('%Y %m %d', " + cFrom.get(Calendar.YEAR) + "||'-'||substr('0' || (" + cFrom.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + cFrom.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) " +
                "AND strftime('%Y %m %d', " + cTo.get(Calendar.YEAR) + "||'-'||substr('0' || (" + cTo.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + cTo.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) " +")";

        // Text mode adds a LIKE on the title, the note, or both joined with ||. The title is
        // searched when its preference is on or when the description preference is off, so at
        // least one column is always searched. With both on, 'title||note' is matched, so a hit
        // may also straddle the point where the two texts join.
        if (queryMode == SearchReservationActivity.MODE_TEXT) {

                SharedPreferences sp = actSvc.getSharedPreferences(actSvc.getPackageName(), 0);

            boolean b_searchInRsvTitle = sp.getBoolean(actSvc.getString(R.string.appShPref_searchInTitle),true);
            boolean b_searchInRsvDescr = sp.getBoolean(actSvc.getString(R.string.appShPref_searchInDescr),true);
            boolean b_searchInProgress = sp.getBoolean(actSvc.getString(R.string.appShPref_searchInProgress),true);
            boolean b_searchIncludeTasks  = sp.getBoolean(actSvc.getString(R.string.appShPref_searchIncludeTasks), true);

            String concatOp = "";
            String s = sqlWhere + " AND ";
            if (b_searchInRsvTitle || !b_searchInRsvDescr) {s += actSvc.getString(R.string.tc_rsv_title); concatOp = "||";}
            if (b_searchInRsvDescr) {s += concatOp + actSvc.getString(R.string.tc_rsv_note); concatOp = "||";}

            s += " LIKE '%" + sLike + "%' ESCAPE '\\'";

            sqlWhere = s;
        }

        String sqlOrderBy = ressources.getString(R.string.tc_rsv_year)+","+ressources.getString(R.string.tc_rsv_month)+","+ressources.getString(R.string.tc_rsv_day)+","+
                ressources.getString(R.string.tc_rsv_hour)+","+ressources.getString(R.string.tc_rsv_minute);

        // Only the state is bound as an argument. The escaped search text and the range numbers
        // are part of the SQL string itself.
        String[] selectionArgs = new String[]{
                "" + ressources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
        };


        Calendar dtRsv  = Calendar.getInstance();
        SQLiteDatabase db1 = dbHlp.getReadableDatabase();

        Cursor cursorRsv = db1.query(tbName,columns,sqlWhere,selectionArgs,null,null,sqlOrderBy,null);

    try {
        // The column order here is date, title, services, participants and description, which
        // differs from exportReservations.
        htmlFileStream.append("<table class=\"bbrdo\"><tr><th>"
                            + actSvc.getResources().getString(R.string.text_appoitment_date) + "</th>"
                            + "<th>" + actSvc.getResources().getString(R.string.text_Title) + "</th>"
                            + "<th>" + actSvc.getResources().getString(R.string.text_ServicesC) + "</th>"
                            + "<th>" + actSvc.getResources().getString(R.string.text_Participants) + "</th>"
                            + "<th>" + actSvc.getResources().getString(R.string.text_Description) + "</th>"
                            + "</tr>");
    } catch (IOException e) {}

        double total = 0;

        if (cursorRsv != null && cursorRsv.moveToFirst()) {


            do {

                // Person mode filters here: a row whose parsed persons list lacks personId is
                // skipped before any formatting and adds nothing to the total. contains compares
                // the boxed Long values with equals, so equal ids match.
                ArrayList<Long> persList = AppointmentDb.parsePersonIds(cursorRsv.getString(cursorRsv.getColumnIndex(
                    actSvc.getString(R.string.tc_rsv_persons_list)
                )));
                if (queryMode == SearchReservationActivity.MODE_PERSON && !persList.contains(personId)) continue;

                int year = cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_year)));
                int month = cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_month)));
                int day = cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_day)));
                int hour = cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_hour)));
                int minute = cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_minute)));
                int dur = DateTimeUtils.minutesBetween(
                    cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_hour))),
                    cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_minute))),
                    cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_end_hour))),
                    cursorRsv.getInt(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_end_minute)))
                );
                long grpId = cursorRsv.getLong(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_grp_id)));

                dtRsv.set(year, month, day);

                String sDateFull = String.format(Locale.getDefault(), "%te %tB %tY", dtRsv, dtRsv, dtRsv);
                // As in exportReservations, the duration sits under the start time without
                // htmlLines, so its newline renders as a space.
                String sTime = DateTimeUtils.formatClock(actSvc, hour, minute) + "<br>    <b>" + formatDuration(actSvc, dur) + "</b>";

                String sTitle = cursorRsv.getString(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_note)));

                String sServices = "";
                ContentValues servicesSummary = AppointmentDb.buildServicesSummary(
                        cursorRsv.getString(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_srvcs))), actSvc, dbHlp
                );
                // Each summary key is checked before use; a missing key leaves the services cell
                // empty or the total unchanged.
                if (servicesSummary != null) {
                    if (servicesSummary.containsKey("txt")) sServices = servicesSummary.getAsString("txt");
                    if (servicesSummary.containsKey("tot")) total += servicesSummary.getAsDouble("tot");
                }

                String personsNames = "";

                // Each participant is shown through ContactHelper.getDisplayName with mode 2, one
                // per line. Unlike the other reports, no id is skipped here.
                for (int i = 0; i < persList.size(); i++) {
                    if (!personsNames.isEmpty()) personsNames += "<br>";
                    personsNames += htmlText(ContactHelper.getDisplayName(actSvc, dbHlp, persList.get(i), 2));
                }

                try {
                    // Cells follow the header order, with the note and progress note separated by
                    // a dashed line.
                    htmlFileStream.append("<tr>" +
                            "<td id=\"cdt1\">" + sDateFull + " " + sTime + "</td>" +
                            "<td>" + htmlText(cursorRsv.getString(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_title)))) + "</td>" +
                            "<td>" + htmlLines(sServices) + "</td>" +
                            "<td>" + personsNames + "</td><td>" +
                            htmlLines(cursorRsv.getString(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_note)))) + "<br>-----<br>" +
                            htmlLines(cursorRsv.getString(cursorRsv.getColumnIndex(ressources.getString(R.string.tc_rsv_progress_note)))) +
                            "</td></tr>");
                } catch (IOException e) {}

             } while (cursorRsv.moveToNext());

             cursorRsv.close();
        }

        // The search table has five columns, the services third.
        appendTotalRow(actSvc, htmlFileStream, total, 4);

        // Same closing sequence as exportReservations: table end, footer, document end, flush,
        // close.
        try {htmlFileStream.append("</table>");

             writeFooter(htmlFileStream, actSvc);

             htmlFileStream.append("</body></html>");

             htmlFileStream.flush();
             htmlFileStream.close();
        } catch (IOException e) {}


        // The viewer gets the URI of the written file, the theme, and the same task flags as the
        // other reports.
        Uri fileUri = (new FileAccessHelper()).getFileUri(actSvc, htmlFilePath + File.separator + "HTML", htmlFileName);

        Intent intHtmlView = new Intent(actSvc, ActHtmlViewerCL.class);
        intHtmlView.putExtra("fp", fileUri.toString());
        intHtmlView.putExtra("thx", ThemeUtils.getUiTheme(actSvc));
        intHtmlView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intHtmlView.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        actSvc.startActivity(intHtmlView);
    }






    /* ------------------------------------------------------------------------------------------- */
    /**
     * Stores a backup of the db content (groups, services, customers, reservations) in a HTML file.
     *
     * @param actSvc
     *            - used for db and resource access and for opening the viewer
     * @param filteredReport
     *            - use the sections and date range from the preferences and open the HTML viewer when done
     * @return the file path relative to the backup directory, or an error text
     */
    @SuppressLint("Range")
    public static synchronized String exportFullBackup(Activity actSvc, DatabaseHelper dbHlp, boolean filteredReport ) { // filteredReport means backup settings read from preferences

        // The method is synchronized on the class, so it never runs at the same time as
        // exportSchedule or showSaveResultDialog on another thread. dbIni is only passed on to
        // writeReservationRows; configParams supplies the backup folder.
        AppConfig dbIni = new AppConfig(actSvc);

        ContentValues configParams = AppConfig.readConfig(actSvc);

        Resources ressources = actSvc.getResources();

        Calendar cTo  = Calendar.getInstance();

        SharedPreferences sharedPreferences = actSvc.getSharedPreferences(actSvc.getPackageName(),0);

        // cFrom starts at today's midnight, keeping the current milliseconds. This is the lower
        // bound whenever no stored start is used, so an unfiltered backup lists reservations from
        // today onward.
        Calendar cFrom = Calendar.getInstance();
        cFrom.setTimeInMillis(System.currentTimeMillis());
        cFrom.set(Calendar.SECOND, 0); cFrom.set(Calendar.MINUTE, 0); cFrom.set(Calendar.HOUR_OF_DAY, 0);
        long cFromMillis = cFrom.getTimeInMillis();

        // user defined date range
        long from = sharedPreferences.getLong(actSvc.getString(R.string.appShPref_htmlDlg_from),0);
        long cToMillis;

        // In filtered mode the range saved by the report dialog applies. A stored start of 0 keeps
        // today's midnight, and a stored end of 0 or less becomes -1, meaning no upper bound.
        // Unfiltered backups never have an end.
        if (filteredReport) {
            if (from > 0) {
                cFrom.setTimeInMillis(from);
                cFromMillis = from;
            }

            cToMillis = sharedPreferences.getLong(actSvc.getString(R.string.appShPref_htmlDlg_to), 0);
            if (cToMillis <= 0) {
                cToMillis = -1;
            }
        } else {
            cToMillis = -1;
        }

        // The range caption and the file name both start from cFrom. The end part is added to each
        // only when an end exists.
        String bkFileDatesInfo = DateTimeUtils.formatDayMonthYear(actSvc, cFrom) + " ... ";

        // The file name is the backup resource name without '.html', then '_' and the start as
        // yyyymmdd, then '-' and the end as yyyymmdd when set, then '.html' again, giving
        // base_YYYYMMDD-YYYYMMDD.html. A later backup with the same dates replaces the earlier
        // file.
        String bkFileName = ressources.getString(R.string.backup_file_name).replace(".html","")
                + "_" + String.format(Locale.getDefault(), "%tY%tm%td", cFrom,cFrom,cFrom);

        // cFrom is reused to format the end date. cFromMillis still holds the start, and that is
        // what the reservations query receives.
        if (cToMillis > 0) {
            cFrom.setTimeInMillis(cToMillis);
            bkFileDatesInfo += DateTimeUtils.formatDayMonthYear(actSvc, cFrom);

            bkFileName += "-" + String.format(Locale.getDefault(), "%tY%tm%td", cFrom, cFrom, cFrom);
        }

        bkFileName += ".html";

        String htmlFilePath = configParams.getAsString(actSvc.getResources().getString(R.string.app_cfg_param_bcp_path));

        // An empty configured backup path falls back to the external storage root.
        if (htmlFilePath.trim().equals("")) htmlFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        String htmlFileName = bkFileName;

        FileWriter htmlFileStream;
        try {

             File destDirHtml = new File(htmlFilePath + "/" + "HTML");
             if (!destDirHtml.exists()) {
                  destDirHtml.mkdirs();
             }

             File dataFileHtml = new File(destDirHtml, htmlFileName);

             htmlFileStream = new FileWriter(dataFileHtml);

        } catch (Exception ex) {
             htmlFileStream = null;
        }


        // On failure the failed text is returned in place of a path, so callers have to tell the
        // two results apart.
        if (htmlFileStream == null) {
            showSaveResultDialog(actSvc, false, "");
            return actSvc.getResources().getString(R.string.text_failed);
        }



        /* Write frame header */
        try {

            String sHdr = readRawResource(actSvc, R.raw.rpt_hdr1);
            htmlFileStream.append(sHdr);

        } catch (IOException e) {}


        /* +++++++++++++  Add HTML section 1. dates range */
        try {
            // Section 1 states the covered dates. Without an end the caption finishes with '... '.
            htmlFileStream.append(
                    "<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" + actSvc.getResources().getString(R.string.text_report) + "</i></td>" +
                    "<td><b>" + bkFileDatesInfo + "</b></td></tr></table><p>"
            );
        } catch (IOException e) {}


        //  Add HTML sections 2.1. Groups description ****************************************************************************************

        boolean includeGroups = sharedPreferences.getBoolean(actSvc.getString(R.string.appShPref_htmlDlg_inc_groups),true);
        // Each catalogue section is always written in unfiltered mode. In filtered mode it is
        // written only when its preference, which defaults to true, is on. The condition is
        // equivalent to !filteredReport || includeGroups.
        if (!filteredReport || (filteredReport && includeGroups)) {

            try {
                htmlFileStream.append("<table class=\"bbrdo\"><tr><th>" + actSvc.getResources().getString(R.string.text_Group) + "</th>" +
                        "<th>" + actSvc.getResources().getString(R.string.text_Description) + "</th></tr>");
            } catch (IOException e1) { }


            // Every row of the groups table is listed, in database order, since the query has no
            // ORDER BY.
            String tbName     = ressources.getString(R.string.db_tbl_servant);   // groups/servants table
            String[] columns  = new String[]{ressources.getString(R.string.tc_servant_name),
                    ressources.getString(R.string.tc_servant_surname),
                    ressources.getString(R.string.tc_servant_note),
            };

            String sqlWhere   = null;
            String sqlOrderBy = null;

            SQLiteDatabase db1 = dbHlp.getReadableDatabase();

            Cursor cursor1 = db1.query(tbName,columns,sqlWhere,null,null,null,sqlOrderBy,null);

            if (cursor1 != null && cursor1.moveToFirst()) {
                Long grpId = new Long(0);

                do {

                    // Any exception while appending a row is caught, not only IOException, so one
                    // bad row does not end the section.
                    try {
                        htmlFileStream.append("<tr><td id=\"cgrpnm\">" +
                                htmlText(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_servant_surname)))) + " " +
                                htmlText(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_servant_name)))) +
                                "</td><td>" +
                                htmlLines(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_servant_note)))) +
                                "</td></tr>"
                        );
                    } catch (Exception e) {
                    }

                }  while (cursor1.moveToNext());

                cursor1.close();
            }

            try {
                    // The table is closed even when it has no rows, unlike the reservations table
                    // written by writeReservationRows.
                    htmlFileStream.append("</table>");
            } catch (IOException e1) {}
        }


        //  Add HTML sections 2.2. Services description ****************************************************************************************

        boolean includeServices = sharedPreferences.getBoolean(actSvc.getString(R.string.appShPref_htmlDlg_inc_srvcs),true);
        if (!filteredReport || (filteredReport && includeServices)) {

            try {
                // The duration and price captions are reused as column headers, with their colons
                // removed.
                htmlFileStream.append("<table class=\"bbrdo\"><tr><th>" + actSvc.getResources().getString(R.string.text_Service) + "</th>" +
                        "<th>" + actSvc.getResources().getString(R.string.text_reserv_duration).replace(":","") + "</th>" +
                        "<th>" + actSvc.getResources().getString(R.string.text_PriceC).replace(":","") + "</th>" +
                        "<th>" + actSvc.getResources().getString(R.string.text_Description) + "</th></tr>");
            } catch (IOException e1) { }


            String tbName     = ressources.getString(R.string.db_tbl_service);
            String[] columns  = new String[]{ressources.getString(R.string.tc_srvc_name),
                    ressources.getString(R.string.tc_srvc_def_dur_mins),
                    ressources.getString(R.string.tc_srvc_price),
                    ressources.getString(R.string.tc_srvc_note),
            };

            String sqlWhere   = null;
            String sqlOrderBy = null;

            SQLiteDatabase db1 = dbHlp.getReadableDatabase();

            Cursor cursor1 = db1.query(tbName,columns,sqlWhere,null,null,null,sqlOrderBy,null);

            // The unit is the first token of the payment units setting, trimmed before the split,
            // and is appended to each price. The price itself is printed as stored, without number
            // formatting.
            String unit = " " + htmlText(AppConfig.getConfigValue(actSvc, ressources.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0]);

            if (cursor1 != null && cursor1.moveToFirst()) {
                Long grpId = new Long(0);

                do {

                    try {
                        // The default duration goes through formatDuration. Its newline is not
                        // converted, so hours and minutes appear on one line.
                        htmlFileStream.append("<tr><td id=\"cgrpnm\">" +
                                htmlText(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_srvc_name)))) +
                                "</td><td>" +
                                formatDuration(actSvc, cursor1.getInt(cursor1.getColumnIndex(ressources.getString(R.string.tc_srvc_def_dur_mins)))) +
                                "</td><td>" +
                                htmlText(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_srvc_price)))) + unit +
                                "</td><td>" +
                                htmlLines(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_srvc_note)))) +
                                "</td></tr>"
                        );
                    } catch (Exception e) {
                    }

                }  while (cursor1.moveToNext());

                cursor1.close();
            }

            try {
                    htmlFileStream.append("</table>");
            } catch (IOException e1) {}
        }



        //  Add HTML sections 2.3. Customers description ****************************************************************************************

        boolean includeCustomers = sharedPreferences.getBoolean(actSvc.getString(R.string.appShPref_htmlDlg_inc_customers),true);
        if (!filteredReport || (filteredReport && includeCustomers)) {

            try {
                // Phone and email share one column separated by a line break, in the header and in
                // the rows alike.
                htmlFileStream.append("<table class=\"bbrdo\"><tr><th>" + ressources.getString(R.string.text_CustomerC) + "</th>" +
                        "<th>" + ressources.getString(R.string.text_tel_no) + "<br>" + ressources.getString(R.string.text_email) + "</th>" +
                        "<th>" + ressources.getString(R.string.text_address) + "</th>" +
                        "<th>" + ressources.getString(R.string.text_Description) + "</th>" +
                        "</tr>");
            } catch (IOException e1) { }


            String tbName     = ressources.getString(R.string.db_tbl_user);
            String[] columns  = new String[]{ressources.getString(R.string.tc_user_surname),
                    ressources.getString(R.string.tc_user_name),
                    ressources.getString(R.string.tc_user_tel_no),
                    ressources.getString(R.string.tc_user_email),
                    ressources.getString(R.string.tc_user_address),
                    ressources.getString(R.string.tc_user_note),
            };

            String sqlWhere   = null;
            String sqlOrderBy = null;

            SQLiteDatabase db1 = dbHlp.getReadableDatabase();

            Cursor cursor1 = db1.query(tbName,columns,sqlWhere,null,null,null,sqlOrderBy,null);

            if (cursor1 != null && cursor1.moveToFirst()) {
                Long grpId = new Long(0);

                do {

                    try {
                        // Address and note keep their line breaks through htmlLines. Name, phone
                        // and email are encoded with htmlText, where a null value shows as the
                        // text null.
                        htmlFileStream.append("<tr><td id=\"cgrpnm\">" +
                                htmlText(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_user_surname)))) + " " +
                                htmlText(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_user_name)))) +
                                "</td><td>" +
                                htmlText(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_user_tel_no)))) + "<br>" +
                                htmlText(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_user_email)))) +
                                "</td><td>" +
                                htmlLines(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_user_address)))) +
                                "</td><td>" +
                                htmlLines(cursor1.getString(cursor1.getColumnIndex(ressources.getString(R.string.tc_user_note)))) +
                                "</td></tr>"
                        );
                    } catch (Exception e) {
                    }

                }  while (cursor1.moveToNext());

                cursor1.close();
            }

            try {
                    htmlFileStream.append("</table>");
            } catch (IOException e1) {}

        }



        // Add HTML section 3. Reservations  ************************************************************************************************
        writeReservationRows(actSvc, dbHlp, dbIni, cFromMillis, cToMillis, htmlFileStream, -1);


        try {

            // The reservations section was written without a positioned wrapper (topOffset -1), so
            // the footer simply follows it in the flow.
            writeFooter(htmlFileStream, actSvc);

            htmlFileStream.append("</body></html>");

            htmlFileStream.flush();
            htmlFileStream.close();

        } catch (IOException e) { return actSvc.getResources().getString(R.string.text_failed); }

        // This URI is used only for the viewer. The method returns the relative path.
        Uri fileUri = (new FileAccessHelper()).getFileUri(actSvc, htmlFilePath + File.separator + "HTML", htmlFileName);

        // Only filtered backups open the viewer; unfiltered ones just return the path. This intent
        // has no REORDER_TO_FRONT flag, unlike the other reports.
        if (filteredReport) {
            Intent intHtmlView = new Intent(actSvc, ActHtmlViewerCL.class);
            intHtmlView.putExtra("fp", fileUri.toString());
            intHtmlView.putExtra("thx", ThemeUtils.getUiTheme(actSvc));
            intHtmlView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            actSvc.startActivity(intHtmlView);
        }

        // The path is relative to the backup directory, in the form /HTML/ followed by the file
        // name.
        return "/HTML/" + bkFileName;
    }



    /* ##########+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
    /**
     * Produces the HTML time schedule (at most ten day columns starting at cFrom) followed by the
     * reservations table of the range.
     *
     * @param actSvc
     *            - used for db and resource access and for opening the viewer
     * @param cFrom
     *            - starting date, advanced by the written days
     * @param cTo
     *            - end date
     * @param openViewer
     *            - open the HTML viewer when the file is written
     * @return the file path relative to the backup directory, or an error text
     */
    @SuppressLint("Range")
    public static synchronized String exportSchedule(Activity actSvc, DatabaseHelper dbHlp, AppConfig dbIni, long filterId,
            Calendar cFrom, Calendar cTo, boolean openViewer) {

        // Both bounds are captured before the day loop moves cFrom forward. The reservations table
        // therefore still covers the full requested range, widened to whole days by
        // writeReservationRows.
        long cFromMillis = cFrom.getTimeInMillis();
        long cToMillis = cTo.getTimeInMillis();

        String htmlFilePath = AppConfig.readConfig(actSvc)
                .getAsString(actSvc.getResources().getString(R.string.app_cfg_param_bcp_path));
        // An empty configured backup path falls back to the external storage root, as in the other
        // exports.
        if (htmlFilePath.trim().equals("")) htmlFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // There is one file per start day, so a second schedule for the same start date replaces
        // the first.
        String htmlFileName = "Rpt_" + String.format(Locale.getDefault(), "%tY%tm%td", cFrom, cFrom, cFrom) + ".html";

        FileWriter htmlFileStream = null;
        try {

                File destDirHtml = new File(htmlFilePath + "/" + "HTML");
                if (!destDirHtml.exists()) destDirHtml.mkdirs();

                File dataFileHtml = new File(destDirHtml, htmlFileName);
                htmlFileStream    = new FileWriter(dataFileHtml);

        } catch (Exception ex) {}

        if (htmlFileStream == null) {
            showSaveResultDialog(actSvc, false, "");
            // On failure the not-saved text is returned instead of a relative path.
            return actSvc.getResources().getString(R.string.text_file_not_saved);
        }

        /* Write frame header */
        try {
            // The tc1 resource is written ahead of the shared report header.
            htmlFileStream.append(readRawResource(actSvc, R.raw.tc1));
            htmlFileStream.append(readRawResource(actSvc, R.raw.rpt_hdr1));
        } catch (IOException e) {}

        // The time axis fixes the number of slot rows in the grid. Day column heights and both
        // vertical offsets below are derived from this count, at 33 px per row.
        int timeBlocksLines = writeTimeAxis(cFrom.get(Calendar.YEAR), cFrom.get(Calendar.MONTH), cFrom.get(Calendar.DAY_OF_MONTH),
                actSvc, dbHlp, dbIni, htmlFileStream);

        // 81 px is the left edge of the first day column, to the right of the time labels. Each
        // writeDayColumn call returns the left edge of the next column.
        int colLeft = 81;
        int dayCount = 0;
        // at most ten day columns
        while (cFrom.getTimeInMillis() + 1000L < cTo.getTimeInMillis()) {
            // A day is drawn while cFrom is more than one second before cTo. With both at midnight
            // two days apart, two columns are drawn.
            colLeft = writeDayColumn(timeBlocksLines, colLeft, cFrom.get(Calendar.YEAR), cFrom.get(Calendar.MONTH),
                    cFrom.get(Calendar.DAY_OF_MONTH), true, actSvc, dbHlp, dbIni, htmlFileStream);
            // cFrom is the caller's own calendar and is advanced in place, so the caller sees it
            // moved past the last drawn day.
            cFrom.add(Calendar.DAY_OF_MONTH, 1);
            // dayCount is tested before it is incremented, so the tenth column (dayCount 9) ends
            // the loop.
            if (dayCount++ > 8) break;
        }

        try {
            // The footer sits one row below the grid: with 20 slot rows it is at (20+1)*33 = 693
            // px.
            htmlFileStream.append("<div class=\"lbl\" style=\" position: absolute; top: " + (timeBlocksLines + 1) * 33
                    + "px; left: 20px; text-align: center; color: #000;\">'" + actSvc.getString(R.string.app_name)
                    + "' " + actSvc.getResources().getString(R.string.text_fotterLogoSuffix) + "</div>");
            timeBlocksLines += 3;
            // After three more rows the reservations table starts at (lines+3)*33 px, which is 759
            // px in the same example, below the footer.
            writeReservationRows(actSvc, dbHlp, dbIni, cFromMillis, cToMillis, htmlFileStream, timeBlocksLines * 33);

            htmlFileStream.append("</body></html>");

            htmlFileStream.flush();
            htmlFileStream.close();
        } catch (IOException e) {}

        Uri fileUri = (new FileAccessHelper()).getFileUri(actSvc, htmlFilePath + File.separator + "HTML", htmlFileName);

        // The viewer opens only when requested; the relative path is returned either way.
        if (openViewer) {
            Intent intHtmlView = new Intent(actSvc, ActHtmlViewerCL.class);
            intHtmlView.putExtra("thx", ThemeUtils.getUiTheme(actSvc));
            intHtmlView.putExtra("fp", fileUri.toString());
            intHtmlView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intHtmlView.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            actSvc.startActivity(intHtmlView);
        }

        return "/HTML/" + htmlFileName;
    }



    /** Fills the group palette (index 0 stays white) from the color resources. */
    private static void initGroupColors(Context ctx) {

        // 0 color will not be used
        for (int i = 1; i < groupColors.length; i++) {
            // The switch maps each palette index from 1 to 15 to its color resource, and index 0
            // keeps its literal white. The palette is a static array shared by every caller, so
            // each call overwrites it for all readers; writeDayColumn runs this before drawing.
            int id = -1;
            switch (i) {
                case  1: id = R.color.cu_group1_hColor;  break;
                case  2: id = R.color.cu_group2_hColor;  break;
                case  3: id = R.color.cu_group3_hColor;  break;
                case  4: id = R.color.cu_group4_hColor;  break;
                case  5: id = R.color.cu_group5_hColor;  break;
                case  6: id = R.color.cu_group6_hColor;  break;
                case  7: id = R.color.cu_group7_hColor;  break;
                case  8: id = R.color.cu_group8_hColor;  break;
                case  9: id = R.color.cu_group9_hColor;  break;
                case 10: id = R.color.cu_group10_hColor; break;
                case 11: id = R.color.cu_group11_hColor; break;
                case 12: id = R.color.cu_group12_hColor; break;
                case 13: id = R.color.cu_group13_hColor; break;
                case 14: id = R.color.cu_group14_hColor; break;
                case 15: id = R.color.cu_group15_hColor; break;
            }

            // ContextCompat resolves the color resource to an ARGB int.
            int color = androidx.core.content.ContextCompat.getColor(ctx, id);
            // '%x' prints the int as unsigned hex. An opaque color therefore gives eight digits
            // with the alpha byte first, for example 0xFF112233 gives ff112233. Cutting the first
            // two digits and adding '#' yields #112233. A hex string of six digits or fewer is
            // kept whole.
            groupColors[i] = String.format("%x", color);
            // drop the alpha byte
            if (groupColors[i].length() > 6) groupColors[i] = groupColors[i].substring(2, groupColors[i].length());
            groupColors[i] = "#" + groupColors[i];
        }
    }






    /**
     * Writes the hour/slot labels of the time schedule and returns the number of written slot lines.
     */
    public static int writeTimeAxis(int year, int month, int day, Activity actSvc,
                                    DatabaseHelper dbHlp, AppConfig dbIni, FileWriter htmlFileStream
    ) {
        // Counts the slot rows drawn and returns that count. Callers multiply it by the 33 px row
        // height to find where the grid ends.
        int timeBlocksLines = 0;

        // Labels are right-aligned by hand: each character is taken as 9 px wide inside an
        // 8-character field.
        int charWidthPx = 9;
        int MarginLeftLabels   = 3;
        int MarginTop = 4;
        int blockH  = 33;

        ContentValues configParams = AppConfig.readConfig(actSvc);

        // get current display values from the CfgTbl
        final String dTimeSlotSize = configParams.getAsString(actSvc.getResources().getString(R.string.app_cfg_param_time_slot_size));
        // The slot size is in minutes and must be positive, or the minute loop never advances.
        int iTimeSlotSize = Integer.parseInt(dTimeSlotSize);// get slot size in minutes

        String strShowFromHour = configParams.getAsString(actSvc.getResources().getString(R.string.app_cfg_param_show_from_hour));
        String strShowToHour   = configParams.getAsString(actSvc.getResources().getString(R.string.app_cfg_param_show_to_hour));

        // The start and end settings are 'H:MM' texts. Only the hour parts shape the grid, but
        // both parts are parsed, so a value without a colon throws.
        int iShowFromHour = Integer.parseInt(strShowFromHour.split(":")[0].trim());
        int iShowFromMin  = Integer.parseInt(strShowFromHour.split(":")[1].trim());

        int iShowToHour   = Integer.parseInt(strShowToHour.split(":")[0].trim());
        int iShowToMin    = Integer.parseInt(strShowToHour.split(":")[1].trim());

        // extend the range of displayed hours to cover earlier / later reservations defined outside the schedule display range
        int[] minMaxHours = AppointmentCache.queryHourRangeOverDays(actSvc, dbHlp, year, month, day, 7);

        // The hour range can only widen, to include reservation hours found over seven days from
        // the given date. A -1 entry is ignored.
        if (minMaxHours[0] != -1 && minMaxHours[0] < iShowFromHour) iShowFromHour = minMaxHours[0];
        if (minMaxHours[1] != -1 && minMaxHours[1] > iShowToHour) iShowToHour = minMaxHours[1];

        // Rows start at 33 px, leaving the top row free for the day headers.
        int crtY = 33;
        Calendar calSvc = Calendar.getInstance();

        do {

            calSvc.set(Calendar.HOUR_OF_DAY, iShowFromHour);
            calSvc.set(Calendar.MINUTE, 0);

            // Each hour gets ceil(60 / slot) rows: 15-minute slots give 4, and 25-minute slots
            // give 3 (at 0, 25 and 50).
            for (int m = 0; m < 60; m += iTimeSlotSize) {

                String strSlotLabel = "";

                // for values greater then 23 (24, 25, 26) print the hour modulo 24
                if (iShowFromHour >= 24) strSlotLabel = DateTimeUtils.formatClock(actSvc, iShowFromHour % 24, m);
                else strSlotLabel = DateTimeUtils.formatClock(actSvc, iShowFromHour, m);

                int labelShift = 0;
                // For example, the 4-character label '8:00' is shifted 36 px to the right. Labels
                // of eight or more characters are not shifted.
                if (strSlotLabel.length() < 8) labelShift = ((8 - strSlotLabel.length()) * charWidthPx);

                try {
                    // Each row gets a horizontal rule at its top edge and its label 4 px lower.
                    htmlFileStream.append("<div class=\"hr\" style=\"position: absolute; top: "+crtY+"px; left: 1px; "+"\"></div>");
                    htmlFileStream.append("<div class=\"lbl\" style=\"position: absolute; top: "+(crtY+MarginTop)+"px; left: "+(MarginLeftLabels+labelShift)+"px;\">"+strSlotLabel+"</div>");
                } catch (IOException e) {}

                crtY += blockH; timeBlocksLines++;

                // With hours 8 to 10 and 30-minute slots, the rows are 8:00, 8:30, 9:00, 9:30 and
                // 10:00, five in all.
                if (iShowFromHour == iShowToHour) break;// the last hour gets only its first slot
            }

            iShowFromHour++;

            // The end hour is included. If the start hour is above the end hour, the start hour's
            // slots are still written once before the loop stops.
            if (iShowFromHour > iShowToHour) break;


        }  while (true);

        return timeBlocksLines;
    }



    /**
     * Writes the reservation blocks and the header label of one day column; returns the left
     * position of the next column.
     */
    public static int writeDayColumn(int timeBlocksLines, int colLeft, int year, int month, int day, boolean printLabels, Activity actSvc, DatabaseHelper dbHlp, AppConfig dbIni, FileWriter htmlFileStream) {
        // The shared palette is refreshed from resources on every call, before any block reads it.
        initGroupColors(actSvc);// set pallete colors to 'static String[] groupColors'

        // Each sub-column is 136 px wide and each slot row 33 px high, matching the row height in
        // writeTimeAxis.
        int dayColW    =    136;
        int blockH     = 33;

        Calendar calSvc = Calendar.getInstance();
        calSvc.set(Calendar.YEAR, year);
        calSvc.set(Calendar.MONTH, month);
        calSvc.set(Calendar.DAY_OF_MONTH, day);

        // Only the date is used for the lookup. The hour is set to 1, and minutes and seconds keep
        // their current values.
        calSvc.set(Calendar.HOUR_OF_DAY, 1);

        // Each returned block provides its row, row span, sub-column, palette index and label
        // through the getters used below. A null list is handled by the else branch.
        ArrayList<ReservationBlock> rbActiveReservationBlocks = ReservationWriter.getReservationBlocks(actSvc, dbHlp, dbIni, timeBlocksLines,
                calSvc.get(Calendar.YEAR), calSvc.get(Calendar.MONTH), calSvc.get(Calendar.DAY_OF_MONTH), 0
        );

        int subColCount = 1; // number of columns required to accommodate all non-overlaping reservation rectangles
        int tleft = 0; // the most right used column

        if (rbActiveReservationBlocks != null) {

            for (ReservationBlock resBlock : rbActiveReservationBlocks) {

                // A block's top is one row below the header, so row 0 starts at 33 px. Its left
                // edge is the sub-column times 136 plus colLeft.
                int blockTop = resBlock.getRow()*blockH+blockH;
                int blokLeft = resBlock.getColumn()*dayColW+colLeft;

                // tleft ends as the left edge of the right-most sub-column in use. The day's right
                // border and the next column's position are both derived from it.
                if (tleft < blokLeft) tleft = blokLeft;// the most right used column

                // subColCount becomes the highest sub-column plus one, which sets the header
                // width.
                if (subColCount < resBlock.getColumn()+1) subColCount = resBlock.getColumn()+1;


                // The rectangle is drawn from borders alone: top and bottom borders of tB each,
                // and side borders of 66 px. A block spanning 2 rows has tB 31, so it is 62 px
                // high and 132 px wide, leaving a 4 px gap in each direction.
                int tB = resBlock.getSpan()*blockH/2-2;
                // The 2 px offset centres the shortened block in its rows, with 2 px free above
                // and below.
                int top = blockTop + 2;
                try {
                        // The palette index must lie from 0 to 15, the bounds of groupColors, or
                        // the array access throws.
                        htmlFileStream.append("<div class=\"gc3\" style=\"position: absolute; "+"border-top: "+tB+"px solid "+
                        groupColors[resBlock.getColorIndex()]+"; "+"border-bottom: "+tB+"px solid "+groupColors[resBlock.getColorIndex()]+"; "+"border-left: "+(dayColW/2-2)+"px solid "+groupColors[resBlock.getColorIndex()]+"; "+"border-right: "+(dayColW/2-2)+"px solid "+groupColors[resBlock.getColorIndex()]
                            +"; top: "+top+"px; left: "+(blokLeft)+"px;\"></div>");

                    int paddingTB; // for the text centering
                    if (resBlock.getSpan() > 1) {// longer reservations keep room for multiline text

                        // Multi-row blocks start short labels (under 16 characters) 13 px above
                        // the block's middle and longer ones 17 px above it, leaving room for a
                        // wrapped line. For a 2-row block that is a padding of 18 or 14 px.
                        if (resBlock.getLabel().length() < 16) paddingTB = tB-8-5;
                        else paddingTB = tB-17;
                    }
                    else {
                        paddingTB = 4;// just one line texts - top of the text at fixed offset
                    }

                    // Labels are white, centred and sized to the block. With printLabels false
                    // only the bare rectangles are drawn.
                    if (printLabels)
                        htmlFileStream.append("<div class=\"lbl\" style=\"position: absolute; top: "+top+"px; left: "+blokLeft+"px; width: "+(dayColW-4)+"px; height: "+(2*tB)+"px; padding-top: "+paddingTB+"px; "+" color: #ffffff; text-align: center;"+"\">"+htmlText(resBlock.getLabel())+"</div>");
                } catch (IOException e) {}
            }
        }
        else {// no reservations in this date

            // With no blocks, the day still takes one column at colLeft, so empty days keep their
            // width.
            tleft = colLeft <= 0 ? 0 : colLeft;
            subColCount = 1;
        }

        // right border line of the day
        try { htmlFileStream.append("<div style=\"position: absolute; top: "+(blockH*1)+"px; left: "+(tleft+dayColW+0)+"px; "+
                        "border-top: "+(timeBlocksLines*blockH)+"px solid #000; "+ "border-left: 1px solid #000; "+
                        "\"></div>");
        } catch (IOException e) {}

        // day header label

        try {
             String hdrBackgColor;
             String hdrTextColor;
             // Sundays get a pink header band with red bold text; every other day gets a grey band
             // with normal black text.
             if (calSvc.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {hdrBackgColor = "#ffdddd"; hdrTextColor = "color: #cc0000; font-weight:bold;";}
             else {hdrBackgColor = "#ececec"; hdrTextColor = "color: #000; font-weight:normal;";}

             // The header spans all sub-columns of the day, so two sub-columns give 272 px.
             int hdrW = subColCount * dayColW;

                    // The header band is again a border-only box: 16 px top and bottom borders
                    // make it 32 px high, and the side borders make it hdrW-4 wide.
                    htmlFileStream.append("<div class=\"\" style=\"position: absolute; "+"border-top: 16px solid "+hdrBackgColor+"; "+"border-bottom: 16px solid "+hdrBackgColor+"; "+"border-left: "+(hdrW/2-2)+"px solid "+hdrBackgColor+"; "+"border-right: "+(hdrW/2-2)+"px solid "+hdrBackgColor+"; "+"top: 0px; left: "+(colLeft)+"px;"+"\"></div>");
                    // For Sundays the label uses its own darker red instead of hdrTextColor, so
                    // that variable affects only the other days.
                    htmlFileStream.append("<div class=\"lbl\" style=\"position: absolute; top: 0px; left: "+(colLeft)+"px; width: "+(hdrW-2)+"px; height: "+(blockH)+"px; padding-top: 4px; "
                            + " text-align: center; "
                            + ((calSvc.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                                    ? "color: #AA0000; font-weight:bold;" // SUN as red text
                                    : hdrTextColor
                            )+" \">"
                        + String.format(Locale.getDefault(), "%ta %te %tb", calSvc, calSvc, calSvc)
                        + "</div>");
        } catch (IOException e) {}


        // The next column begins 4 px right of this day's right edge. With no blocks and colLeft
        // 81, that is 81+136+4 = 221.
        return tleft + dayColW + 4;
    }




    /** Reads a raw resource as UTF-8 text, or returns null on read failure. */
    private static String readRawResource(Context ctx, int resId) {
        // Reads the resource line by line and adds a newline after each line, so the result always
        // ends with a newline.
        StringBuilder body = new StringBuilder();
        try {
            InputStream inputStream = ctx.getResources().openRawResource(resId);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String nextLine;
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
        }
        catch (IOException e) {
            // On a read error any partial text is discarded and null is returned.
            return null;
        }

        return body.toString();
    }



    /** Encodes a value as HTML text. */
    private static String htmlText(Object value) {
        // String.valueOf turns null into the text 'null' before encoding. Other objects, such as
        // values taken from ContentValues, are shown through their toString.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /** Encodes multi-line text as HTML, keeping the line breaks. */
    private static String htmlLines(String text) {
        // Encoding happens before the newline replacement, so the br tags added afterwards are not
        // escaped. Null becomes an empty string, and carriage returns are left in place.
        return TextUtils.htmlEncode(text == null ? "" : text).replace("\n", "<br>");
    }

    /**
     * Builds a duration text with the hour and minute unit strings from resources. 45 gives '45
     * <minutes>', 120 gives '2 <hours>', and 90 gives '1 <hours>', a newline, then '30 <minutes>'.
     * Zero or negative input yields an empty string.
     */
    private static String formatDuration(Context ctx, int durationInMinutes) {
        String sDuration = "";

        if (durationInMinutes >= 60) sDuration   = (durationInMinutes/60) + " " + ctx.getString(R.string.text_unit_hours);

        int min  = durationInMinutes%60;
        if (min > 0) {
            // The newline only separates hours from minutes, so it is added only when there is an
            // hours part. Callers either convert it with htmlLines or leave it as HTML whitespace.
            if (durationInMinutes > 60) sDuration   += "\n";
            sDuration += min + " " + ctx.getString(R.string.text_unit_minutes);
        }

        return sDuration;
    }



    /**
     * Shows a one-button dialog that reports success with the file path, or failure. Nothing is
     * shown when the activity is null or finishing, and any exception thrown by show is swallowed.
     */
    public static synchronized void showSaveResultDialog(Activity actSvc, boolean success, String filename) {
        if (actSvc == null || actSvc.isFinishing()) return;

        AlertDialog alertDialog = new AlertDialog.Builder(actSvc).create();

        DialogInterface.OnClickListener onClkLst = null;

        if (success) {

            alertDialog.setTitle(actSvc.getResources().getString(R.string.text_report));
            // The '/mnt' part is removed from the path shown to the user.
            alertDialog.setMessage(actSvc.getResources().getString(R.string.text_file_saved) + ":\n" + filename.replace("/mnt",""));

            // Both branches use a listener that only cancels the dialog; the OK button has no
            // other effect.
            onClkLst = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            };
        }
        else {

            alertDialog.setTitle(actSvc.getResources().getString(R.string.text_report));
            alertDialog.setMessage(actSvc.getResources().getString(R.string.text_file_not_saved));

            onClkLst = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            };
        }

        alertDialog.setButton("OK", onClkLst);
        try {
            alertDialog.show();
        } catch (Exception e) {}
    }

    /**
     * Exports all tasks according to the current filter selection to HTML report.
     */
    public static void exportTasksReport(int filterMode, int limitMode, int showDone, long dueLimitMs,
                                         Activity context, DatabaseHelper dbHlp) {
        new AppConfig(context);
        // Uses the same backup folder setting as the other exports, with the external storage root
        // as fallback.
        String curRepoPath =
            AppConfig.readConfig(context).getAsString(context.getString(R.string.app_cfg_param_bcp_path));
        if (curRepoPath.trim().equals("")) curRepoPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        FileWriter htmlFileStream;
        File htmlTasksFile = null;
        try {
            File destDirBak = new File(curRepoPath + "/HTML");
            if (!destDirBak.exists()) destDirBak.mkdirs();
            // The tasks file name comes from a fixed resource, so each export replaces the
            // previous one.
            htmlTasksFile = new File(destDirBak, context.getString(R.string.tasksHtml_fileName));
            htmlFileStream = new FileWriter(htmlTasksFile);
        } catch (Exception ex) {
            htmlFileStream = null;
        }
        if (htmlFileStream == null) {
            showSaveResultDialog(context, false, "");
            return;
        }

        // write frame header
        try {
            String sHdr = readRawResource(context, R.raw.rpt_hdr1);
            htmlFileStream.append(sHdr);
        } catch (IOException e) {
        }

        Calendar nowCal = Calendar.getInstance();
        try {
            htmlFileStream.append(
                "<table class=\"bbrdo\"><tr>" +
                "<td id=\"c1\"><i>" + context.getResources().getString(R.string.text_report) + "</i></td>" +
                "<td><b>" + String.format(Locale.getDefault(), "%te %tB %tY", nowCal, nowCal, nowCal) + "</b></td>" +
                "</tr><tr><td>" + context.getResources().getString(R.string.text_Tasks) + "</td>" +
                "<td>" + ToDoTasksActivity.buildFilterLabel(filterMode, limitMode, showDone, context) + "</table><p>"
            );
        } catch (IOException e) { }

        try {
            htmlFileStream.append(
                "<table class=\"bbrdo\"><tr><th>" + context.getResources().getString(R.string.text_Due) + "</th>" +
                "<th>" + context.getResources().getString(R.string.text_Title) + "</th>" +
                "<th>" + context.getResources().getString(R.string.text_Description) + "</th>" +
                "<th>" + context.getResources().getString(R.string.text_Progress) + "</th></tr>"
            );
        } catch (IOException e1) { }

        // When the tasks cannot be loaded the export stops here and no viewer opens.
        ArrayList<ContactEntry> todoTasks = TodoTaskDb.loadAllTodoTasks(context, dbHlp);
        if (todoTasks == null) return;

        Calendar dueCal = Calendar.getInstance();

        // ytL is the end of yesterday (23:59:59) and tdL the end of today. Together they split due
        // times into past, today and future. Milliseconds stay from the current time.
        Calendar dayEnd = Calendar.getInstance();
        dayEnd.add(Calendar.DAY_OF_MONTH, -1);
        dayEnd.set(Calendar.HOUR_OF_DAY, 23); dayEnd.set(Calendar.MINUTE, 59); dayEnd.set(Calendar.SECOND, 59);
        long ytL = dayEnd.getTimeInMillis();
        dayEnd.add(Calendar.DAY_OF_MONTH, 1);
        long tdL = dayEnd.getTimeInMillis();

        // Maps a group id to its name, for building the titles of reservation-linked tasks.
        HashMap<Long, String> calendarIdToName = ServantIds.getServantNameMap(context, dbHlp);

        // appointment is set for each reservation-linked task and read again for its description
        // in the same iteration, so no value leaks from one task to the next.
        ContentValues appointment = null;
        for (ContactEntry task : todoTasks) {

            // filter by due date
            if (task.getValues().getAsLong(context.getString(R.string.tc_todotask_due_ts)) > dueLimitMs) continue;

            // filter by reservation-only / todo-only
            {
                // Before this, the due limit is checked against the stored due timestamp, even for
                // tasks whose shown time later comes from a reservation. filterMode 2 keeps only
                // tasks without a reservation (reservation id -1), filterMode 1 only tasks with
                // one, and any other value keeps both. Then showDone 0 hides tasks marked done.
                if (filterMode == 2 && task.getValues().getAsLong(context.getString(R.string.tc_todotask_rsv_id)) != -1) continue;
                if (filterMode == 1 && task.getValues().getAsLong(context.getString(R.string.tc_todotask_rsv_id)) == -1) continue;
            }

            // filter by done/undone task
            if (showDone == 0 && task.getValues().getAsInteger(context.getString(R.string.tc_todotask_done)) == 1) continue;

            // -----------------
            // extract due completion timestamp

            if (task.getValues().getAsLong(context.getString(R.string.tc_todotask_rsv_id)) != -1 &&
                task.getValues().getAsLong(context.getString(R.string.tc_todotask_subitem_id)) == -1) {
                // due time taken from the reservation
                long rsvTs = ToDoTasksActivity.reservationMillis(
                    task.getValues().getAsLong(context.getString(R.string.tc_todotask_rsv_id)), context, dbHlp);
                // A task tied to a reservation and having no sub-item takes its time from the
                // reservation. Every other task, including reservation sub-items, uses its own due
                // timestamp.
                dueCal.setTimeInMillis(rsvTs);
            } else {
                dueCal.setTimeInMillis(task.getValues().getAsLong(context.getString(R.string.tc_todotask_due_ts)));
            }

            // -----------------
            // Time labels
            String sTime = DateTimeUtils.formatClock(context, dueCal.get(Calendar.HOUR_OF_DAY), dueCal.get(Calendar.MINUTE));

            // days from today, tasks too far away are skipped
            String sDaysDiff = "";
            // days counts whole-day steps from today. A future time is stepped back until it is no
            // later than tdL, and a past time forward until it is no earlier than ytL. Due
            // tomorrow gives 1, due yesterday -1, and any time today 0.
            int days = 0;
            if (dueCal.getTimeInMillis() > tdL) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(dueCal.getTimeInMillis());
                // The 5370-step cap bounds the loop; tasks further than that from today in either
                // direction are left out of the report.
                while (c.getTimeInMillis() > tdL) { c.add(Calendar.DAY_OF_MONTH, -1); days++; if (days > 5370) break;}
                if (days > 5370) continue;
            } else
            if (dueCal.getTimeInMillis() < ytL) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(dueCal.getTimeInMillis());
                while (c.getTimeInMillis() < ytL) { c.add(Calendar.DAY_OF_MONTH, 1); days--; if (days < -5370) break;}
                if (days < -5370) continue;
            }

            // Today shows no number; past days show their negative value.
            if (days == 0) sDaysDiff += ""  + "&nbsp;";
            else if (days < 0) sDaysDiff += days;
            else if (days > 0) sDaysDiff += ("" + "+" + days);

            // Three days ahead gives '+3', two spaces and the plural day unit. Today gives one
            // space, two spaces and the bold today word.
            sDaysDiff += "&nbsp;&nbsp;";

            // today alias for today due date
            if (days == 0) sDaysDiff += "<b>" + context.getString(R.string.text_Today) + "</b>";
            else if (days == 1) {
                // Only +1 uses the singular unit; -1 and every other value other than today get
                // the plural.
                sDaysDiff += context.getString(R.string.text_unit_day);
            } else
                sDaysDiff += context.getString(R.string.text_unit_days);

            String sTitle = "";
            // Reservation-linked tasks show a title composed from the group name, the reservation
            // title and the persons list. A task whose reservation can no longer be found is left
            // out entirely.
            if (task.getValues().getAsLong(context.getString(R.string.tc_todotask_rsv_id)) != -1) {

                appointment = AppointmentDb.getAppointment(task.getValues().getAsLong(context.getString(R.string.tc_todotask_rsv_id)), context, dbHlp);
                if (appointment == null) {
                    // dangling reservation reference
                    continue;
                } else {
                    sTitle = ReservationTitleFormatter.formatTitle(context,dbHlp
                            ,calendarIdToName.get(appointment.getAsLong(context.getString(R.string.tc_rsv_grp_id)))
                            ,appointment.getAsString(context.getString(R.string.tc_rsv_title))
                            ,appointment.getAsString(context.getString(R.string.tc_rsv_persons_list))
                    );
                }
            }
            else sTitle = task.getValues().getAsString(context.getString(R.string.tc_todotask_title));


            String sDescription = "";
            String sProgress = "";

            // Description and progress come from the reservation's note and progress note for
            // linked tasks, and from the task's own fields otherwise.
            if (task.getValues().getAsLong(context.getString(R.string.tc_todotask_rsv_id)) != -1) {
                sDescription = appointment.getAsString(context.getString(R.string.tc_rsv_note));
                sProgress = appointment.getAsString(context.getString(R.string.tc_rsv_progress_note));
            }
            else {
                sDescription = task.getValues().getAsString(context.getString(R.string.tc_todotask_desc));
                sProgress = task.getValues().getAsString(context.getString(R.string.tc_todotask_progress));
            }

            try {
                // Each row shows the relative day and time, then the encoded title, description
                // and progress, with line breaks kept.
                htmlFileStream.append(
                    "<tr><td id=\"cgrpnm\">" +
                        sDaysDiff + "&nbsp;&nbsp;@&nbsp;" + sTime + "</td><td>" +
                        htmlText(sTitle) +
                        "</td><td>" + htmlLines(sDescription) +
                        "</td><td>" + htmlLines(sProgress) +
                        "</td></tr>"
                );
            } catch (Exception e) {
            }
        }

        try {
            htmlFileStream.append("</table>");
            // write FOOTER
            HtmlReportBuilder.writeFooter(htmlFileStream, context);
            // write end of html
            htmlFileStream.append("</body></html>");
            htmlFileStream.flush();
            htmlFileStream.close();
        } catch (IOException e) {
        }

        // The URI is rebuilt from the file's name and the same folder used for writing, so the
        // viewer opens this file.
        String htmlFileName = htmlTasksFile.getName();
        Uri fileUri = (new FileAccessHelper()).getFileUri(context, curRepoPath + File.separator + "HTML", htmlFileName);

        // The viewer intent carries the URI and theme with the same task flags as the other
        // reports.
        Intent intHtmlView = new Intent(context, ActHtmlViewerCL.class);
        intHtmlView.putExtra("fp", fileUri.toString());
        intHtmlView.putExtra("thx", ThemeUtils.getUiTheme(context));
        intHtmlView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intHtmlView.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        context.startActivity(intHtmlView);
    }

}
