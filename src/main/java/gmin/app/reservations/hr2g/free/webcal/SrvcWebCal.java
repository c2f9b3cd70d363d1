/*
 * Sends either the company's details or the confirmed appointments from today on as one JSON POST
 * to the web calendar server. Callers use startUpdate, which does nothing unless the install is
 * licensed and a company name is set, and otherwise starts the service with a mode extra. On a
 * worker thread, companyData builds the body for "GDC" and gridData builds it for "GDG"; send then
 * adds the mode, subdirectory and password and posts it. A 2xx reply records the success time
 * through WebCalSyncHelper, and once that helper reports nothing pending, the connection monitor
 * service is stopped.
 */
package gmin.app.reservations.hr2g.free.webcal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import app.backup.AppConfig;
import app.backup.DatabaseHelper;
import app.backup.LicenseChecker;
import app.backup.WebCalSyncHelper;
import gmin.app.reservations.hr2g.free.ConnMonitorSrvc;
import gmin.app.reservations.hr2g.free.R;

/**
 * Publishes the company data ("GDC") and the calendar grid ("GDG") to the web calendar at the
 * address of the setting webCal_serverUrl. Licensed and configured installs only. With nothing
 * left to publish, the connection monitor is stopped.
 */
public class SrvcWebCal extends Service {

    /**
     * Intent extra key for the mode, "GDC" or "GDG"; any other value, or none, makes the service
     * send nothing.
     */
    public static final String EXTRA_MODE = "md";

    /** The company's name, set in the settings, must be given before anything is published. */
    public static boolean isConfigured(Context context) {
        // A blank or whitespace-only name counts as not configured, so startUpdate sends nothing.
        String name = AppConfig.getConfigValue(context, context.getString(R.string.appCfg_webCal_coName));
        return name != null && !name.trim().isEmpty();
    }

    public static void startUpdate(Context context, String mode) {
        if (!LicenseChecker.isLicensed(context) || !isConfigured(context)) {
            return;
        }
        Intent intent = new Intent(context, SrvcWebCal.class);
        intent.putExtra(EXTRA_MODE, mode);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent gives a null mode, which matches neither branch below.
        final String mode = intent != null ? intent.getStringExtra(EXTRA_MODE) : null;
        // The network call runs off the main thread, where Android forbids it, so onStartCommand
        // returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = getApplicationContext();
                try {
                    // The success time is saved only when the server answers 2xx; a failure or an
                    // exception leaves it unchanged.
                    if ("GDC".equals(mode) && send(context, "GDC", companyData(context))) {
                        new WebCalSyncHelper().saveLastSuccessfulCoUpdate(context, System.currentTimeMillis());
                    } else if ("GDG".equals(mode) && send(context, "GDG", gridData(context))) {
                        new WebCalSyncHelper().saveLastSuccessfulGridUpdate(context, System.currentTimeMillis());
                    }
                } catch (Exception e) {
                    // not sent: the update stays pending for the next connection
                }
                // Runs after every attempt, success or not, so the monitor keeps running only
                // while some update is still pending.
                if (!WebCalSyncHelper.hasPendingCoUpdate(context) && !WebCalSyncHelper.hasPendingGridUpdate(context)) {
                    context.stopService(new Intent(context, ConnMonitorSrvc.class));
                }
                // Stops the service only if no later start request has arrived, so a mode queued
                // in the meantime still runs.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private static JSONObject companyData(Context context) throws Exception {
        // Each key is both the setting that is read and the JSON field name; org.json drops a
        // field whose value is null, so unset settings are left out.
        int[] keys = {R.string.appCfg_webCal_coName, R.string.appCfg_webCal_coDescr, R.string.appCfg_webCal_coTel,
                R.string.appCfg_webCal_coEma, R.string.appCfg_webCal_coLocLat, R.string.appCfg_webCal_coLocLng,
                R.string.appCfg_webCal_orderNo, R.string.appCfg_webCal_labelType};
        JSONObject data = new JSONObject();
        for (int key : keys) {
            String name = context.getString(key);
            data.put(name, AppConfig.getConfigValue(context, name));
        }
        return data;
    }

    /** The confirmed appointments from today on: date, start, end and group. */
    private static JSONObject gridData(Context context) throws Exception {
        Calendar today = Calendar.getInstance();
        // Packs the date as year*10000 + month*100 + day so that one comparison covers all three
        // columns: year Y, month 5, day 7 gives Y*10000 + 507, which sorts in date order.
        String where = context.getString(R.string.tc_rsv_state) + " = ? AND ("
                + context.getString(R.string.tc_rsv_year) + " * 10000 + "
                + context.getString(R.string.tc_rsv_month) + " * 100 + "
                + context.getString(R.string.tc_rsv_day) + ") >= ?";
        String[] args = {"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                "" + (today.get(Calendar.YEAR) * 10000 + today.get(Calendar.MONTH) * 100 + today.get(Calendar.DAY_OF_MONTH))};
        int[] columns = {R.string.tc_rsv_year, R.string.tc_rsv_month, R.string.tc_rsv_day, R.string.tc_rsv_hour,
                R.string.tc_rsv_minute, R.string.tc_rsv_end_hour, R.string.tc_rsv_end_minute, R.string.tc_rsv_grp_id};
        JSONArray rows = new JSONArray();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // Every column is read, but each JSON row keeps only the eight listed, each as a long.
        Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.db_tbl_appointment),
                null, where, args, null, null, null);
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int column : columns) {
                String name = context.getString(column);
                row.put(name, cursor.getLong(cursor.getColumnIndexOrThrow(name)));
            }
            rows.put(row);
        }
        cursor.close();
        JSONObject data = new JSONObject();
        data.put("rows", rows);
        return data;
    }

    private static boolean send(Context context, String mode, JSONObject data) throws Exception {
        // The fields are added to the caller's object itself, not to a copy.
        data.put("mode", mode);
        data.put("dir", AppConfig.getConfigValue(context, context.getString(R.string.appCfg_webCal_subDir)));
        data.put("pass", AppConfig.getConfigValue(context, context.getString(R.string.appCfg_webCal_pass)));
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.webCal_serverUrl)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // try-with-resources closes the stream, which completes the body before the response code
        // is requested.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(data.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode waits for the reply; an IO failure throws to the caller, which counts
        // the update as not sent.
        int code = connection.getResponseCode();
        connection.disconnect();
        return code >= 200 && code < 300;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
