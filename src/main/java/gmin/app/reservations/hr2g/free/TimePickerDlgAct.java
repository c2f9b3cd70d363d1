/*
 * Shows a dialog-style screen with one scrolling column of buttons for hours and one for minutes,
 * and returns the chosen time to the caller. onCreate reads the starting time, minute step, hour
 * and minute bounds, a caller index and a title from intent extras. onStart refreshes the header
 * and rebuilds both columns, and onResume, after a short delay, highlights the rows matching the
 * selection and scrolls to them. Clicking a row updates selectedHour or selectedMinute and the
 * header text, and OK returns the selection with the starting time and index.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import app.backup.DateTimeUtils;
import app.backup.ThemeUtils;

public class TimePickerDlgAct extends Activity {

	Activity activity = this;

	/**
	 * The starting time is kept apart from the selection so the OK result can return both, as fh
	 * and fm next to h and m.
	 */
	private int initialHour = -1;
	private int initialMinute = -1;
	
	/**
	 * -1 means no value was supplied; unless hour, minute and index are all set in onCreate, the
	 * OK button gets no listener.
	 */
	private int selectedHour = -1;
	private int selectedMinute = -1;

	private int selectedIndex = -1;
	
	/**
	 * Spacing between minute rows: with the default range 0 to 59 and a step of 5, the column
	 * lists 0, 5, ..., 55, which is twelve rows.
	 */
	private int minuteStep = 5;
	
	private int minHour = 0;
	private int maxHour = 23;

	private int minMinute = 0;
	private int maxMinute = 59;
	
	/**
	 * Clears and refills both columns on each call, so running it again does not duplicate rows.
	 * Each column's real rows are framed by an empty padding row with value -1 at the top and one
	 * with value 61 at the bottom; neither value falls in 0–59.
	 */
	private void buildPickerColumns(String day, String from_to_text) {
		
		// add rows
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = lp.bottomMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		lp.leftMargin = lp.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

		((LinearLayout)activity.findViewById(R.id.hr_ll)).removeAllViews();
		
		// empty padding row at the top
		TimeSlotButton headerRow = new TimeSlotButton(activity, -1);
		ThemeUtils.setTextViewStyle(activity, headerRow, R.style.dataForm_labelStyle);
		headerRow.setSingleLine();
		headerRow.setText("");
		headerRow.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		headerRow.setEms(6);
		((LinearLayout)activity.findViewById(R.id.hr_ll)).addView(headerRow, lp);
		
		TimeSlotButton tsb;
		for(int i=minHour; i<=maxHour; i++) {
			tsb = new TimeSlotButton(activity, i);
			ThemeUtils.setTextViewStyle(activity, tsb, R.style.dataForm_labelStyle);
			tsb.setSingleLine();
			tsb.setTextColor(offTextColor);
			tsb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
			tsb.setEms(6);
			// In 12-hour mode, 0 to 11 are labelled am and 12 to 23 pm, with 12 kept as is: 0
			// gives "0  am", 12 gives "12  pm" and 13 gives "1  pm". 24-hour mode shows the bare
			// number.
			tsb.setText(""+(DateTimeUtils.is24HourFormat(activity) ? ""+i : (i>11 ? (i==12 ? i : i-12)+"  pm" : i+"  am")));
			tsb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resets every TimeSlotButton in the hour column, padding rows included, to
					// the off look before marking the clicked one, so at most one row looks
					// selected.
					for(int i=0; i<(((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildCount()); i++) {
						if(((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt(i) instanceof TimeSlotButton) {
							TimeSlotButton tsb = (TimeSlotButton)((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt(i);
							tsb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
							tsb.setTypeface(null, Typeface.NORMAL);
							tsb.setTextColor(offTextColor);
						}
					}
					TimeSlotButton tsb = (TimeSlotButton)v;
					tsb.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.timepickerItemOnBackground));
					tsb.setTypeface(null, Typeface.NORMAL); 
					tsb.setTextColor(onTextColor);
					// Stores the hour and refreshes the header, then scrolls so the row sits one
					// and a half row heights below the top edge: a row at top 400 with height 40
					// scrolls to 340.
					updateSelectedTime(tsb.getValue(), 0);
					((ScrollView)activity.findViewById(R.id.hr_sv)).scrollTo(0, tsb.getTop() - (int)(tsb.getHeight()*1.5f));
				}
			});
			((LinearLayout)activity.findViewById(R.id.hr_ll)).addView(tsb, lp);
		}
		// empty padding row at the bottom
		tsb = new TimeSlotButton(activity, 61);
		ThemeUtils.setTextViewStyle(activity, tsb, R.style.dataForm_labelStyle);
		tsb.setSingleLine();
		tsb.setText("");
		tsb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		tsb.setEms(6);
		((LinearLayout)activity.findViewById(R.id.hr_ll)).addView(tsb, lp);
		
		
		
		// minutes column
		((LinearLayout)activity.findViewById(R.id.mins_ll)).removeAllViews();
		
		headerRow = new TimeSlotButton(activity, -1);
		ThemeUtils.setTextViewStyle(activity, headerRow, R.style.dataForm_labelStyle);
		headerRow.setSingleLine();
		headerRow.setText("");
		headerRow.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		headerRow.setEms(6);
		((LinearLayout)activity.findViewById(R.id.mins_ll)).addView(headerRow, lp);
		
		// Rows step by minuteStep while the value is at most maxMinute, so maxMinute itself
		// appears only when it lies on the step grid: 0 to 59 by 5 ends at 55.
		for(int i=minMinute; i<=maxMinute; i+=minuteStep) {
			tsb = new TimeSlotButton(activity, i);
			ThemeUtils.setTextViewStyle(activity, tsb, R.style.dataForm_labelStyle);
			tsb.setSingleLine();
			tsb.setTextColor(offTextColor);
			tsb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
			tsb.setEms(6);
			tsb.setText(""+i);
			tsb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					for(int i=0; i<(((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildCount()); i++) {
						if(((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt(i) instanceof TimeSlotButton) {
							TimeSlotButton tsb = (TimeSlotButton)((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt(i);
							tsb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
							tsb.setTypeface(null, Typeface.NORMAL);
							tsb.setTextColor(offTextColor);
						}
					}
					TimeSlotButton tsb = (TimeSlotButton)v;
					tsb.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.timepickerItemOnBackground));
					tsb.setTypeface(null, Typeface.NORMAL); 
					tsb.setTextColor(onTextColor);
					updateSelectedTime(tsb.getValue(), 1);
					((ScrollView)activity.findViewById(R.id.mins_sv)).scrollTo(0, tsb.getTop() - (int)(tsb.getHeight()*1.5f));
				}
			});
			((LinearLayout)activity.findViewById(R.id.mins_ll)).addView(tsb, lp);
		}
		tsb = new TimeSlotButton(activity, 61);
		ThemeUtils.setTextViewStyle(activity, tsb, R.style.dataForm_labelStyle);
		tsb.setSingleLine();
		tsb.setText("");
		tsb.setBackgroundResource(R.drawable.timepicker_item_off_selector);
		tsb.setEms(6);
		((LinearLayout)activity.findViewById(R.id.mins_ll)).addView(tsb, lp);
		
	}

	/**
	 * A Button that remembers the hour or minute it stands for; the click handlers and onResume
	 * read it through getValue to match rows against the selection.
	 */
	class TimeSlotButton extends Button {
		private int value;
		private int state;
		
		public TimeSlotButton(Context context, int value) {
			super(context);
			this.value = value;
			this.state = -1;
		}
		
		public int getValue() {
			return value;
		}

	}

	/**
	 * In 12-hour mode, the clock text is patched by turning formatClock's trailing "  " (AM) or
	 * " p" (PM) into " AM" or " PM".
	 */
	public static String formatTime(Context context, Calendar time)
    {
        boolean is24 = DateTimeUtils.is24HourFormat(context);

        // The branch follows Calendar's AM_PM field, which is derived from HOUR_OF_DAY (9 gives
        // AM, 14 gives PM). The same 24-hour values go to formatClock in every branch.
        if (is24)
            return DateTimeUtils.formatClock(context, 
            		time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        else if (time.get(Calendar.AM_PM)==Calendar.AM)
            return DateTimeUtils.formatClock(context, 
            		time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)).trim() + " AM";
        else
            return DateTimeUtils.formatClock(context, 
            		time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)).replace(" p", " PM");
    }

	/**
	 * directive chooses which part to store; any other value stores nothing but still refreshes
	 * the header. The time is rebuilt on today's date from both stored parts, so the header shows
	 * the latest hour and minute together.
	 */
	private void updateSelectedTime(int value, int directive) {
		// directive 0 = hour, 1 = minute
		if(directive == 0) {
			selectedHour = value;
		} else if(directive == 1) {
			selectedMinute = value;
		}
		Calendar time = Calendar.getInstance();
		time.set(Calendar.SECOND, 0);
		// Calendar is lenient by default, so a part still at -1 rolls into the unit above: hour 9
		// with minute -1 becomes 8:59.
		time.set(Calendar.HOUR_OF_DAY, selectedHour);
		time.set(Calendar.MINUTE, selectedMinute);
		((TextView)activity.findViewById(R.id.hdr_time_tv)).setText(formatTime(activity, time));
	}
	
	/**
	 * Static, so all instances share them; onCreate sets them from the current theme before
	 * onStart builds the rows that use them.
	 */
	private static int offTextColor;
	private static int onTextColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before the colors are read from its attributes and before
		// setContentView, so both the colors and the inflated layout follow it.
		ThemeUtils.applyDialogTheme(activity);
		offTextColor = ThemeUtils.getThemeAttrColor(activity, R.attr.timepickerItemOffTextColor);
		onTextColor = ThemeUtils.getThemeAttrColor(activity, R.attr.timepickerItemOnTextColor);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_picker_dlg);
		
		// Each extra is read only when present, so absent keys keep the defaults: hours 0–23,
		// minutes 0–59, step 5, and -1 for time and index.
		if(getIntent().hasExtra("h")) {
			initialHour = getIntent().getIntExtra("h", -1);
			selectedHour = initialHour;
		}
		if(getIntent().hasExtra("m")) {
			initialMinute = getIntent().getIntExtra("m", -1);
			selectedMinute = initialMinute;
		}
		if(getIntent().hasExtra("mg")) {
			minuteStep = getIntent().getIntExtra("mg", 5);
		}
		if(getIntent().hasExtra("dh")) {
			minHour = getIntent().getIntExtra("dh", 0);
		}
		if(getIntent().hasExtra("uh")) {
			maxHour = getIntent().getIntExtra("uh", 23);
		}
		if(getIntent().hasExtra("dm")) {
			minMinute = getIntent().getIntExtra("dm", 0);
		}
		if(getIntent().hasExtra("um")) {
			maxMinute = getIntent().getIntExtra("um", 59);
		}
		if(getIntent().hasExtra("svi")) {
			selectedIndex = getIntent().getIntExtra("svi", -1);
		}
		if(selectedHour != -1 && selectedMinute != -1 
				&& selectedIndex != -1) {
			// create title
			if(getIntent().hasExtra("tt")) {
				((TextView) activity.findViewById(R.id.hdr_text_tv)).setText(getIntent().getStringExtra("tt"));
			} else {
				((TextView) activity.findViewById(R.id.hdr_text_tv)).setText("");
			}
			// set click listener for button
			final ImageButton dlg_ok_btn = this.findViewById(R.id.dlg_ok_btn);
			dlg_ok_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns the chosen h and m, the starting time as fh and fm, and the index as
					// svi with RESULT_OK, then closes the dialog.
					Intent resultIntent = new Intent();
					resultIntent.putExtra("svi", selectedIndex);
					resultIntent.putExtra("h", selectedHour);
					resultIntent.putExtra("m", selectedMinute);
					resultIntent.putExtra("fh", initialHour);
					resultIntent.putExtra("fm", initialMinute);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			});
		}
		
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so coming back to the dialog rebuilds the rows in their unselected
		// look, and onResume highlights them again.
		updateSelectedTime(selectedHour, 0);
		// build dialog
		buildPickerColumns("Sat", "from_to_text");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// set scrolls
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((LinearLayout)activity.findViewById(R.id.hr_ll)).invalidate();
				// where stays -1 when no row holds the selected hour, for example hour 23 with
				// maxHour 20, and then no scroll happens.
				int where = -1;
				for(int i=0; i<(((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildCount()); i++) {
					if(((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt(i) instanceof TimeSlotButton) {
						TimeSlotButton tsb = (TimeSlotButton)((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt(i);
						if(tsb.getValue() == selectedHour) {
							where = tsb.getTop() - (int)(tsb.getHeight()*1.5f);
							tsb.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.timepickerItemOnBackground));
							tsb.setTypeface(null, Typeface.NORMAL); 
							tsb.setTextColor(onTextColor);
							tsb.setPressed(false);
							break;
						}
					}
				}
				if(where != -1) {
					((ScrollView)activity.findViewById(R.id.hr_sv)).smoothScrollTo(0, where);
				}
			}
		}, 300);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((LinearLayout)activity.findViewById(R.id.hr_ll)).invalidate();
				int where = -1;
				for(int i=0; i<(((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildCount()); i++) {
					if(((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt(i) instanceof TimeSlotButton) {
						TimeSlotButton tsb = (TimeSlotButton)((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt(i);
						// Matched against the stored minute, so a minute off the step grid, such
						// as 7 with step 5, finds no row and leaves the column unscrolled.
						if(tsb.getValue() == selectedMinute) {
							where = tsb.getTop() - (int)(tsb.getHeight()*1.5f);
							tsb.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.timepickerItemOnBackground));
							tsb.setTypeface(null, Typeface.NORMAL); 
							tsb.setTextColor(onTextColor);
							break;
						}
					}
				}
				if(where != -1) {
					((ScrollView)activity.findViewById(R.id.mins_sv)).smoothScrollTo(0, where);
				}
			}
		}, 300);
	}
	
}
