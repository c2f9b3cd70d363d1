/*
 * Runs one of two background jobs chosen by mode. Mode 1 has HourRowBuilder build the hour rows
 * for the given year, month, start day and day count. Mode 3 waits until HourRowBuilder reports at
 * least one row, then has ReservationWriter write reservations from that row count. All inputs are
 * fixed by the constructor, and every path returns 1, so the result carries no status.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import app.backup.DatabaseHelper;
import app.backup.AppConfig;

class DataSyncTask extends AsyncTask<Void, Void, Integer> {
	
	// 1 = build hours
	// 3 = write reservations once hours exist
	int mode = 0;
	Activity activity = null;
	AppConfig settings = null;
	DatabaseHelper dbHelper = null;
	Handler handler = null;
	int year = 0;
	int month = 0;
	int startDay = 0;
	int dayCount = 0;
	int rowCount = 0;

	protected void onPostExecute(Integer result) {
	}

	protected void onPreExecute() {
	}

	public DataSyncTask(int mode, Activity activity, DatabaseHelper dbHelper, AppConfig settings, Handler handler,
			int year, int month, int startDay, int dayCount, int rowCount) {
		super();
		this.mode = mode;
		this.activity = activity;
		this.settings = settings;
		this.dbHelper = dbHelper;
		this.handler = handler;
		this.year = year;
		this.month = month;
		this.startDay = startDay;
		this.dayCount = dayCount;
		this.rowCount = rowCount;
	}

	@Override
	protected Integer doInBackground(Void... v) {
		if(this.mode == 1) {
			// hours
			try {
				HourRowBuilder.buildHours(activity, dbHelper, settings, handler,
						this.year, this.month, this.startDay, this.dayCount);
			} catch (Exception e) {
			}
			return 1;
		} else if(this.mode == 3) {
			// wait for hours then start writing reservations
			long startTime = System.currentTimeMillis();
			// Polls every 20 ms. If no row appears within 2000 ms (about 100 checks), the task
			// returns 1 without writing, so reservations are written only once other work has made
			// the row count positive.
			while(HourRowBuilder.getRowCount() < 1) {
				if(System.currentTimeMillis() - startTime > 1000*2) {
					return 1;
				}
				// wait before checking again
				try {
					Thread.sleep(20);
				} catch (Exception e) {
				}
			}
			try {
				// The current row count is passed in place of dayCount and the stored rowCount.
				ReservationWriter.writeReservations(activity, dbHelper, settings, handler,
						this.year, this.month, 
						this.startDay, HourRowBuilder.getRowCount());
			} catch (Exception e) {
			}
			return 1;
		} else {
			return 1;
		}
	}
	
}
