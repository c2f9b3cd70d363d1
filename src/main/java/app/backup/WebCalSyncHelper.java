/*
 * Tracks two pairs of timestamps in the package-named preferences: when Co data and Grid data last
 * changed, and when each was last uploaded successfully. Data counts as pending while its change
 * time is later than its success time. scheduleSyncIfNeeded starts ConnMonitorSrvc as a foreground
 * service only when both gates pass and something is pending. saveLastUpdate records a change and
 * starts a SrvcWebCal update; the success savers record completed uploads.
 */
package app.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2g.free.ConnMonitorSrvc;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.webcal.SrvcWebCal;

public class WebCalSyncHelper {
	
	private static long getLastGridUpdate(final Context context) {
		
		SharedPreferences shPreferences = context.getSharedPreferences(context.getPackageName(), 0);
		// Each getter returns -1 when its timestamp has never been stored.
		return shPreferences.getLong(context.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), -1);
	}
	
	private static long getLastCoUpdate(Context context) {
		
		SharedPreferences shPreferences = context.getSharedPreferences(context.getPackageName(), 0);
		return shPreferences.getLong(context.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), -1);
	}
	
	private static long getLastSuccessfulCoUpdate(Context context) {
		
		SharedPreferences shPreferences = context.getSharedPreferences(context.getPackageName(), 0);
		return shPreferences.getLong(context.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), -1);
	}
	
	private static long getLastSuccessfulGridUpdate(Context context) {
		
		SharedPreferences shPreferences = context.getSharedPreferences(context.getPackageName(), 0);
		return shPreferences.getLong(context.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), -1);
	}
	
	public static boolean hasPendingCoUpdate(Context context) {
		long lastCoDataUpdate_ts = WebCalSyncHelper.getLastCoUpdate(context);
		long lastSuccessCoDataUpdate_ts = WebCalSyncHelper.getLastSuccessfulCoUpdate(context);
		
		// For example, a change at 5000 with no recorded success (-1) is pending; once a success
		// at 6000 is stored it is not. Equal times count as not pending.
		return lastCoDataUpdate_ts > lastSuccessCoDataUpdate_ts;
	}
	
	public static boolean hasPendingGridUpdate(Context context) {
		long lastGridDataUpdate_ts = WebCalSyncHelper.getLastGridUpdate(context);
		long lastSuccessGridDataUpdate_ts = WebCalSyncHelper.getLastSuccessfulGridUpdate(context);
		
		return lastGridDataUpdate_ts > lastSuccessGridDataUpdate_ts;
	}
	
	/**
	 * Starts the connection monitor service when local changes have not yet been uploaded.
	 */
	public static void scheduleSyncIfNeeded(Context context) {
		// The checks run in order and return early, so the service starts only when the app is
		// licensed, web calendar sync is configured, and Co or Grid data is pending.
		if (!LicenseChecker.isLicensed(context)) return;
		if (!SrvcWebCal.isConfigured(context)) return;
		if (!hasPendingCoUpdate(context) && !hasPendingGridUpdate(context)) return;

		Intent intent = new Intent(context, ConnMonitorSrvc.class);
		// The service is started with the action "ConnMonitorSrvc:start" and a boolean "db" extra
		// of true.
		intent.setAction("ConnMonitorSrvc:start");
		intent.putExtra("db", true);
		// startForegroundService expects the started service to call startForeground promptly.
		ContextCompat.startForegroundService(context, intent);
	}
	
	public void saveLastUpdate(Context context, long timestamp, int updateCode) {
		SharedPreferences shPreferences = context.getSharedPreferences(context.getPackageName(), 0);
		SharedPreferences.Editor editor = shPreferences.edit();
		
		// updateCode 1 covers Co data and 2 covers Grid data. Any other code writes nothing, but
		// the empty edit is still committed. startUpdate is called before the timestamp is
		// committed.
		if(updateCode == 1){
			SrvcWebCal.startUpdate(context, "GDC");
			editor.putLong(context.getString(R.string.shPref_lastCoDataUpdate4WebCal_ts), timestamp);
		}else if(updateCode == 2){
			SrvcWebCal.startUpdate(context, "GDG");
			editor.putLong(context.getString(R.string.shPref_lastGridDataUpdate4WebCal_ts), timestamp);
		}
		
		editor.commit();
	}
	
	public void saveLastSuccessfulCoUpdate(Context context, long timestamp) {
		SharedPreferences shPreferences = context.getSharedPreferences(context.getPackageName(), 0);
		SharedPreferences.Editor editor = shPreferences.edit();
		// Storing a success time at or after the last change time clears the pending state in
		// hasPendingCoUpdate.
		editor.putLong(context.getString(R.string.shPref_lastSuccessfulCoDataWebUpdate_ts), timestamp);
		editor.commit();
	}
	
	public void saveLastSuccessfulGridUpdate(Context context, long timestamp) {
		
		SharedPreferences shPreferences = context.getSharedPreferences(context.getPackageName(), 0);
		SharedPreferences.Editor editor = shPreferences.edit();
		// Storing a success time at or after the last change time clears the pending state in
		// hasPendingGridUpdate.
		editor.putLong(context.getString(R.string.shPref_lastSuccessfulGridDataWebUpdate_ts), timestamp);
		editor.commit();
	}
}
