/*
 * Converts hour/minute pairs to minute counts and back, and turns Calendar values into short
 * display strings for dates, times, weekdays, months and durations. Clock text follows the system
 * 12/24-hour setting, which formatClock reads through is24HourFormat on every call, so
 * formatDateTime and formatTime pick up a change of that setting immediately.
 */
package app.backup;

import android.content.Context;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;
import java.util.Locale;

public class DateTimeUtils {
	/**
	 * Works in minutes since midnight and clamps negatives to 0: 9:30 to 11:15 gives 675 - 570 =
	 * 105, while an end before the start gives 0.
	 */
	public static int minutesBetween(int hour1, int min1, int hour2, int min2){

		int startM = (hour1*60 + min1);
		int endM = (hour2*60 + min2);

		int rsvPeriodM = endM - startM;
		if(rsvPeriodM < 0 ) rsvPeriodM = 0;

		return rsvPeriodM;
	}

	/**
	 * Hours are not wrapped at 24: 23:50 plus 20 minutes is 1450 minutes, returned as {24, 10}.
	 */
	public static int[]  addMinutes(int hour, int min, int durationM){
		int startM = (hour*60 + min) + durationM;
		return new int[]{startM/60, startM%60};
	}	

	public static String formatDayMonth(Context context, Calendar cal)
	{	
		String dateInText;

					dateInText = String.format(Locale.getDefault(), "%te %tb", cal, cal);
		
			
		return dateInText;
	}

	public static String formatDayMonthYear(Context context, Calendar cal)
	{	
		String dateInText;

					dateInText = String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal);
		
			
		return dateInText;
	}
		
	public static String formatDateTime(Context context, Calendar cal)
	{	
		String dateInText;
		if(is24HourFormat(context)) {
			dateInText = String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal);
		}else {
			if(cal.get(Calendar.AM_PM)==Calendar.AM)	
				dateInText = String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal);
			else				
				dateInText = String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal);
		}
		
		dateInText+=formatClock(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			
		return dateInText;
	}	

	public static String formatTime(Context context, Calendar cal)
	{
		String timeInText = "";
		timeInText += formatClock(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));		
		
		return timeInText;
	}

	public static String formatWeekday(Context context, Calendar cal)
	{	
		// Keeps the first two letters of the abbreviated weekday name, upper-casing the first and
		// lower-casing the second; a one-letter name is returned upper-cased.
		String wday = String.format(Locale.getDefault(), "%ta", cal, cal).substring(0,1).toUpperCase();
		if(String.format(Locale.getDefault(), "%ta", cal, cal).length() >1)
			wday += String.format(Locale.getDefault(), "%ta", cal, cal).substring(1,2).toLowerCase();
			
		return wday;
	}

	/**
	 * 90 gives 1 with the hours unit, a space, then 30 with the minutes unit; 60 gives only the
	 * hour part; below 60 the result keeps the leading space of the initial value, and 0 returns a
	 * single space.
	 */
	public static String formatDuration(Context context, int durM){
		int dH = 0;
		int dM = 0;
		String calDuration = " ";
		
		dH = (durM / 60);
		dM = (durM % 60);

		if(dH>=1) calDuration = ""+dH+" "+context.getString(R.string.text_unit_hours);
        if(dM>0) {

			if(durM>60) calDuration +=" ";
			calDuration += dM + " " + context.getString(R.string.text_unit_minutes);
		}
		
		return calDuration;
	}
	
	public static String formatMonth(Calendar cal){
		String mon = (String) android.text.format.DateFormat.format("MMM", cal);
		if(mon.length()>1)
			mon = mon.substring(0,1).toUpperCase(Locale.getDefault()) + mon.substring(1); 
		return mon;
	}
	
	/**
	 * Defaults to 24-hour when the system setting is absent; only a stored value of 12 selects
	 * 12-hour.
	 */
	public static boolean is24HourFormat(Context context) {
	    boolean b24 = true;
	    try {
	        if (android.provider.Settings.System.getInt(
	            context.getContentResolver(),
	            android.provider.Settings.System.TIME_12_24)
	                == 12
	        ){
	     	   b24 = false;
	        }
	   } catch (android.provider.Settings.SettingNotFoundException snfe) {
	       // Do Nothing
	   }       
	   
	   return b24;
	}

	
	public static String formatClock(Context context, int hour, int min){	
		String timeInText;
		
		if(is24HourFormat(context)) {
			timeInText = min<10? hour+":0"+min: hour+":"+min;
		}else {
		    Calendar cal = Calendar.getInstance(); 
		    cal.set(Calendar.HOUR_OF_DAY, hour);// 0 ... 23
		    cal.set(Calendar.MINUTE, min);		
		    // Calendar.HOUR reports noon as 0, so hour 12 is written directly; 13:05 becomes 1:05
		    // with the " p" suffix, while AM times get two spaces, so both forms end in two
		    // characters.
		    timeInText = (hour != 12? cal.get(Calendar.HOUR)+":" : hour+":");
		    timeInText += min<10?"0"+min:min;
		    if(cal.get(Calendar.AM_PM)==Calendar.AM)	
		    	timeInText += "  ";
		    else
		    	timeInText += " p";	
		}
		return timeInText;
	}
}
