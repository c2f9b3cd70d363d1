/*
 * Static helpers that read and write the appointment table of the app's SQLite database and turn
 * its rows into ContentValues, ContactEntry lists, reminder rows, search hits, contact lists and a
 * text backup format. Table and column names all come from string resources, and stored months are
 * zero-based as in Calendar, so every SQL date expression here adds one to the month before
 * formatting it. moveAppointments, copyAppointmentsToDay and deleteAppointmentsForDay call
 * CacheCounter.updateCount around their writes. removePersonFromAppointments then rebuilds alarms
 * and records a sync time, and deleteAppointment records the sync time too. fillFooterInfo ties
 * several helpers together: it loads one appointment, its contacts and its services summary, then
 * fills, shows and animates a footer bar in the calling activity.
 */
package gmin.app.reservations.hr2g.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.backup.BackupManager2;
import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.AppConfig;
import app.backup.DurationClockDialog;
import app.backup.DurationLabel;
import app.backup.FooterAnimator;
import app.backup.GroupBy;
import app.backup.ReminderHelper;
import app.backup.ServantIds;
import app.backup.ServiceTable;
import app.backup.WebCalSyncHelper;
import contacts.ContactList;
import gmin.app.reservations.hr2g.free.map.MapMainOSMAct;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import reminder.CacheCounter;
import reminder.ReminderScheduler;
import app.search.SearchResult;
import model.ServiceEntry;

/**
 * The Range lint check is suppressed because every cursor read goes through getColumnIndex, whose
 * result can be -1 when a column is missing from the cursor, and lint flags passing that to the
 * typed getters.
 */
@SuppressLint("Range")
public class AppointmentDb {
	
	/**
	 * Moves every row in state APPOINTMENT_STATE_OK from one day to another by rewriting only
	 * year, month and day, so the times, contacts and row ids stay the same. Months are
	 * zero-based, as stored. Rows in any other state on the source day are left where they are.
	 */
	public static void moveAppointments(Context context, DatabaseHelper databaseHelper, int year_0, int month_0, int dayOfMonth_0, int year, int month, int dayOfMonth){
		String APPOINTMENT_TABLE   = context.getResources().getString(R.string.db_tbl_appointment);
		String whereClause  = context.getResources().getString(R.string.tc_rsv_state)     + " = ? AND " 
							+ context.getResources().getString(R.string.tc_rsv_year)  + " = ? AND " 
							+ context.getResources().getString(R.string.tc_rsv_month) + " = ? AND " 
							+ context.getResources().getString(R.string.tc_rsv_day)   + " = ? "; 
							
    	// The arguments follow the placeholder order of the clause above: the state first, then
    	// the year, month and day of the source day.
    	String[] whereArgs      =  new String[] { "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), "" + year_0, "" + month_0, "" + dayOfMonth_0 };
    	
    	// Only the three date columns go into the update, so the same ContentValues applies
    	// unchanged to every matching row.
    	ContentValues values = new ContentValues();
    	values.put(context.getResources().getString(R.string.tc_rsv_year),  year);
    	values.put(context.getResources().getString(R.string.tc_rsv_month), month);
    	values.put(context.getResources().getString(R.string.tc_rsv_day),   dayOfMonth);
    	
    	// The source day's counter is updated with mode 2 before the rows move, while they still
    	// carry the old date. The target day's counter is updated with mode 1 only after the
    	// update has run, once they carry the new date.
    	CacheCounter.updateCount(year_0, month_0, dayOfMonth_0, 2, context, databaseHelper);	
    	
    	SQLiteDatabase db  = databaseHelper.getWritableDatabase();
        db.update(APPOINTMENT_TABLE, values, whereClause, whereArgs); 
     	
     	CacheCounter.updateCount(year, month, dayOfMonth, 1, context, databaseHelper);
		
	}
	
	/**
	 * Turns a comma-separated id string into a list of contact ids. For example, "4,-1,x,7" gives
	 * [4, 7]: -1 is dropped by the check below, and "x" throws NumberFormatException, which the
	 * empty catch swallows. Null or blank input returns an empty list, never null. Tokens are not
	 * trimmed one by one, so a " 7" after a comma fails to parse and is dropped.
	 */
	public static ArrayList<Long> parsePersonIds(String sPersonIds){
		ArrayList<Long> personIds = new ArrayList<Long>();
		personIds.clear();
		
		if(sPersonIds == null) return personIds;
		
		if(sPersonIds.trim().length() > 0){
			String[] idsStrArr = sPersonIds.trim().split(",");
			
			for(String idStr : idsStrArr){
				try{
					if(Long.parseLong(idStr) != -1){  	
						personIds.add(Long.parseLong(idStr));
					}
				} catch(Exception e){};
		    }					
		}
		
		return personIds;
	}
	
	/**
	 * Builds a display summary for an appointment's services string and returns it as
	 * ContentValues: "txt" holds the text and "tot" the summed price as a double. Both keys are
	 * put up front, so a caller always finds them. With no resolvable service they stay "" and
	 * 0.0.
	 */
	public static ContentValues buildServicesSummary(String servicesList, Context context, DatabaseHelper databaseHelper){
		
		ContentValues cv = new ContentValues();
		String servicesTxt    = "";
		double servicesTotal = 0.0;
		cv.put("txt", "");
		cv.put("tot", 0.0);
		
		// parseServices yields entries of id, repeat count and price. The repeat count plays no
		// part in this summary.
		ArrayList<ServiceEntry> services = parseServices(servicesList);
		
		boolean svrcsValid = false;
		int totalDuration = 0;
		for(int n=0; n<services.size(); n++){
			
			ContentValues values = ServiceTable.loadServiceValues(services.get(n).getId(), context, databaseHelper);
			
			// A null or empty lookup result skips the entry entirely, so it adds nothing to the
			// text, the price or the duration.
			if(values == null || values.size()==0) continue;	
			
			svrcsValid = true;
			// Names are joined one per line. The check keeps a newline from coming before the
			// first name.
			if(!servicesTxt.isEmpty()) servicesTxt += "\n";
			servicesTxt         += values.getAsString(context.getResources().getString(R.string.tc_srvc_name));					
			// A price stored with the appointment overrides the catalog price, and -1 marks that
			// none is stored. For example, entries priced 30 and -1, where the second service's
			// catalog price is 12.5, give a total of 42.5.
			servicesTotal       += (services.get(n).getPrice() != -1) ? services.get(n).getPrice() : values.getAsDouble(context.getResources().getString(R.string.tc_srvc_price));
			// The duration comes only from each service's default minutes in the catalog, counted
			// once per entry whatever the stored price or repeat count.
			totalDuration       += values.getAsInteger(context.getResources().getString(R.string.tc_srvc_def_dur_mins));
		}				
		// The bracketed tail is added only when at least one service resolved. An appointment with
		// no known services therefore yields an empty "txt" rather than a bracket with zero
		// totals.
		if(svrcsValid == true){
			servicesTxt += "\n"; 
			servicesTxt += " ( ";				
			servicesTxt += DateTimeUtils.formatDuration(context, totalDuration);					
			String pymntUnit = "";					
			// The payment unit is the first token of the configured unit list, split on commas or
			// spaces. A setting of "EUR,USD" gives the suffix " EUR". A setting that starts with a
			// comma makes the first token empty, which leaves just the space.
			pymntUnit        = " " + AppConfig.getConfigValue(context, context.getResources().getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];																
			// Whole totals print without decimals and fractional ones with two, so 40.0 becomes
			// "40" and 42.5 becomes "42.50". String.format uses the default locale, so the decimal
			// separator follows the device settings. The full text then looks like "Cut\nWash\n (
			// <duration> / 42.50 EUR )".
			servicesTxt     += " / " + String.format(servicesTotal % 1 != 0 ? "%.2f" : "%.0f", servicesTotal) + pymntUnit ;					 
			servicesTxt += " )";
		}				
		
		cv.put("txt", servicesTxt);
		cv.put("tot", servicesTotal);
		
		return cv;
	}
	
	/**
	 * Parses a services string of comma-separated "id:repeat:price" entries into ServiceEntry
	 * objects and keeps only entries whose id is above zero. Entries with fewer than two
	 * colon-separated fields are ignored. A missing or unparsable repeat count becomes 0, and a
	 * missing or unparsable price becomes -1. For example, "3:1:25.5,4:2,x:1,0:1" yields
	 * (3,1,25.5) and (4,2,-1), while "x" and 0 fail the id check.
	 */
	public static ArrayList<ServiceEntry> parseServices(String srvcsList){
		ArrayList<ServiceEntry> services = new ArrayList<ServiceEntry>();
		
		String[] attsArr = srvcsList.split(",");
		int m=0;
		for(String att : attsArr){
			String[] entryArr = att.split(":");
			if(entryArr.length >=2){
				long sid           = -1L;
				try { sid           = Long.parseLong(entryArr[0]);   } catch(Exception e){};
				int  repeatTimes   =  0;
				try { repeatTimes   = Integer.parseInt(entryArr[1]); } catch(Exception e){};
				double  price      = -1;
				// With only two fields, entryArr[2] throws ArrayIndexOutOfBoundsException, and the
				// catch leaves the default price of -1. This is how "id:repeat" entries end up
				// with no stored price.
				try { price         = Double.parseDouble(entryArr[2]); } catch(Exception e){};
				
				if(sid > 0){
					// Adding at index m is the same as appending, because m counts the entries
					// added so far.
					services.add(m, new ServiceEntry(sid, repeatTimes, price));
					m++;
				}
			}
		}
		
		
		return services;
	}
	
	/**
	 * Fills the activity's footer info bar with one appointment: weekday, date and start time,
	 * duration, contacts, both notes, the services summary and the servant icon. It then makes the
	 * bar visible and animates it. fromMap only changes the colour of the time text. The activity
	 * must contain every footer view looked up here. The map activity and the main activity also
	 * get extra click handling.
	 */
	public static void fillFooterInfo(long appointment_id, final Activity activity, DatabaseHelper databaseHelper, boolean fromMap){
		
		((TextView) activity.findViewById(R.id.fotter_hour_tv)).setText("");
		((TextView) activity.findViewById(R.id.fotter_dur_tv)).setText(""); 
		((TextView) activity.findViewById(R.id.fotter_cu_name)).setText("");
		((TextView) activity.findViewById(R.id.fotter_srvcs_tv)).setText("");		
		((TextView) activity.findViewById(R.id.fotter_text)).setText("");
		((TextView) activity.findViewById(R.id.fotter_text2)).setText("");
		
		// The six text views were cleared just above. If the appointment is missing or a later
		// step returns early, no text from a previously shown appointment remains.
		ContentValues appValues = getAppointment(appointment_id, activity, databaseHelper);
		// A missing appointment stops the method here, before the footer is made visible.
		if(appValues == null) return;
		
		ContentValues cv = new ContentValues();
		String   servicesTxt = "";
		// The contacts come from the comma list stored in the appointment row. Each one is loaded
		// separately, and ids without a stored contact are skipped.
		ArrayList<Long> personIds = parsePersonIds(appValues.getAsString(activity.getResources().getString(R.string.tc_rsv_persons_list)));
		
		String personsStr = "";
		for(long pId : personIds){
			ContentValues values = ContactHelper.loadValues(pId, activity, databaseHelper);
			if(values == null) continue;
			
			if(personsStr.length() > 0) personsStr += "\n";
			
			// Each contact becomes "surname name / phone" on its own line. The view is set inside
			// the loop, so it holds every line once the loop ends.
			personsStr += values.getAsString(activity.getResources().getString(R.string.tc_user_surname)) + " " + values.getAsString(activity.getResources().getString(R.string.tc_user_name)) + " / "
				
			        + values.getAsString(activity.getResources().getString(R.string.tc_user_tel_no));
		    ((TextView) activity.findViewById(R.id.fotter_cu_name)).setText(personsStr);	
		}
		
		// The duration is derived from the start and end clock times rather than the stored
		// duration column. Start hour, start minute, end hour and end minute are passed in that
		// order.
		int duration_mins = DateTimeUtils.minutesBetween(appValues.getAsInteger(activity.getResources().getString(R.string.tc_rsv_hour)),
			                                             appValues.getAsInteger(activity.getResources().getString(R.string.tc_rsv_minute)), 
			                                             appValues.getAsInteger(activity.getResources().getString(R.string.tc_rsv_end_hour)), 
			                                             appValues.getAsInteger(activity.getResources().getString(R.string.tc_rsv_end_minute)));
		
		String durationText = DateTimeUtils.formatDuration(activity, duration_mins); 	
		
		((TextView) activity.findViewById(R.id.fotter_text)).setText(appValues.getAsString(activity.getResources().getString(R.string.tc_rsv_note)));
		((TextView) activity.findViewById(R.id.fotter_text2)).setText(appValues.getAsString(activity.getResources().getString(R.string.tc_rsv_progress_note)));
		
		// The servant record is found through the appointment's group id. When it is missing, the
		// method returns here, so the date, duration, services and footer layout are not set and
		// this call does not make the footer visible.
		ContentValues servValues = ServantIds.getServantById(appValues.getAsLong(activity.getResources().getString(R.string.tc_rsv_grp_id)), activity, databaseHelper);
		if(servValues == null) return; 
		
		// The servant's constant id picks the icon drawn as the footer button's background.
		// Tapping that button hides the footer again through refreshMainButtons.
		int servantIcon          =  ServantIds.getServantIcon(activity, servValues.getAsInteger(activity.getResources().getString(R.string.tc_servant_const_id)));		
		((LinearLayout) activity.findViewById(R.id.fotter_btn)).setBackgroundResource(servantIcon);
		
		((LinearLayout) activity.findViewById(R.id.fotter_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				refreshMainButtons(activity);
			}
		});
		
		// Calendar.getInstance starts at the current time. Seconds are zeroed, the five-field set
		// then overwrites year through minute, and milliseconds are left as they are. The stored
		// month is already zero-based, as Calendar.set expects, so it goes in unchanged.
		Calendar entryDate = Calendar.getInstance();
		entryDate.set(Calendar.SECOND, 0);		
		entryDate.set(appValues.getAsInteger(activity.getResources().getString(R.string.tc_rsv_year)), 
				      appValues.getAsInteger(activity.getResources().getString(R.string.tc_rsv_month)),
				      appValues.getAsInteger(activity.getResources().getString(R.string.tc_rsv_day)), 
				      appValues.getAsInteger(activity.getResources().getString(R.string.tc_rsv_hour)), 
				      appValues.getAsInteger(activity.getResources().getString(R.string.tc_rsv_minute)));
		
		((TextView)activity.findViewById(R.id.fotter_hour_tv)).setText(DateTimeUtils.formatWeekday(activity, entryDate) + "\n" + DateTimeUtils.formatDayMonth(activity, entryDate) + "\n" + DateTimeUtils.formatClock(activity, appValues.getAsInteger(activity.getResources().getString(R.string.tc_rsv_hour)), appValues.getAsInteger(activity.getResources().getString(R.string.tc_rsv_minute)))  );
		((TextView)activity.findViewById(R.id.fotter_hour_tv)).setTextColor(fromMap == true? 0xFFF0FF00:0xffFFffFF);
		((TextView)activity.findViewById(R.id.fotter_dur_tv)).setText(durationText); 
		
		cv             = buildServicesSummary(appValues.getAsString(activity.getString(R.string.tc_rsv_srvcs)), activity, databaseHelper);				
		// buildServicesSummary always returns a ContentValues that holds "txt", so servicesTxt
		// takes its text here.
		if(cv != null && cv.containsKey("txt")) servicesTxt = cv.getAsString("txt"); 
		
		// The services line is hidden when the stored services string is empty or when none of its
		// ids resolved to a service. An unresolved list therefore never takes up a row in the
		// footer.
		if(appValues.getAsString(activity.getResources().getString(R.string.tc_rsv_srvcs)).isEmpty() == true ||
		   servicesTxt.isEmpty() == true){
			((TextView)activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);
		} else {
			((TextView)activity.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.VISIBLE);
			((TextView)activity.findViewById(R.id.fotter_srvcs_tv)).setText(servicesTxt);
		}
			
	    // Only the map activity gets a tap handler on footer part C. It hands the appointment id
	    // to the activity's onFooterClick through onMapFooterClick, and the instanceof test is
	    // what makes the cast there hold.
	    if(activity instanceof MapMainOSMAct) activity.findViewById(R.id.listview_footerC).setOnClickListener(view -> onMapFooterClick(activity, appointment_id, view));
		// For the main activity, the duration label lives in a single refresh listener held by the
		// activity. An existing listener is told to show this appointment; otherwise a new
		// DurationLabel is created and stored. Repeated calls therefore reuse one listener instead
		// of stacking new ones.
		if(activity instanceof CsAppMl21Activity) {
			// The no-argument Handler binds to the calling thread's Looper and is shared by the
			// label and the clock dialog. This method must therefore run on a thread with a
			// Looper, normally the UI thread.
			Handler handler = new Handler();
			CsAppMl21Activity acmActivity = ( (CsAppMl21Activity)activity);
			if(acmActivity.getRefreshListener() != null){
				acmActivity.getRefreshListener().update(activity, databaseHelper, handler, null, (TextView) activity.findViewById(R.id.rsv_rtc_duration_btn), appointment_id, false);
			} else {
				acmActivity.setRefreshListener( new DurationLabel(activity, databaseHelper, handler, null, (TextView) activity.findViewById(R.id.rsv_rtc_duration_btn), appointment_id, false));
			}
			// The footer clock opens the duration clock; on close the label shows the stored time.
			activity.findViewById(R.id.rtc_clock_ll).setOnClickListener(view -> new DurationClockDialog().showDialog(activity, view, databaseHelper, handler,
					msg -> { acmActivity.getRefreshListener().update(activity, databaseHelper, handler, null, (TextView) activity.findViewById(R.id.rsv_rtc_duration_btn), appointment_id, false); return false; }, appointment_id));
		}		
		
		// Footer A's height is set from the calInfoFotter_height dimension each time an
		// appointment is shown, before the bar becomes visible.
		ViewGroup.LayoutParams params = ( (LinearLayout) activity.findViewById(R.id.listview_footerA)).getLayoutParams();
		int widthPixels  = activity.getResources().getDisplayMetrics().widthPixels;
		int heightPixels = activity.getResources().getDisplayMetrics().heightPixels; 
		params.height       = activity.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);
		( (LinearLayout) activity.findViewById(R.id.listview_footerA)).setLayoutParams(params);
	    ( (LinearLayout) activity.findViewById( R.id.listview_footerA)).invalidate();
	    // The bar is made visible and footer B's animation is started only after all the fields
	    // above are filled.
	    activity.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);

		( (LinearLayout) activity.findViewById( R.id.listview_footerB)).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.anim_fotter_infobar));
	}
	
	/**
	 * Writes the given columns into the row with this _id. It returns true once the update call
	 * returns, without checking how many rows changed, so an unknown id also yields true.
	 */
	public static boolean updateAppointment(long appointment_id, ContentValues contentValues, Context context, DatabaseHelper databaseHelper){
		boolean success = false;
		
		String tableName_ = context.getResources().getString(R.string.db_tbl_appointment);
		String whereClause = "_id = ?";
		String[] whereArgs = { ""+appointment_id };
		
		SQLiteDatabase db  = databaseHelper.getWritableDatabase();
        db.update(tableName_, contentValues, whereClause, whereArgs); 
	    success = true;	
			
		return success;
	}
	
	/**
	 * Reports whether any appointment, in any state except APPOINTMENT_STATE_IN_CACHE and dated
	 * today or later, has a reminder or SMS reminder whose alarm time lies more than 15 seconds
	 * ahead. The scan stops at the first such row.
	 */
	public static boolean hasUpcomingReminder(Context context, DatabaseHelper databaseHelper) {
		// now is read once before the query, so every row is compared against the same instant.
		long   now = System.currentTimeMillis();
		Cursor rs = null;
		
		Calendar dateTime = Calendar.getInstance();	  
		dateTime.set(Calendar.SECOND, 0);

		SQLiteDatabase db      = databaseHelper.getWritableDatabase();
	    String tableName     = context.getString(R.string.db_tbl_appointment);
	    String[] columns     = new String[] { context.getString(R.string.tc_id),
	                                          context.getString(R.string.tc_rsv_year),
	                                          context.getString(R.string.tc_rsv_month),
	                                          context.getString(R.string.tc_rsv_day),
					                          context.getString(R.string.tc_rsv_hour),
					                          context.getString(R.string.tc_rsv_minute),
					                          context.getString(R.string.tc_rsv_state),
					                          context.getString(R.string.tc_reminder_minutes),
					                          context.getString(R.string.tc_reminder_mode),
	                                          context.getString(R.string.tc_sms_reminder_mode),
	                                        };
	    
	    // The SQL builds a 'YYYY-MM-DD HH:MM:SS' text from the integer columns. It adds one to the
	    // zero-based month and left-pads each part with substr('0' || x, -2). Month 0, day 5, hour
	    // 9 and minute 3 give '…-01-05 09:03:00', and a value of 12 gives '012', whose last two
	    // characters are '12'. The '-0 day' modifier leaves the value unchanged. Rows at or after
	    // the start of today in local time pass; where strftime cannot parse the text it returns
	    // NULL, and such a row fails the comparison.
	    String whereClause  = context.getString(R.string.tc_rsv_state)     + " <> ?  AND ( "
	    		            + context.getString(R.string.tc_reminder_mode) + " <> ? OR "
	    		            + context.getString(R.string.tc_sms_reminder_mode) + " <> ?  ) AND ( "
				       	    + "strftime('%Y-%m-%d %H:%M:%S', "
				       	    + context.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + context.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + context.getString(R.string.tc_rsv_day) + "), -2)  ||' '||substr('0' || (" + context.getString(R.string.tc_rsv_hour) + "), -2)  ||':'||substr('0' || (" + context.getString(R.string.tc_rsv_minute) + "), -2)  ||':'||'00', "
				       	    + "'-0 day' ) >= DATETIME('now', 'localtime', 'start of day'"
				       	    + ") )";
				       	    
	    // The arguments are the excluded state, then -1 for each reminder mode. The OR lets a row
	    // through when either reminder is set.
	    String[] whereArgs = new String[] { "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "-1", "-1" };		
        
	    rs = db.query(tableName,
				      columns,
		              whereClause,
		              whereArgs,
		              null,
		              null,
		              null, 
		              null 
		        );
	    
	    // moveToFirst returns false on an empty result, so a table with no matching appointments
	    // gives false.
	    if(rs != null && rs.moveToFirst()){
	    	do{   
	    		
	    		// The test that both modes are unset is repeated here in Java before any alarm
	    		// time is computed.
	    		if(rs.getLong(rs.getColumnIndex(context.getString(R.string.tc_reminder_mode))) == -1 &&
				   rs.getLong(rs.getColumnIndex(context.getString(R.string.tc_sms_reminder_mode))) == -1) continue;
	    					   
	    	    // dateTime is reused across rows, and year through minute plus seconds are reset
	    	    // for each one. The stored month is zero-based, as Calendar.set expects.
	    	    dateTime.set(rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_rsv_year))),
													  rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_rsv_month))),
													  rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_rsv_day))), 
													  rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_rsv_hour))), 
													  rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_rsv_minute)))
											  );   
	    		dateTime.set(Calendar.SECOND, 0);
	    		long when = dateTime.getTimeInMillis();
				// ReminderHelper turns a mode and the event time into an alarm time. The two modes
				// are tested in turn, so either one can make the result true.
				long reminderWhen = ReminderHelper.getAlarmTime(rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_reminder_mode))), when);
										
			    // The 15-second margin keeps an alarm that is about to fire from counting as
			    // upcoming. With now at t, an alarm at t+10000 ms fails and one at t+20000 ms
			    // passes.
			    if(reminderWhen > now + 15000){
			    	return true;
			    }
			    
			    long smsReminderWhen = ReminderHelper.getAlarmTime(rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_sms_reminder_mode))), when);				
				if(smsReminderWhen > now + 15000){
					return true;
				}
			    
	        } while(rs.moveToNext());
	    }   	    
	    if(rs != null) rs.close();
	    return false;
	}
	
	/**
	 * Moves tCal back by the offset for the given mode and returns the result in milliseconds. The
	 * calendar passed in is changed in place, so callers must reset it before reusing it. Modes
	 * 1–6 subtract 5, 15 or 30 minutes or 1, 2 or 4 hours. Modes 7–10 go to the previous day at
	 * 8:00, 11:00, 16:00 or 19:00. For an event at 10:20, mode 2 gives 10:05 and mode 8 gives
	 * 11:00 the day before. Mode -1 returns 0 without touching tCal, and any other unknown mode
	 * returns the event time itself.
	 */
	private static long computeReminderTime(Calendar tCal, int reminderMode) {
	    if (reminderMode == -1) return 0;
	    
	    // Seconds and milliseconds are zeroed before the shift, so each offset lands on a whole
	    // minute. They are zeroed again before returning, though no case changes them.
	    tCal.set(Calendar.SECOND, 0);	    	  
		tCal.set(Calendar.MILLISECOND, 0);	    	
		
		switch (reminderMode) {
		    case 1:  tCal.add(Calendar.MINUTE,   -5); break;
		    case 2:  tCal.add(Calendar.MINUTE,  -15); break;
		    case 3:  tCal.add(Calendar.MINUTE,  -30); break;
		    case 4:  tCal.add(Calendar.HOUR_OF_DAY, -1); break;
		    case 5:  tCal.add(Calendar.HOUR_OF_DAY, -2); break;
		    case 6:  tCal.add(Calendar.HOUR_OF_DAY, -4); break;
		    case 7:
		        // Calendar.add on DAY_OF_YEAR rolls across month and year boundaries, so the first
		        // of a month falls back to the last day of the previous month.
		        tCal.add(Calendar.DAY_OF_YEAR, -1);
		        tCal.set(Calendar.MINUTE, 0);
		        tCal.set(Calendar.HOUR_OF_DAY, 8);
		        break;
		    case 8:
		        tCal.add(Calendar.DAY_OF_YEAR, -1);
		        tCal.set(Calendar.MINUTE, 0);
		        tCal.set(Calendar.HOUR_OF_DAY, 11);
		        break;
		    case 9:
		        tCal.add(Calendar.DAY_OF_YEAR, -1);
		        tCal.set(Calendar.MINUTE, 0);
		        tCal.set(Calendar.HOUR_OF_DAY, 16);
		        break;
		    case 10:
		        tCal.add(Calendar.DAY_OF_YEAR, -1);
		        tCal.set(Calendar.MINUTE, 0);
		        tCal.set(Calendar.HOUR_OF_DAY, 19);
		        break;
		    default:
		        break;
	    }
	    
	    tCal.set(Calendar.SECOND, 0);	    	  
		tCal.set(Calendar.MILLISECOND, 0);
	    return tCal.getTimeInMillis();
	}
	
	/**
	 * Returns a bit mask for the contacts in a comma-separated id list: bit value 1 when any
	 * contact has a phone number, 2 when any has an email address. One contact with only a phone
	 * and another with only an email give 1 | 2 = 3. Null input, a blank list or contacts without
	 * either field give 0.
	 */
	public static int countContactFlags(String personsStr, Context context, DatabaseHelper databaseHelper){
		
		int hasPhone = 0;
		int hasEmail = 0;
		if(personsStr == null) return 0;
		
		if(personsStr.trim().length() > 0){
			String[] idsStrArr = personsStr.trim().split(",");
			
			for(String idStr : idsStrArr){
				// Any exception while handling one id, such as an unparsable token or a missing
				// column value, skips the rest of that id. A phone bit already set for that id
				// stays set.
				try{
					if(Long.parseLong(idStr) != -1){ 
						
						ContentValues values = ContactHelper.loadValues(Long.parseLong(idStr), context, databaseHelper);
						if(values == null || values.size()==0) continue;
				
						if(values.getAsString(context.getResources().getString(R.string.tc_user_tel_no)).isEmpty() == false) hasPhone = hasPhone | 1;
						if(values.getAsString(context.getResources().getString(R.string.tc_user_email)).isEmpty() == false)  hasEmail = hasEmail | 2;
					}
				} catch(Exception e){};
		    }					
		}
		
		return hasPhone | hasEmail;
	}
	
	/**
	 * Deletes the APPOINTMENT_STATE_OK rows of one day, and rows in other states stay. The day's
	 * counter is updated with mode 2 before the delete runs, while those rows still exist.
	 */
	public static void deleteAppointmentsForDay(Context context, DatabaseHelper databaseHelper, int year, int month, int dayOfMonth){
		
	    SQLiteDatabase db  = databaseHelper.getWritableDatabase();
		String APPOINTMENT_TABLE   = context.getResources().getString(R.string.db_tbl_appointment);
		String whereClause  = context.getResources().getString(R.string.tc_rsv_state)     + " = ? AND " 
							+ context.getResources().getString(R.string.tc_rsv_year)  + " = ? AND " 
							+ context.getResources().getString(R.string.tc_rsv_month) + " = ? AND " 
							+ context.getResources().getString(R.string.tc_rsv_day)   + " = ? "; 
							
    	String[] whereArgs      =  new String[] { "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), "" + year, "" + month, "" + dayOfMonth };

    	CacheCounter.updateCount(year, month, dayOfMonth, 2, context, databaseHelper);	
        db.delete(APPOINTMENT_TABLE, whereClause, whereArgs); 
    	  
	}
	
	/**
	 * Deletes every row of the appointment table. It returns true only when the delete reports
	 * exactly one row, so any other count, including zero, gives false.
	 */
	public static boolean deleteAllAppointments(final Activity activity, DatabaseHelper databaseHelper) {

		String tableName_ = activity.getResources().getString(R.string.db_tbl_appointment);
		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		int rowsDeleted   = db.delete(tableName_, null, null);
		if(rowsDeleted == 1){
			return true;
		}
		return false;
	}

   /**
    * Duplicates every APPOINTMENT_STATE_OK row of the source day onto the target day, keeping
    * times, notes, reminders, contacts, services and location. _id is not copied, so each copy
    * gets a new row id. The rtc start and duration columns are also left out of the insert.
    */
   public static void copyAppointmentsToDay(Context context, DatabaseHelper databaseHelper, int year_0, int month_0, int dayOfMonth_0, int year, int month, int dayOfMonth){		

	   SQLiteDatabase db  = databaseHelper.getWritableDatabase();
	   String APPOINTMENT_TABLE   = context.getResources().getString(R.string.db_tbl_appointment);
	   String whereClause  = context.getResources().getString(R.string.tc_rsv_state)     + " = ? AND " 
							+ context.getResources().getString(R.string.tc_rsv_year)  + " = ? AND " 
							+ context.getResources().getString(R.string.tc_rsv_month) + " = ? AND " 
							+ context.getResources().getString(R.string.tc_rsv_day)   + " = ? "; 
							
       String[] whereArgs      =  new String[] { "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), "" + year_0, "" + month_0, "" + dayOfMonth_0 };

       // "*" loads the whole row, so every column named below can be read back from the cursor.
       String[] columns =  new String[] { "*"};					                                   		                                                   	
       ContentValues values = new ContentValues();
      
       Cursor rs = db.query(APPOINTMENT_TABLE,
      				        columns,
                           	whereClause,
                   	        whereArgs,
                	        null,
                            null,
                   	        null, 
                            null 
                          );					
       if(rs != null && rs.moveToFirst()){ 
      		do{              
      	       // One ContentValues is reused for every row, and clearing it each pass keeps the
      	       // previous row's columns out of the next insert.
      	       values.clear();		            	  
      		   // The target date is written first. The state is copied from the source row, which
      		   // the query already limited to APPOINTMENT_STATE_OK.
      		   values.put(context.getResources().getString(R.string.tc_rsv_year),  year);
      		   values.put(context.getResources().getString(R.string.tc_rsv_month), month);
      		   values.put(context.getResources().getString(R.string.tc_rsv_day),   dayOfMonth);
      		   values.put(context.getResources().getString(R.string.tc_rsv_repeat_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_repeat_mode))));
		   	   values.put(context.getResources().getString(R.string.tc_rsv_seq_id), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_seq_id))));
		   	   values.put(context.getResources().getString(R.string.tc_rsv_seq_to_date), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_seq_to_date))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_end_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_hour))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_end_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_minute))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_duration), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_duration))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_loc_lat), rs.getDouble(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lat))));
    		   values.put(context.getResources().getString(R.string.tc_rsv_loc_lng), rs.getDouble(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lng))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_state), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_state))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_title), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_title))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_note), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_note))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_grp_id), rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_grp_id))));
      		   values.put(context.getResources().getString(R.string.tc_reminder_minutes), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));
      		   values.put(context.getResources().getString(R.string.tc_reminder_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
      		   values.put(context.getResources().getString(R.string.tc_sms_reminder_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_progress_note), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_persons_list), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
      		   values.put(context.getResources().getString(R.string.tc_rsv_srvcs), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_srvcs))));
      		   
      		   // insertOrThrow throws when an insert fails, which ends the method. Copies made so
      		   // far remain, and the counter update below is not reached.
      		   db.insertOrThrow(APPOINTMENT_TABLE, null, values); 
      				             
              }while(rs.moveToNext());               
        }
        if(rs !=null) rs.close();	
       
        // The target day's counter is updated once, with mode 1, after all the copies are in.
        CacheCounter.updateCount(year, month, dayOfMonth, 1, context, databaseHelper);	
	}
	
	/**
	 * Removes one contact id from every appointment's contact list. If other contacts remain, the
	 * shortened list is written back. If the contact was the only one, the whole appointment is
	 * deleted. Afterwards, ReminderScheduler rebuilds the alarms and WebCalSyncHelper records the
	 * current time with mode 2.
	 */
	public static void removePersonFromAppointments(long personId, final Activity activity, DatabaseHelper databaseHelper){
		String tableName_    = activity.getResources().getString(R.string.db_tbl_appointment);
		String[] columns     = new String[]{ 
				                   activity.getResources().getString(R.string.tc_id), 
				                   activity.getResources().getString(R.string.tc_rsv_persons_list) 
		                       };
		SQLiteDatabase db    = databaseHelper.getWritableDatabase();
		Cursor rs            = null;
		ArrayList<Long> appointmentIdsToDelete = new ArrayList<Long>();
		appointmentIdsToDelete.clear();

		ContentValues values = new ContentValues();
		
		// All rows are read with only the id and contact list, because the contact filter has to
		// run in Java on the parsed list.
		rs = db.query(tableName_,
			      columns,
                  null,
                  null,
                  null,
                  null,
                  null, 
				  null 
		        );	   	    

		if(rs != null && rs.moveToFirst()){
		 	do{
		 		
		 		
		 		Long appointmentId = new Long(rs.getLong(rs.getColumnIndex(activity.getResources().getString(R.string.tc_id))));                		 		
                String personsStr  = rs.getString(rs.getColumnIndex(activity.getResources().getString(R.string.tc_rsv_persons_list)));
                ArrayList<Long> persons = parsePersonIds(personsStr);
                
                // A row with no usable contact ids cannot contain the person, so it is skipped.
                if(persons.size() == 0) continue;
                
                if(persons.contains(new Long(personId))){
                	// List.remove(Object) drops only the first matching entry. A list that holds
                	// the same id twice keeps one copy, and the row is then rewritten rather than
                	// deleted.
                	persons.remove(new Long(personId));
                	if(persons.size() > 0){
                		// The rebuilt list joins ids with commas and no spaces, so "4,9,12" minus
                		// 9 becomes "4,12". Tokens that parsePersonIds dropped, such as -1 or
                		// unparsable text, are gone from the stored string after the rewrite.
                		personsStr = "";
                		for(long personId_ : persons){
                			if(personsStr.length() > 0) personsStr += ",";
                			personsStr += personId_;
                		}
                		values.clear();
    		   			values.put(activity.getResources().getString(R.string.tc_rsv_persons_list), personsStr);
    		   			updateAppointment(appointmentId, values, activity, databaseHelper);
    		   			
                	} else {
                		// Deletions are collected and run after the scan, so no row is removed
                		// while the cursor over the table is still being walked.
                		appointmentIdsToDelete.add(new Long(appointmentId));
                	}                	                    	                                   
                }
                
		 	}while (rs.moveToNext());
		}
		
		for(long appointmentId : appointmentIdsToDelete){
			String whereClause_ = activity.getResources().getString(R.string.tc_id) + " = ?";
			String[] whereArgs_ = { ""+appointmentId };
			db.delete(tableName_, whereClause_, whereArgs_);
		}
		
		if(rs !=null) rs.close();	
		
		// The alarm rebuild and the sync timestamp come after all updates and deletes, so both see
		// the final state of the table.
		new ReminderScheduler(). refreshAlarms(activity,
				                               databaseHelper
			                                 );
		new WebCalSyncHelper().saveLastUpdate(activity,
                                              System.currentTimeMillis(),
                                              2
                                             );
	}
	
    /**
     * Deletes a single row by _id, records the current time through WebCalSyncHelper with mode 2,
     * and returns true whether or not a row existed. Alarms are not rebuilt here.
     */
    public static boolean deleteAppointment(long appointmentId, final Activity activity, DatabaseHelper databaseHelper) {
		
        SQLiteDatabase db        = databaseHelper.getWritableDatabase();
		String tableName_    = activity.getResources().getString(R.string.db_tbl_appointment); 
		String whereClause_  = "_id = ?"; 
		String[] whereArgs_  = new String[]{ "" + appointmentId };
				
		db.delete(tableName_, whereClause_, whereArgs_);
	    
		new WebCalSyncHelper().saveLastUpdate(activity, System.currentTimeMillis(), 2);
	    return true;
	}
	
    /**
     * Serialises every appointment into one text record per row, built from markers read from
     * string resources. It returns the list, or null when the table is empty. Each value is first
     * turned into a string, then base64-encoded by BackupManager2. Field numbers 0–24 match the
     * prefixes restoreAppointment looks for.
     */
    public static ArrayList<String> exportAppointments(Context context, DatabaseHelper databaseHelper){
		
		ArrayList<String> appointmentsRecord = new ArrayList<String>();
		String tableName_    = context.getResources().getString(R.string.db_tbl_appointment);
		String a15_f         = context.getResources().getString(R.string.a15f);
		String[] columns     = new String[]{ context.getResources().getString(R.string.tc_id) };
		SQLiteDatabase db    = databaseHelper.getWritableDatabase();
		Cursor rs            = null;	
		String ltGr  = context.getResources().getString(R.string.lt);
    	String ngtLt = context.getResources().getString(R.string.nlt);
    	String gt  = context.getResources().getString(R.string.gt);
    	String dt  = context.getResources().getString(R.string.dr);
    	String ndt = context.getResources().getString(R.string.ndr);

    	String header = "";    
	   	header = context.getResources().getString(R.string.ltt) + a15_f +  context.getResources().getString(R.string.nltt);
	
		rs = db.query(tableName_,
			          columns,
                      null,
                      null,
                      null,
                      null,
                      null, 
				      null 
		        );
		
		if(rs != null && rs.moveToFirst()){
		 	int m = 0;	
		 	do{
		 		// A record starts with the current header, then the id between dr and gt.
		 		// Twenty-five numbered fields follow, each written as lt, number, gt, the encoded
		 		// value, nlt, number, gt. The record ends with ndr.
		 		String recordTxt = header;
		 		
		 		Long appointment_id = new Long(rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_id))));
		 		recordTxt += dt + appointment_id + gt;
		 		
		 		// The full row is loaded again through getAppointment, one extra query per id.
		 		// ContactEntry pairs that id with the loaded values.
		 		ContactEntry entry = new ContactEntry(appointment_id, getAppointment(appointment_id, context, databaseHelper));
		 		
		 		// Concatenating with "" first means a null column value is encoded as the text
		 		// "null".
		 		recordTxt += ltGr + "0" + gt   + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_repeat_mode))) + ngtLt + "0" + gt ;
		 		recordTxt += ltGr + "1" + gt + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_seq_id))) + ngtLt  + "1" + gt ;
		 		recordTxt += ltGr + "2" + gt   + BackupManager2.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_seq_to_date))) + ngtLt + "2" + gt ; 
		 		recordTxt += ltGr + "3" + gt   + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_year))) + ngtLt + "3" + gt ;
		 		recordTxt += ltGr + "4" + gt   + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_month))) + ngtLt + "4" + gt ;
		 		recordTxt += ltGr + "5" + gt   + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_day))) + ngtLt + "5" + gt ; 
		 		recordTxt += ltGr + "6" + gt   + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_hour))) + ngtLt + "6" + gt ; 
		 		recordTxt += ltGr + "7" + gt   + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_minute))) + ngtLt + "7" + gt ; 
		 		recordTxt += ltGr + "8" + gt   + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_duration))) + ngtLt + "8" + gt ; 
		 		recordTxt += ltGr + "9" + gt   + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_state))) + ngtLt + "9" + gt ;
		 		recordTxt += ltGr + "10" + gt  + BackupManager2.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_title))) + ngtLt + "10" + gt ; 
		 		recordTxt += ltGr + "11" + gt  + BackupManager2.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_note))) + ngtLt + "11" + gt ; 
		 		recordTxt += ltGr + "12" + gt  + BackupManager2.base64Encode("" + entry.getValues().getAsLong(context.getResources().getString(R.string.tc_rsv_grp_id))) + ngtLt + "12" + gt ; 
		 		recordTxt += ltGr + "13" + gt  + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_reminder_minutes))) + ngtLt + "13" + gt ; 
		 		recordTxt += ltGr + "14" + gt  + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_reminder_mode))) + ngtLt + "14" + gt ; 
		 		recordTxt += ltGr + "15" + gt  + BackupManager2.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_progress_note))) + ngtLt + "15" + gt ; 
		 		recordTxt += ltGr + "16" + gt  + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_sms_reminder_mode))) + ngtLt + "16" + gt ; 
		 		recordTxt += ltGr + "17" + gt  + BackupManager2.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_persons_list))) + ngtLt + "17" + gt ; 
		 		recordTxt += ltGr + "18" + gt  + BackupManager2.base64Encode("" + entry.getValues().getAsString(context.getResources().getString(R.string.tc_rsv_srvcs))) + ngtLt + "18" + gt ;
		 		// Fields 19 and 20 carry latitude and longitude as Java double text, and 21 and 22
		 		// carry the rtc start timestamp and duration in milliseconds. The end time, fields
		 		// 23 and 24, is numbered after all the others.
		 		recordTxt += ltGr + "19" + gt + BackupManager2.base64Encode("" + entry.getValues().getAsDouble(context.getResources().getString(R.string.tc_rsv_loc_lat))) + ngtLt + "19" + gt ;
		 		recordTxt += ltGr + "20" + gt + BackupManager2.base64Encode("" + entry.getValues().getAsDouble(context.getResources().getString(R.string.tc_rsv_loc_lng))) + ngtLt + "20" + gt ;
		 		recordTxt += ltGr + "21" + gt + BackupManager2.base64Encode("" + entry.getValues().getAsLong(context.getResources().getString(R.string.tc_rsv_rtc_start_ts))) + ngtLt + "21" + gt ;
		 		recordTxt += ltGr + "22" + gt + BackupManager2.base64Encode("" + entry.getValues().getAsLong(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms))) + ngtLt + "22" + gt ;
		 		recordTxt += ltGr + "23" + gt   + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_end_hour))) + ngtLt + "23" + gt ; 
		 		recordTxt += ltGr + "24" + gt   + BackupManager2.base64Encode("" + entry.getValues().getAsInteger(context.getResources().getString(R.string.tc_rsv_end_minute))) + ngtLt + "24" + gt ;
		 		
		 		recordTxt +=  ndt; 
		 		
		 		appointmentsRecord.add(m, recordTxt);                             
                m++;
                // the header is written only in front of the first record
                header = "";
		 	} while(rs.moveToNext());
		} else {
			// An empty table returns null rather than an empty list, so callers must check for
			// null.
			appointmentsRecord = null;
		}
		
		if(rs != null) rs.close();	
		 	
        return appointmentsRecord;
	}
	
	/*
	 * load stored appointment
	 */
	public static ContentValues getAppointment(long appointment_id, Context context, DatabaseHelper databaseHelper){
				
		// Returns every stored column of one row except _id, keyed by column name, or null when no
		// row has this id.
		ContentValues values = new ContentValues();
		String tableName_    = context.getResources().getString(R.string.db_tbl_appointment);
		String[] columns     = new String[]{ "*" };
		String whereClause_ = context.getResources().getString(R.string.tc_id) + " = ?";
		String[] whereArgs_ = { ""+appointment_id };
						
		SQLiteDatabase db    = databaseHelper.getWritableDatabase();
		Cursor rs            = null;
		
	    rs = db.query(tableName_,
			      columns,
                  whereClause_,
                  whereArgs_,
                  null,
                  null,
                  null, 
				  null 
		        );			   
				
		// Only the first matching row is read.
		if(rs != null && rs.moveToFirst()){
			    	   
			values.put(context.getResources().getString(R.string.tc_rsv_repeat_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_repeat_mode))));
     	    values.put(context.getResources().getString(R.string.tc_rsv_seq_id), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_seq_id))));
     	    values.put(context.getResources().getString(R.string.tc_rsv_seq_to_date), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_seq_to_date))));
     	    
     	    values.put(context.getResources().getString(R.string.tc_rsv_year), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year))));
			values.put(context.getResources().getString(R.string.tc_rsv_month), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month))));
			values.put(context.getResources().getString(R.string.tc_rsv_day), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day))));
			values.put(context.getResources().getString(R.string.tc_rsv_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour))));
			values.put(context.getResources().getString(R.string.tc_rsv_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute))));
			values.put(context.getResources().getString(R.string.tc_rsv_end_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_hour))));
			values.put(context.getResources().getString(R.string.tc_rsv_end_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_minute))));
			values.put(context.getResources().getString(R.string.tc_rsv_duration), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_duration))));
			
			values.put(context.getResources().getString(R.string.tc_rsv_state), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_state))));
			values.put(context.getResources().getString(R.string.tc_rsv_title), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_title))));
			values.put(context.getResources().getString(R.string.tc_rsv_note), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_note))));
			values.put(context.getResources().getString(R.string.tc_rsv_grp_id), rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_grp_id))));
			
			values.put(context.getResources().getString(R.string.tc_reminder_minutes), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));
			values.put(context.getResources().getString(R.string.tc_reminder_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
			values.put(context.getResources().getString(R.string.tc_sms_reminder_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));			
			
			values.put(context.getResources().getString(R.string.tc_rsv_progress_note), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));
			values.put(context.getResources().getString(R.string.tc_rsv_persons_list), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
			values.put(context.getResources().getString(R.string.tc_rsv_srvcs), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_srvcs))));
			values.put(context.getResources().getString(R.string.tc_rsv_loc_lat), rs.getDouble(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lat))));			
			values.put(context.getResources().getString(R.string.tc_rsv_loc_lng), rs.getDouble(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lng))));
			
			values.put(context.getResources().getString(R.string.tc_rsv_rtc_start_ts), rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_start_ts))));
			values.put(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms), rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));
				   
		} else {
			values = null;
		}
		if(rs !=null) rs.close();		
		return values;
	}
	
	/*
	 * load  reminders
	 */
	public static ArrayList<ContentValues> getReminders(Context context, DatabaseHelper dh) {
	    // Builds the reminder rows to schedule. For each appointment outside
	    // APPOINTMENT_STATE_IN_CACHE that has at least one reminder mode set and starts after the
	    // start of today, it adds up to two entries: type 0 for the normal reminder and type 1 for
	    // the SMS reminder. Each entry holds the appointment id, the fire time and a last-fired
	    // time of 0.
	    ArrayList<ContentValues> remindersList = new ArrayList<ContentValues>();
	    String table = context.getResources().getString(R.string.db_tbl_appointment);
	    String[] columns = new String[]{
	        context.getResources().getString(R.string.tc_id),
	        context.getResources().getString(R.string.tc_rsv_year),
	        context.getResources().getString(R.string.tc_rsv_month),
	        context.getResources().getString(R.string.tc_rsv_day),
	        context.getResources().getString(R.string.tc_rsv_hour),
	        context.getResources().getString(R.string.tc_rsv_minute),
	        context.getResources().getString(R.string.tc_rsv_state),
	        context.getResources().getString(R.string.tc_reminder_mode),
	        context.getResources().getString(R.string.tc_sms_reminder_mode),

	    };
	    // This uses the same text date as hasUpcomingReminder but compares with > instead of >=,
	    // so an appointment at exactly 00:00:00 today is not returned here.
	    String selection = context.getResources().getString(R.string.tc_rsv_state) + " <> ?  AND ( " +
	    		           context.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR " +
	                       context.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ?  ) AND ( " +
	                       "strftime('%Y-%m-%d %H:%M:%S', " +
	                       context.getResources().getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" +
	                       context.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" +
	                       context.getResources().getString(R.string.tc_rsv_day) + "), -2)  ||' '||substr('0' || (" +
	                       context.getResources().getString(R.string.tc_rsv_hour) + "), -2)  ||':'||substr('0' || (" +
	                       context.getResources().getString(R.string.tc_rsv_minute) + "), -2)  ||':'||'00', " +
	                       "'-0 day' ) > DATETIME('now', 'localtime', 'start of day')" +
	                       " )";

	    String[] selectionArgs  = new String[]{ "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
	                                           "-1",
	                                           "-1"
	                                            };
	    // Sorting by the date and time fields yields entries in event order, with the normal
	    // reminder before the SMS one for each event. The fire times themselves need not be
	    // ascending, because a longer offset on a later event can fire earlier.
	    String orderBy = context.getResources().getString(R.string.tc_rsv_year) + "," +
						         context.getResources().getString(R.string.tc_rsv_month) + "," +
						         context.getResources().getString(R.string.tc_rsv_day) + "," +
						         context.getResources().getString(R.string.tc_rsv_hour) + "," +
						         context.getResources().getString(R.string.tc_rsv_minute)
					   	        ;
	    
	    SQLiteDatabase db = dh.getWritableDatabase();
	    Cursor rs = db.query(table, columns, selection, selectionArgs, null, null, orderBy, null);

	    if (rs != null && rs.moveToFirst()) {
	    	int m = 0;
	        // One calendar is reused for every row, and its seconds and milliseconds are zeroed
	        // again for each event.
	        Calendar parsedCal = Calendar.getInstance();
	        parsedCal.set(Calendar.SECOND, 0);
	        parsedCal.set(Calendar.MILLISECOND, 0);
	        
	        // The one-second margin keeps reminders due now, or within the next second, out of the
	        // list.
	        long testTime = System.currentTimeMillis()+1000;
	        
	        do {
	            Long appointmentId          = rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_id)));
	            int eventYear               = rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year)));
	            int eventMonth              = rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month)));
	            int eventDay                = rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day)));
	            int eventHour               = rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour)));
	            int eventMinute             = rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute)));
	            parsedCal.set(eventYear, eventMonth, eventDay, eventHour, eventMinute);
	            parsedCal.set(Calendar.SECOND, 0);
	            parsedCal.set(Calendar.MILLISECOND, 0);
	            long eventTimestamp = parsedCal.getTimeInMillis();
	            
	            // computeReminderTime shifts parsedCal in place. A mode of -1 returns 0, which
	            // never passes the testTime check, so no entry is made for an unset reminder.
	            long reminderTime    = computeReminderTime(parsedCal,  rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));

	            if (reminderTime > testTime) {
	            	ContentValues appValues = new ContentValues();
	            	// The entry type follows the mode column that produced the time: 0 here for
	            	// the normal reminder, 1 below for the SMS reminder. The last-fired timestamp
	            	// starts at 0.
	            	appValues.put(context.getString(R.string.tc_rmd_parent_id), appointmentId);
	            	appValues.put(context.getString(R.string.tc_rmd_type), 0);
	            	appValues.put(context.getString(R.string.tc_rmd_ts), reminderTime);
	            	appValues.put(context.getString(R.string.tc_rmd_lastfired_ts), 0L);
	                remindersList.add(m, appValues);
	                m++;
	            }

	            // The first call moved parsedCal, so it is put back to the event time before the
	            // SMS mode is applied. Without this, the second offset would stack on the first.
	            parsedCal.setTimeInMillis( eventTimestamp);
	            reminderTime    = computeReminderTime(parsedCal,  rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));

	            if (reminderTime > testTime) {
	            	ContentValues appValues = new ContentValues();
	            	appValues.put(context.getString(R.string.tc_rmd_parent_id), appointmentId);
	            	appValues.put(context.getString(R.string.tc_rmd_type), 1);
	            	appValues.put(context.getString(R.string.tc_rmd_ts), reminderTime);
	            	appValues.put(context.getString(R.string.tc_rmd_lastfired_ts), 0L);
	                remindersList.add(m, appValues);
	                m++;
	            }
	        } while (rs.moveToNext());
	    }
	    if (rs != null) rs.close();

	    return remindersList;
	}
	
	/**
	 * Returns "lat" and "lng" for an appointment. When both stored coordinates are -1, the pair
	 * from the first linked contact with both coordinates set is used instead. If no contact
	 * qualifies, the values of the last contact that loaded are returned, and these may be -1. The
	 * appointment must exist, since the result of getAppointment is read without a null check.
	 */
	public static ContentValues getAppointmentLocation(long appointment_id, Context context, DatabaseHelper databaseHelper){
		ContentValues cv          = new ContentValues();
		ContentValues appValues_  = new ContentValues();
		appValues_                = getAppointment(appointment_id, context, databaseHelper);
		double lat                = appValues_.getAsDouble(context.getResources().getString(R.string.tc_rsv_loc_lat));
		double lng                = appValues_.getAsDouble(context.getResources().getString(R.string.tc_rsv_loc_lng));
		
		if(lat == -1 && lng == -1){
			ArrayList<Long> personIds = parsePersonIds(appValues_.getAsString(context.getResources().getString(R.string.tc_rsv_persons_list)));
						
			for(long pId : personIds){
		
				ContentValues values = ContactHelper.loadValues(pId, context, databaseHelper);						
				if(values == null || values.size() == 0) continue;	
				
				lat                = values.getAsDouble(context.getResources().getString(R.string.tc_user_loc_lat));
				lng                = values.getAsDouble(context.getResources().getString(R.string.tc_user_loc_lng));
				
				// The loop stops at the first contact with both coordinates set. A contact with
				// only one of them set is passed over, but its values stay in lat and lng until a
				// later contact replaces them.
				if(lat != -1 && lng != -1) break;
			}
		}
		
		cv.put("lat", lat);
		cv.put("lng", lng);
		return cv;
	}
		
	/*
	 * load stored appointments, by given date range
	 */
	public static ArrayList<ContactEntry> getAppointmentsInRange(Context context, DatabaseHelper databaseHelper, long dateFrom, long dateTo){
		// Returns every appointment except those in APPOINTMENT_STATE_IN_CACHE whose date falls
		// between the local dates of dateFrom and dateTo, both days included, sorted by date and
		// time. dateFrom and dateTo are in milliseconds. Each entry pairs the row id with most
		// columns; the services string is not included.
		ArrayList<ContactEntry> appValuesList = new ArrayList<ContactEntry>();
		ContentValues values 	    = null;
		Cursor rs                   = null;
		SQLiteDatabase db           = databaseHelper.getWritableDatabase();
		String[] columns;
		String whereClause;
		String[] whereArgs;
		
		String tableName_    = context.getResources().getString(R.string.db_tbl_appointment);
		columns              = new String[]{ "*" };
		
		// -1 on either side means no bound. 0 gives the epoch as the lower bound, and the fixed
		// large value serves as the upper bound.
		if(dateFrom == -1) dateFrom = 0;
		if(dateTo   == -1) dateTo = 67092816972922L;
       
		// Each bound goes into the SQL as a number. SQLite divides it by 1000 in integer
		// arithmetic, 'unixepoch' reads the result as seconds, and 'localtime' moves it to the
		// device's zone before DATE cuts it to 'YYYY-MM-DD'. Only whole days are compared, so a
		// dateTo anywhere within a day includes the whole of that day.
		whereClause         = context.getResources().getString(R.string.tc_rsv_state)     + " <> ?  AND " 
				    		                 + "strftime('%Y-%m-%d', " 
				    		                 + context.getResources().getString(R.string.tc_rsv_year)  + "||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) " 
				    		                 + " >= DATE( " + dateFrom + "/1000,'unixepoch','localtime')  AND "
				    		                 + "strftime('%Y-%m-%d', "
				    		                 + context.getResources().getString(R.string.tc_rsv_year)  + "||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) " 
				    		                 + " <= DATE( " + dateTo   + "/1000,'unixepoch','localtime') "
				    		                 ;
		whereArgs            = new String[]{ ""+context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
					
        String orderBy      = context.getResources().getString(R.string.tc_rsv_year) + "," 
		                     + context.getResources().getString(R.string.tc_rsv_month) + ","
		                     + context.getResources().getString(R.string.tc_rsv_day) + ","
		                     + context.getResources().getString(R.string.tc_rsv_hour) + ","
		                     + context.getResources().getString(R.string.tc_rsv_minute)
				    		;
		
		
	    rs = db.query(tableName_,
			      columns,
                  whereClause,
                  whereArgs,
                  null,
                  null,
                  orderBy, 
				  null 
		        );				
		
		if(rs != null && rs.moveToFirst()){ 
			int m = 0;
			do{               
                   
               	Long appointment_id = rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_id)));
	   			values = new ContentValues();
			   	values.put(context.getResources().getString(R.string.tc_rsv_year), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year))));
				values.put(context.getResources().getString(R.string.tc_rsv_month), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month))));
				values.put(context.getResources().getString(R.string.tc_rsv_day), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day))));
				values.put(context.getResources().getString(R.string.tc_rsv_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour))));
				values.put(context.getResources().getString(R.string.tc_rsv_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute))));
				values.put(context.getResources().getString(R.string.tc_rsv_end_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_hour))));
				values.put(context.getResources().getString(R.string.tc_rsv_end_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_minute))));					  
	   			values.put(context.getResources().getString(R.string.tc_rsv_state), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_state))));
	   			values.put(context.getResources().getString(R.string.tc_rsv_duration), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_duration))));
	   			values.put(context.getResources().getString(R.string.tc_rsv_title), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_title))));
	   			values.put(context.getResources().getString(R.string.tc_rsv_note), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_note))));
				values.put(context.getResources().getString(R.string.tc_rsv_grp_id), rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_grp_id))));
				
				values.put(context.getResources().getString(R.string.tc_reminder_minutes), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));
				values.put(context.getResources().getString(R.string.tc_reminder_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
				values.put(context.getResources().getString(R.string.tc_sms_reminder_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));

				
				values.put(context.getResources().getString(R.string.tc_rsv_progress_note), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));
				values.put(context.getResources().getString(R.string.tc_rsv_persons_list), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
				values.put(context.getResources().getString(R.string.tc_rsv_loc_lat), rs.getDouble(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lat))));
				values.put(context.getResources().getString(R.string.tc_rsv_loc_lng), rs.getDouble(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lng))));
				
				values.put(context.getResources().getString(R.string.tc_rsv_rtc_start_ts), rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_start_ts))));
				values.put(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms), rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));
				
				values.put(context.getResources().getString(R.string.tc_rsv_repeat_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_repeat_mode))));
		   	    values.put(context.getResources().getString(R.string.tc_rsv_seq_id), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_seq_id))));
		   	    values.put(context.getResources().getString(R.string.tc_rsv_seq_to_date), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_seq_to_date))));

	   			appValuesList.add(m, new ContactEntry(appointment_id, values));                             
                m++;
             }while(rs.moveToNext());               
        }
        if(rs != null) rs.close();		
		return appValuesList;
	}
	
	/*
	 * load stored appointments, by given date
	 */
	public static ArrayList<ContactEntry> getAppointmentsForDay(int year_0, int month_0, int dayOfMonth_0, Context context, DatabaseHelper databaseHelper) {

	    // Returns the appointments of one day in every state; for today, only those starting at or
	    // after the current minute. The sort clause applies DESC to the minute alone, so rows come
	    // out by hour ascending and, within an hour, by minute descending.
	    boolean isToday = false;
	    Calendar cal = Calendar.getInstance();
	    int nowHour   = cal.get(Calendar.HOUR_OF_DAY);
	    int nowMinute = cal.get(Calendar.MINUTE);

	    int currYear = cal.get(Calendar.YEAR);
	    // The requested day is compared with the current date field by field. The stored
	    // zero-based month matches Calendar.MONTH directly.
	    if (currYear == year_0 && cal.get(Calendar.MONTH) == month_0 && cal.get(Calendar.DAY_OF_MONTH) == dayOfMonth_0) {
	        isToday = true;
	    }

	    cal.set(Calendar.SECOND, 1);
	    cal.set(Calendar.MINUTE, 0);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
	    cal.set(Calendar.YEAR, year_0);
	    cal.set(Calendar.MONTH, month_0);
	    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth_0);

	    ArrayList<ContactEntry> appValuesList = new ArrayList<ContactEntry>();
	    ContentValues values = null;
	    Cursor rs = null;
	    SQLiteDatabase db = databaseHelper.getWritableDatabase();
	    String[] columns;
	    String whereClauseA;
	    String[] whereArgsA;

	    String tableName_ = context.getResources().getString(R.string.db_tbl_appointment);
	    columns = new String[] { "*" };

	    whereClauseA = context.getResources().getString(R.string.tc_rsv_year) + " = ? AND " + context.getResources().getString(R.string.tc_rsv_month) + " = ? AND " + context.getResources().getString(R.string.tc_rsv_day) + " = ?";
	    whereArgsA = new String[] { "" + year_0, "" + month_0, "" + dayOfMonth_0 };

	    String sortOrder = context.getResources().getString(R.string.tc_rsv_year) + "," + context.getResources().getString(R.string.tc_rsv_month) + "," + context.getResources().getString(R.string.tc_rsv_day)  + "," + context.getResources().getString(R.string.tc_rsv_hour) + "," + context.getResources().getString(R.string.tc_rsv_minute) + " DESC";
	    rs = db.query(tableName_,
	            columns,
	            whereClauseA,
	            whereArgsA,
	            null,
	            null,
	            sortOrder,
	            null);

	    if (rs != null && rs.moveToFirst()) {
	    	int m = 0;
	        do {
	            int apptHour = rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour)));
	            int apptMinute = rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute)));

	            // Start times are compared in minutes since midnight. At 14:05 an appointment at
	            // 14:00 (840) is skipped because 840 < 845, while one at 14:05 stays. Only the
	            // start is checked, so an appointment that is already running is left out.
	            if (isToday && (apptHour * 60 + apptMinute) < (nowHour * 60 + nowMinute)) {
	                continue;
	            }

	            Long appointment_id = rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_id)));
	            values = new ContentValues();
	            values.put(context.getResources().getString(R.string.tc_rsv_repeat_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_repeat_mode))));
	            values.put(context.getResources().getString(R.string.tc_rsv_seq_id), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_seq_id))));
	            values.put(context.getResources().getString(R.string.tc_rsv_seq_to_date), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_seq_to_date))));
	            
	            values.put(context.getResources().getString(R.string.tc_rsv_year), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year))));
	            values.put(context.getResources().getString(R.string.tc_rsv_month), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month))));
	            values.put(context.getResources().getString(R.string.tc_rsv_day), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day))));
	            values.put(context.getResources().getString(R.string.tc_rsv_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour))));
	            values.put(context.getResources().getString(R.string.tc_rsv_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute))));
	            values.put(context.getResources().getString(R.string.tc_rsv_end_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_hour))));
	            values.put(context.getResources().getString(R.string.tc_rsv_end_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_minute))));
	            values.put(context.getResources().getString(R.string.tc_rsv_duration), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_duration))));
	            values.put(context.getResources().getString(R.string.tc_rsv_state), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_state))));
	            values.put(context.getResources().getString(R.string.tc_rsv_title), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_title))));
	            values.put(context.getResources().getString(R.string.tc_rsv_note), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_note))));
	            values.put(context.getResources().getString(R.string.tc_rsv_grp_id), rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_grp_id))));

	            values.put(context.getResources().getString(R.string.tc_reminder_minutes), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));
	            values.put(context.getResources().getString(R.string.tc_reminder_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
	            values.put(context.getResources().getString(R.string.tc_sms_reminder_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));

	            values.put(context.getResources().getString(R.string.tc_rsv_progress_note), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));
	            values.put(context.getResources().getString(R.string.tc_rsv_persons_list), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
	            values.put(context.getResources().getString(R.string.tc_rsv_loc_lat), rs.getDouble(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lat))));
	            values.put(context.getResources().getString(R.string.tc_rsv_loc_lng), rs.getDouble(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lng))));

	            appValuesList.add(m, new ContactEntry(appointment_id, values));
	            m++;

	        } while (rs.moveToNext());
	    }
	    if (rs !=null) rs.close();
	    return appValuesList;
	}

	/**
	 * Works like getAppointmentsInRange, with the same bounds and -1 handling, but keeps only
	 * APPOINTMENT_STATE_OK rows and returns just the date and start-time fields with each id.
	 */
	public static ArrayList<ContactEntry> getConfirmedAppointmentsInRange(Context context, DatabaseHelper databaseHelper, long dateFrom, long dateTo){
		ArrayList<ContactEntry> appValuesList = new ArrayList<ContactEntry>();
		ContentValues values 	    = null;
		Cursor rs                   = null;
		SQLiteDatabase db           = databaseHelper.getWritableDatabase();
		String[] columns;
		String whereClause;
		String[] whereArgs;
		
		String tableName_    = context.getResources().getString(R.string.db_tbl_appointment);
		columns              = new String[]{ 
				                             context.getString(R.string.tc_id),
							                 context.getString(R.string.tc_rsv_state) ,
							                 context.getString(R.string.tc_rsv_year),
							                 context.getString(R.string.tc_rsv_month),
							                 context.getString(R.string.tc_rsv_day),
							                 context.getString(R.string.tc_rsv_hour),
							                 context.getString(R.string.tc_rsv_minute)
				                           };
		
		if(dateFrom == -1) dateFrom = 0;
		if(dateTo   == -1) dateTo = 67092816972922L;
		        
		whereClause         = context.getString(R.string.tc_rsv_state)     + " = ?  AND " 
				    		                 + "strftime('%Y-%m-%d', " 
				    		                 + context.getResources().getString(R.string.tc_rsv_year)  + "||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) " 
				    		                 + " >= DATE( " + dateFrom + "/1000,'unixepoch','localtime')  AND "
				    		                 + "strftime('%Y-%m-%d', "
				    		                 + context.getResources().getString(R.string.tc_rsv_year)  + "||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) " 
				    		                 + " <= DATE( " + dateTo   + "/1000,'unixepoch','localtime') "
				    		                 ;
		whereArgs            = new String[]{ ""+context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK) };
					
        String orderBy      = context.getResources().getString(R.string.tc_rsv_year) + "," 
		                     + context.getResources().getString(R.string.tc_rsv_month) + ","
		                     + context.getResources().getString(R.string.tc_rsv_day) + ","
		                     + context.getResources().getString(R.string.tc_rsv_hour) + ","
		                     + context.getResources().getString(R.string.tc_rsv_minute)
				    		;
		
		
	    rs = db.query(tableName_,
			          columns,
                      whereClause,
                      whereArgs,
                      null,
                      null,
                      orderBy, 
				      null 
		        );				
		
		if(rs != null && rs.moveToFirst()){ 
			int m = 0;
			do{			               
               	Long appointment_id = rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_id)));
	   			values = new ContentValues();
	   			
			   	values.put(context.getResources().getString(R.string.tc_rsv_year), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year))));
				values.put(context.getResources().getString(R.string.tc_rsv_month), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month))));
				values.put(context.getResources().getString(R.string.tc_rsv_day), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day))));
				values.put(context.getResources().getString(R.string.tc_rsv_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour))));
				values.put(context.getResources().getString(R.string.tc_rsv_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute))));	
				
	   			appValuesList.add(m, new ContactEntry(appointment_id, values));                             
                m++;
             }while(rs.moveToNext());               
        }
		
        if(rs != null) rs.close();		
		return appValuesList;
	}
	
	/**
	 * Returns appointments outside APPOINTMENT_STATE_IN_CACHE dated today or later, sorted by
	 * date, time and duration. The fields a list needs are returned, with _id also placed inside
	 * the values.
	 */
	public static ArrayList<ContactEntry> getUpcomingAppointments(Context context, DatabaseHelper databaseHelper){
		ArrayList<ContactEntry> appValuesList = new ArrayList<ContactEntry>();
		ContentValues values 	    = null;
		Cursor rs                   = null;
		SQLiteDatabase db           = databaseHelper.getWritableDatabase();
		String[] columns;
		String whereClause;
		String[] whereArgs;
		
		String tableName_    = context.getResources().getString(R.string.db_tbl_appointment);
		columns              = new String[]{ 
				                             context.getResources().getString(R.string.tc_id),
				                             context.getResources().getString(R.string.tc_rsv_year),
				                             context.getResources().getString(R.string.tc_rsv_month),
				                             context.getResources().getString(R.string.tc_rsv_day),
				                             context.getResources().getString(R.string.tc_rsv_hour),
				                             context.getResources().getString(R.string.tc_rsv_minute),
				                             context.getResources().getString(R.string.tc_rsv_end_hour),
				                             context.getResources().getString(R.string.tc_rsv_end_minute),
								  	         context.getResources().getString(R.string.tc_rsv_state),
								  	         context.getResources().getString(R.string.tc_rsv_duration),
								  	         context.getResources().getString(R.string.tc_rsv_grp_id),
								  	         context.getResources().getString(R.string.tc_rsv_title),
								  	         context.getResources().getString(R.string.tc_rsv_persons_list)
				                           };
										
		// The SQL bound is DATE('now', '-1 day') without 'localtime', which is a UTC date one day
		// back, so yesterday's rows pass this filter too. The exact cut to today is made in Java
		// below.
		whereClause         = context.getResources().getString(R.string.tc_rsv_state)     + " <> ?  AND ( " 
				    		                       + "strftime('%Y-%m-%d', " 
				    		                       + context.getResources().getString(R.string.tc_rsv_year)  + "||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) " 
				    		                       + ">=  DATE('now', '-1 day') "
				    		                       + ")"
				    		                      ;
		whereArgs            = new String[]{ ""+context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
					
        String orderBy      = context.getResources().getString(R.string.tc_rsv_year) + "," 
		                     + context.getResources().getString(R.string.tc_rsv_month) + ","
		                     + context.getResources().getString(R.string.tc_rsv_day) + ","
		                     + context.getResources().getString(R.string.tc_rsv_hour) + ","
		                     + context.getResources().getString(R.string.tc_rsv_minute) + ","
		                     + context.getResources().getString(R.string.tc_rsv_duration)
				    		;
		
		
	    rs = db.query(tableName_,
			          columns,
                      whereClause,
                      whereArgs,
                      null,
                      null,
                      orderBy, 
				      null 
		        );	
	    
	    if(rs != null && rs.moveToFirst()){
	    	int m = 0;
	    	
	    	// present is today's date at 00:01:00 with the current milliseconds. For each row only
	    	// year, month and day are changed, so every row's day is compared at the same time of
	    	// day. A row for yesterday falls below present and is skipped; one for today equals
	    	// present and is kept.
	    	Calendar cal = Calendar.getInstance();
        	cal.set(Calendar.SECOND, 0);
        	cal.set(Calendar.MINUTE, 1);
        	cal.set(Calendar.HOUR_OF_DAY, 0);
        	long present  = cal.getTimeInMillis();
        	
       	    do{
               	Long appointment_id = new Long(rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_id))));
               	cal.set(Calendar.YEAR,  rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year))));
	    	  	cal.set(Calendar.MONTH, rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month))));
           	    cal.set(Calendar.DAY_OF_MONTH, rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day))));
           	    // continue inside the do-while jumps to the moveToNext condition, so the skipped
           	    // row is simply passed over.
           	    if(cal.getTimeInMillis() < present) continue;

				values = new ContentValues();
        	   					
			   	values.put(context.getResources().getString(R.string.tc_rsv_year), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year))));
				values.put(context.getResources().getString(R.string.tc_rsv_month), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month))));
				values.put(context.getResources().getString(R.string.tc_rsv_day), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day))));
				values.put(context.getResources().getString(R.string.tc_rsv_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour))));
				values.put(context.getResources().getString(R.string.tc_rsv_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute))));
				values.put(context.getResources().getString(R.string.tc_rsv_end_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_hour))));
				values.put(context.getResources().getString(R.string.tc_rsv_end_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_minute))));					  
	   			values.put(context.getResources().getString(R.string.tc_rsv_duration), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_duration))));
	   			
	   			values.put(context.getResources().getString(R.string.tc_rsv_grp_id), rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_grp_id))));
				values.put(context.getResources().getString(R.string.tc_id), rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_id))));
				values.put(context.getResources().getString(R.string.tc_rsv_title), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_title))));
	   			values.put(context.getResources().getString(R.string.tc_rsv_persons_list), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
	   			appValuesList.add(m, new ContactEntry(appointment_id, values));                             
                m++;
             }while(rs.moveToNext());               
        }
        if(rs != null) rs.close();		
		return appValuesList;
	}
	
	/*
	 * load stored appointments for given date
	 */
	public static ArrayList<ContactEntry> getAppointmentsForDate(Context context, DatabaseHelper databaseHelper, int year, int month, int day){
		// Returns one day's appointments in every state except APPOINTMENT_STATE_IN_CACHE, ordered
		// by start time and then duration, including both reminder modes.
		ArrayList<ContactEntry> appValuesList = new ArrayList<ContactEntry>();
		ContentValues values 	    = null;
		Cursor rs                   = null;
		SQLiteDatabase db           = databaseHelper.getWritableDatabase();
		String[] columns;
		String whereClause;
		String[] whereArgs;
		
		String tableName_    = context.getResources().getString(R.string.db_tbl_appointment);
		columns              = new String[]{ 
				                          context.getResources().getString(R.string.tc_id),
				                          context.getResources().getString(R.string.tc_rsv_title),
				                          context.getResources().getString(R.string.tc_rsv_year),
				                          context.getResources().getString(R.string.tc_rsv_month),
				                          context.getResources().getString(R.string.tc_rsv_day),
				                          context.getResources().getString(R.string.tc_rsv_hour),
				                          context.getResources().getString(R.string.tc_rsv_minute),
				                          context.getResources().getString(R.string.tc_rsv_end_hour),
				                          context.getResources().getString(R.string.tc_rsv_end_minute),
								  	      context.getResources().getString(R.string.tc_rsv_state),
								  	      context.getResources().getString(R.string.tc_rsv_duration),
								  	      context.getResources().getString(R.string.tc_rsv_grp_id),
								  	      context.getResources().getString(R.string.tc_reminder_mode),
				                          context.getResources().getString(R.string.tc_sms_reminder_mode),
								  	      context.getResources().getString(R.string.tc_rsv_persons_list)
				                         };
										
		whereClause          = context.getResources().getString(R.string.tc_rsv_state)     + " <> ?  AND ( " 
		            		                        + context.getResources().getString(R.string.tc_rsv_year)  + " = ? AND " 
		            		                        + context.getResources().getString(R.string.tc_rsv_month) + " = ? AND " 
		            		                        + context.getResources().getString(R.string.tc_rsv_day)   + " = ? "
		            		                        + ")"
		            		                        ;	
		whereArgs            = new String[]{ 
								                  ""+context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), 
								                  "" + year, "" + month, "" + day 
								           };
					
        // Year, month and day are fixed by the filter, so ordering needs only hour, minute and
        // duration. Appointments with equal start times list the shorter one first.
        String orderBy      = context.getResources().getString(R.string.tc_rsv_hour) + ","
        					                        + context.getResources().getString(R.string.tc_rsv_minute) + ","
        							 				+ context.getResources().getString(R.string.tc_rsv_duration)
				    		;
		
		
	    rs = db.query(tableName_,
			          columns,
                      whereClause,
                      whereArgs,
                      null,
                      null,
                      orderBy, 
				      null 
		        );	
						
		if(rs != null && rs.moveToFirst()){ 
			int m = 0;
			do{                  
               	Long appointment_id = new Long(rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_id))));
	   			values = new ContentValues();
	   			
			   	values.put(context.getResources().getString(R.string.tc_rsv_year), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year))));
				values.put(context.getResources().getString(R.string.tc_rsv_month), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month))));
				values.put(context.getResources().getString(R.string.tc_rsv_day), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day))));
				values.put(context.getResources().getString(R.string.tc_rsv_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour))));
				values.put(context.getResources().getString(R.string.tc_rsv_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute))));
				values.put(context.getResources().getString(R.string.tc_rsv_end_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_hour))));
				values.put(context.getResources().getString(R.string.tc_rsv_end_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_minute))));	
				
	   			values.put(context.getResources().getString(R.string.tc_rsv_duration), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_duration))));
				values.put(context.getResources().getString(R.string.tc_rsv_grp_id), rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_grp_id))));
				
				values.put(context.getResources().getString(R.string.tc_reminder_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));
				values.put(context.getResources().getString(R.string.tc_sms_reminder_mode), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));

	   			values.put(context.getResources().getString(R.string.tc_rsv_title), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_title))));
				values.put(context.getResources().getString(R.string.tc_rsv_persons_list), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
	   			
	   			appValuesList.add(m, new ContactEntry(appointment_id, values));                             
                m++;
             }while(rs.moveToNext());
        }
        if(rs != null) rs.close();		
		return appValuesList;
	}
	
	/**
	 * Finds appointments between the local dates of fromDate and toDate, excluding
	 * APPOINTMENT_STATE_IN_CACHE, narrowed by groupBy. BY_GROUP matches the group id. BY_USER
	 * keeps rows whose contact list holds groupID. BY_TEXT matches the title and/or note according
	 * to two search preferences. Any other groupBy returns an empty list. Each hit carries the id,
	 * the start time in milliseconds and an icon resource.
	 */
	public static ArrayList<SearchResult> searchAppointments(Context context, DatabaseHelper dh, GroupBy groupBy, String text, long groupID, long fromDate, long toDate) {
		ArrayList<SearchResult> result = new ArrayList<SearchResult>();
	    Calendar fromCal = Calendar.getInstance();
	    Calendar toCal = Calendar.getInstance();
	    fromCal.setTimeInMillis(fromDate);
	    fromCal.set(Calendar.SECOND, 0);
	    toCal.setTimeInMillis(toDate);
	    toCal.set(Calendar.SECOND, 0);

	    HashMap<Long,Integer> colorsMap  = ServantIds.getServantIconMap(context, dh);

	    // Both preferences default to true, so the title and the note are both searched until the
	    // user turns one off.
	    SharedPreferences sharedPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	    boolean searchInTitle = sharedPrefs.getBoolean(context.getString(R.string.appShPref_searchInTitle), true);
	    boolean searchInDescr = sharedPrefs.getBoolean(context.getString(R.string.appShPref_searchInDescr), true);

	    String tableName = context.getString(R.string.db_tbl_appointment);
	    String[] columns = new String[]{"_id",
                context.getString(R.string.tc_rsv_year),
                context.getString(R.string.tc_rsv_month),
                context.getString(R.string.tc_rsv_day),
                context.getString(R.string.tc_rsv_hour),
                context.getString(R.string.tc_rsv_minute),
                context.getString(R.string.tc_rsv_end_hour),
                context.getString(R.string.tc_rsv_end_minute),
                context.getString(R.string.tc_rsv_grp_id),
                context.getString(R.string.tc_rsv_state),
                context.getString(R.string.tc_rsv_title),
                context.getString(R.string.tc_rsv_note),
	        	context.getString(R.string.tc_rsv_duration),
	        	context.getString(R.string.tc_rsv_persons_list)

		    };
	    
		// Here the bounds are built from Calendar fields rather than epoch seconds. fromCal and
		// toCal give a local year, month and day, formatted the same way as the stored columns, so
		// BETWEEN compares 'YYYY-MM-DD' texts with both ends included. whereArgs fills the
		// placeholders in order: the state first, then the group id or the search text.
		String whereClause  = context.getString(R.string.tc_rsv_state)     + " <> ?  AND ( " 
				            + "strftime('%Y-%m-%d', " 
				            + context.getString(R.string.tc_rsv_year)  + "||'-'||substr('0' || (" + context.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + context.getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) " 
				    		+ "BETWEEN strftime('%Y-%m-%d', " + fromCal.get(Calendar.YEAR) + "||'-'||substr('0' || (" + fromCal.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + fromCal.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) " 
				    		+ "AND strftime('%Y-%m-%d', " + toCal.get(Calendar.YEAR) + "||'-'||substr('0' || (" + toCal.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + toCal.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' )" 
						  + " )";
		
		String[] whereArgs =  null;
		
		// BY_GROUP adds a second placeholder, filled with groupID.
		if(groupBy == GroupBy.BY_GROUP){
			whereClause  += " AND " + context.getString(R.string.tc_rsv_grp_id) + " = ?";
	        whereArgs     = new String[]{ "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) , "" + groupID };
		} else if(groupBy == GroupBy.BY_USER){
	        // BY_USER cannot be matched in SQL because contacts are stored as a comma list. Only
	        // the state goes in here, and the contact filter runs per row below.
	        whereArgs     = new String[]{ "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
		} else if(groupBy == GroupBy.BY_TEXT){
            if(!searchInTitle && !searchInDescr) return result;
	    
            whereClause  += " AND ";
            boolean hit   = false;
            
            if(searchInTitle == true){ 
            	hit         = true;
            	whereClause += context.getString(R.string.tc_rsv_title);
            }
            if(searchInDescr == true) {
        	    // With both preferences on, title and note are joined with || and searched as one
        	    // text, so title "Tom" and note "cut" are matched as "Tomcut".
        	    if(hit) whereClause += "||";
                hit         = true;
            	whereClause += context.getString(R.string.tc_rsv_note);
            }
             if(hit){
                  // ESCAPE '\' lets a backslash in the pattern mark % or _ as a literal character.
                  // The text is wrapped in % on both sides, so it can match anywhere.
                  whereClause += " LIKE ? ESCAPE '\\'";
              }
    	    
    	    whereArgs = hit
    	    		  ? new String[]{ "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "%" + text + "%" }
    	    		  : new String[]{ "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };
		} else {
    	    return result;
		}
		
		String orderBy = context.getString(R.string.tc_rsv_year) + "," 
                       + context.getString(R.string.tc_rsv_month) + ","
                       + context.getString(R.string.tc_rsv_day) + ","
                       + context.getString(R.string.tc_rsv_hour) + ","
                       + context.getString(R.string.tc_rsv_minute);

	    SQLiteDatabase db = dh.getReadableDatabase();
	    Cursor rs = db.query(tableName, columns, whereClause, whereArgs, null, null, orderBy, null);
	    if (rs != null && rs.moveToFirst()) {
	        do {
	            long entryId = rs.getLong(rs.getColumnIndex("_id"));
	            ArrayList<Long> personIds = parsePersonIds(rs.getString(rs.getColumnIndex(context.getString(R.string.tc_rsv_persons_list))));
	            // contains(groupID) autoboxes the long to a Long, so it compares by value against
	            // the parsed ids.
	            if(groupBy == GroupBy.BY_USER && !personIds.contains(groupID)) continue;
	            
	            // toCal was only needed for the SQL bounds, so it is reused to turn each row's
	            // start into milliseconds. Its milliseconds keep the value taken from toDate.
	            toCal.set(rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_rsv_year))),
					      rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_rsv_month))),
					      rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_rsv_day))), 
					      rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_rsv_hour))), 
					      rs.getInt(rs.getColumnIndex(context.getString(R.string.tc_rsv_minute)))
	            );   
	            toCal.set(Calendar.SECOND, 0);
	            long date = toCal.getTimeInMillis();
	            // Hits whose group id has no entry in the icon map get the grid's inactive icon.
	            Integer color = colorsMap.get(rs.getLong(rs.getColumnIndex(context.getString(R.string.tc_rsv_grp_id))));
	            if(color == null) color = R.drawable.service_inactive_selector;
	            result.add(new SearchResult(entryId, date, color, "", "") );
	        } while(rs.moveToNext());
	    }   
	    if (rs != null) rs.close();
	    return result;
	}
	
	/*
	 * collect the contacts of confirmed appointments for given date
	 */
	 public static ContactList getContactsForDay(Context context, DatabaseHelper dh, int year, int month, int day) {

	    // Collects the contacts of one day's APPOINTMENT_STATE_OK appointments into three parallel
	    // lists: display names, phone numbers and empty texts. A contact without a phone number is
	    // left out. A number already collected is skipped, so two contacts sharing a number yield
	    // one entry, for the first one seen.
	    String tableName = context.getResources().getString(R.string.db_tbl_appointment);
	 
	    String whereClause  = context.getResources().getString(R.string.tc_rsv_state)   + " = ? AND " + 
	    		              context.getResources().getString(R.string.tc_rsv_year)    + " = ? AND " + 
	    		              context.getResources().getString(R.string.tc_rsv_month)   + " = ? AND " +  
	    		              context.getResources().getString(R.string.tc_rsv_day)     + " = ? ";
					
	    String whereArgs[]  = new String[] {  "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), 
	    		                              "" + year, 
                                              "" + month, 
                                              "" + day 
                                           };
	    
		String[] columns = new String[]{
				                         context.getResources().getString(R.string.tc_rsv_persons_list)
									  };	    
	    		                
		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> texts = new ArrayList<String>();
		int m = 0;
		
	    SQLiteDatabase db = dh.getWritableDatabase();
	    Cursor rs = db.query(tableName, columns, whereClause, whereArgs, null, null, null, null);

	    if (rs != null && rs.moveToFirst()) {
	        do {
	        	String personsStr = rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list)));
	        	// A null or empty contact list skips the row before any parsing.
	        	if(personsStr == null || personsStr.isEmpty()) continue;
	        	
	        	for(long pId : parsePersonIds(personsStr)){
	        		ContentValues values =  ContactHelper.loadValues(pId, context, dh);
					if(values == null || values.size()==0) 
					{
						continue;
					}		
							
					// The duplicate test uses the stored number as it is, so numbers that differ
					// only in spacing or formatting count as different.
					if(values.getAsString(context.getResources().getString(R.string.tc_user_tel_no)).isEmpty() == true || 
							   numbers.contains(values.getAsString(context.getResources().getString(R.string.tc_user_tel_no)))) continue;
					
                    String surnm   = values.getAsString(context.getResources().getString(R.string.tc_user_surname));
                    // The space is added only after a non-empty surname, giving "<surname>
                    // <name>", or just "<name>" when the surname is empty.
                    if(surnm != null && !surnm.isEmpty()) surnm += " ";
                    String prename = values.getAsString(context.getResources().getString(R.string.tc_user_name));
                    
                    String displayName = surnm + prename;
                    String phoneNumber       = values.getAsString(context.getResources().getString(R.string.tc_user_tel_no));
					
					
                    // The three lists grow together at index m, so position i in each one refers
                    // to the same contact.
                    numbers.add(m, phoneNumber);
                    names.add(m, displayName);
                    texts.add(m, "");
                            		
                    m++;
	        		            		    
	        	}
	        } while(rs.moveToNext());               
	    }
		if(rs !=null) rs.close();      
        return new ContactList(names, numbers, texts);	      
	}
	
	/**
	 * Returns the id, date, start and end times, duration and contact list of one day's
	 * APPOINTMENT_STATE_OK rows. No sort is given, so they come in the order SQLite returns them.
	 */
	public static ArrayList<ContactEntry> getAppointmentsBasicForDay(Context context, DatabaseHelper databaseHelper, int year_0, int month_0, int dayOfMonth_0) {
		ArrayList<ContactEntry> appValuesList = new ArrayList<ContactEntry>();
	    ContentValues values = null;
	    Cursor rs = null;
	    SQLiteDatabase db = databaseHelper.getWritableDatabase();

	    String tableName_ = context.getResources().getString(R.string.db_tbl_appointment);
	    String whereClauseA         = context.getResources().getString(R.string.tc_rsv_state)     + " = ? AND "
	    		                    + context.getResources().getString(R.string.tc_rsv_year)  + " = ? AND " 
                                    + context.getResources().getString(R.string.tc_rsv_month) + " = ? AND " 
                                    + context.getResources().getString(R.string.tc_rsv_day)   + " = ? "; 				
	    String whereArgsA[] = new String[] { "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), "" + year_0, "" + month_0, "" + dayOfMonth_0 };

	    String[] columns =  new String[] {
	    		                          context.getResources().getString(R.string.tc_id),
	    	                                  context.getResources().getString(R.string.tc_rsv_year),
	    	                                  context.getResources().getString(R.string.tc_rsv_month),
	    	                                  context.getResources().getString(R.string.tc_rsv_day),
	    	                                  context.getResources().getString(R.string.tc_rsv_hour),
	    	                                  context.getResources().getString(R.string.tc_rsv_minute),
	    	                                  context.getResources().getString(R.string.tc_rsv_end_hour),
	    	                                  context.getResources().getString(R.string.tc_rsv_end_minute),
	    	                                  context.getResources().getString(R.string.tc_rsv_duration),
	    	                                  context.getResources().getString(R.string.tc_rsv_persons_list)
	                                         };
	    
	    rs = db.query(tableName_,
	                    columns,
	                    whereClauseA,
	                    whereArgsA,
	                   null,
	                   null,
	                   null,
	                   null
	                 );
	    
	    if(rs != null && rs.moveToFirst()){ 
	    	int m = 0;
			do{			               
	           	Long appointment_id = new Long(rs.getLong(rs.getColumnIndex(context.getResources().getString(R.string.tc_id))));
		   			values = new ContentValues();		   			
		   			
				values.put(context.getResources().getString(R.string.tc_rsv_year), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_year))));
				values.put(context.getResources().getString(R.string.tc_rsv_month), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_month))));
				values.put(context.getResources().getString(R.string.tc_rsv_day), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_day))));
				values.put(context.getResources().getString(R.string.tc_rsv_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_hour))));
				values.put(context.getResources().getString(R.string.tc_rsv_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_minute))));
				values.put(context.getResources().getString(R.string.tc_rsv_end_hour), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_hour))));
				values.put(context.getResources().getString(R.string.tc_rsv_end_minute), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_end_minute))));		    				
	   			values.put(context.getResources().getString(R.string.tc_rsv_duration), rs.getInt(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_duration))));
				values.put(context.getResources().getString(R.string.tc_rsv_persons_list), rs.getString(rs.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));
				
	   			appValuesList.add(m, new ContactEntry(appointment_id, values));                             
	            m++;
	          }while(rs.moveToNext());               
	    }
	    if(rs != null) rs.close();		
		return appValuesList;
	}
	
	/**
	 * Hides the footer info bar through FooterAnimator and, in the main activity only, shows the
	 * round add button again. fillFooterInfo uses this as the tap handler of the footer button.
	 */
	public static void refreshMainButtons(Activity activity) {
	    FooterAnimator fa = new FooterAnimator();
	    fa.hideFooterInfoBarIfShown(activity);
		if (activity instanceof CsAppMl21Activity) {
		      activity.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Inserts a row and returns its new id, or -1 when the insert throws, for example on a
	 * constraint violation.
	 */
	public static long insertAppointment(ContentValues contentValues, Activity activity, DatabaseHelper databaseHelper){
		long id = -1L;
		
		String tableName_ = activity.getResources().getString(R.string.db_tbl_appointment);
		
		SQLiteDatabase db = databaseHelper.getWritableDatabase();	
		try {            		 
       		id = db.insertOrThrow(tableName_, null, contentValues);
       		return id;
       	        
		} catch (Exception e) { 
			return id;
		}		
	}
	
	/**
	 * Rebuilds one appointment from the tokens of an exported record and inserts it under the
	 * given id. Each token must start with lt, a field number and gt. The value is the base64 text
	 * after the first '>' character, decoded by BackupManager2 and converted to the column's type.
	 * Tokens that match no field are ignored. Any exception, such as a number that fails to parse,
	 * discards the whole record, and nothing is inserted.
	 */
	public static void restoreAppointment(final Activity activity, DatabaseHelper databaseHelper, long appointment_id, String[] record, boolean isLeWs){
		ContentValues values = new ContentValues();
		String ltGr  = activity.getResources().getString(R.string.lt);
    	String gt    = activity.getResources().getString(R.string.gt);
    	try {
		  // The given id is written into _id, so the restored row keeps it. If that insert throws,
		  // insertAppointment returns -1.
		  values.put(activity.getResources().getString(R.string.tc_id), appointment_id);
		  
		  for(String str : record){
				
			  // The gt marker after the number keeps prefixes apart: the test for field 1 does not
			  // match a token for fields 10 to 19, because the text after "1" differs. The first
			  // test that matches wins, and continue moves on to the next token.
			  if(str.startsWith(ltGr+"0"+gt)){
				 values.put(activity.getResources().getString(R.string.tc_rsv_repeat_mode), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
				 continue;
			  }
					
			  if(str.startsWith(ltGr+"1"+gt)){
				 values.put(activity.getResources().getString(R.string.tc_rsv_seq_id), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
				 continue;
			  }
				
			  if(str.startsWith(ltGr+"2"+gt)){
				 values.put(activity.getResources().getString(R.string.tc_rsv_seq_to_date), BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length())));
				 continue;
			  }
					
			  		
			  if(str.startsWith(ltGr+"3"+gt)){
				 values.put(activity.getResources().getString(R.string.tc_rsv_year), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
				 continue;
			  }
					
			  if(str.startsWith(ltGr+"4"+gt)){
				 values.put(activity.getResources().getString(R.string.tc_rsv_month), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
				 continue;
			  }
				
			  if(str.startsWith(ltGr+"5"+gt)){
				 values.put(activity.getResources().getString(R.string.tc_rsv_day), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
				 continue;
			  }
				
			  if(str.startsWith(ltGr+"6"+gt)){
				 values.put(activity.getResources().getString(R.string.tc_rsv_hour), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
				 continue;
			  }
					
			  if(str.startsWith(ltGr+"7"+gt)){
				 values.put(activity.getResources().getString(R.string.tc_rsv_minute), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
				 continue;
			  }
					
			  if(str.startsWith(ltGr+"8"+gt)){
				 values.put(activity.getResources().getString(R.string.tc_rsv_duration), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
				 continue;
			  }
					
			  if(str.startsWith(ltGr+"9"+gt)){
				 values.put(activity.getResources().getString(R.string.tc_rsv_state), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
				 continue;
			  }
					
			  if(str.startsWith(ltGr+"10"+gt)){
			   	values.put(activity.getResources().getString(R.string.tc_rsv_title), BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length())));
			   	continue;
			  }
			  if(str.startsWith(ltGr+"11"+gt)){
			   	values.put(activity.getResources().getString(R.string.tc_rsv_note), BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length())));
			   	continue;
			  }
			  if(str.startsWith(ltGr+"12"+gt)){ 
			  	 values.put(activity.getResources().getString(R.string.tc_rsv_grp_id), new Long(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
			  	 continue;
			  }
			  if(str.startsWith(ltGr+"13"+gt)){
			   	 values.put(activity.getResources().getString(R.string.tc_reminder_minutes), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
			   	 continue;
			  }
			  if(str.startsWith(ltGr+"14"+gt)){
			   	 values.put(activity.getResources().getString(R.string.tc_reminder_mode), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
			   	 continue;
			  }
			  if(str.startsWith(ltGr+"15"+gt)){
			   	 values.put(activity.getResources().getString(R.string.tc_rsv_progress_note), BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length())));
			   	 continue;
			  }
			  if(str.startsWith(ltGr+"16"+gt)){
			   	 values.put(activity.getResources().getString(R.string.tc_sms_reminder_mode), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
			   	 continue;
			  }
			  if(str.startsWith(ltGr+"17"+gt)){
			   	 values.put(activity.getResources().getString(R.string.tc_rsv_persons_list), BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length())));
			   	 continue;
			  }
			  if(str.startsWith(ltGr+"18"+gt)){
				 values.put(activity.getResources().getString(R.string.tc_rsv_srvcs), BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length())));
				 continue;
			  }		
				if(str.startsWith(ltGr+"19"+gt)){
					// Coordinates decode to Double, matching the getDouble reads elsewhere.
					values.put(activity.getResources().getString(R.string.tc_rsv_loc_lat), new Double(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
					continue;
				}		
				if(str.startsWith(ltGr+"20"+gt)){
					values.put(activity.getResources().getString(R.string.tc_rsv_loc_lng), new Double(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
					continue;
				}	
				if(str.startsWith(ltGr+"21"+gt)){
					values.put(activity.getResources().getString(R.string.tc_rsv_rtc_start_ts), new Long(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
					continue;
				}
				if(str.startsWith(ltGr+"22"+gt)){
					values.put(activity.getResources().getString(R.string.tc_rsv_rtc_duration_ms), new Long(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
					continue;
				}
				if(str.startsWith(ltGr+"23"+gt)){
					values.put(activity.getResources().getString(R.string.tc_rsv_end_hour), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
					continue;
				}
				if(str.startsWith(ltGr+"24"+gt)){
					values.put(activity.getResources().getString(R.string.tc_rsv_end_minute), new Integer(BackupManager2.base64Decode(str.substring(str.indexOf(">")+1, str.length()))));
					continue;
				}
		  }
    	} catch(Exception e){
    		values = null;
    	}
    	
		
    	// The insert runs only when every token of the record converted without an exception.
    	if(values != null) insertAppointment(values, activity, databaseHelper);
	}
	
	/**
	 * Returns true when the day has no APPOINTMENT_STATE_OK rows; rows in other states do not
	 * count. It counts by stepping through the cursor, so the answer is the same as asking whether
	 * any row came back.
	 */
	public static boolean isDayEmpty(Context context, DatabaseHelper databaseHelper, int year_0, int month_0, int dayOfMonth_0){
		
		
		String APPOINTMENT_TABLE   = context.getResources().getString(R.string.db_tbl_appointment);
		
		String whereClause  = context.getResources().getString(R.string.tc_rsv_state)     + " = ? AND " 
						    + context.getResources().getString(R.string.tc_rsv_year)  + " = ? AND " 
                            + context.getResources().getString(R.string.tc_rsv_month) + " = ? AND " 
                            + context.getResources().getString(R.string.tc_rsv_day)   + " = ? "; 
		
		String[] whereArgs      =  new String[] { "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), "" + year_0, "" + month_0, "" + dayOfMonth_0 };
		
		String[] columns = new String[] { context.getResources().getString(R.string.tc_id) };
		SQLiteDatabase db    = databaseHelper.getWritableDatabase();
		Cursor rs = db.query(APPOINTMENT_TABLE,
                  columns,
                  whereClause,
                  whereArgs,
                  null,
                  null,
                  null, 
                  null 
                );
		
		int c = 0;
		if(rs != null && rs.moveToFirst()){
			do{   	        
				c++;
			}while(rs.moveToNext());
		}
		if(rs !=null) rs.close();	
   
		if(c==0) return true;
		return false;
	}
	
	/**
	 * Passes the appointment id and footer part C to the map activity. It is registered only after
	 * the instanceof MapMainOSMAct test in fillFooterInfo, so the cast holds.
	 */
	private static void onMapFooterClick(Activity activity, long appointmentId, View view) {
		((MapMainOSMAct) activity).onFooterClick(appointmentId, activity.findViewById(R.id.listview_footerC));
	}
}
