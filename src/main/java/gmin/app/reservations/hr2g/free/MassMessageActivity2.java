/*
 * Composes one SMS text and sends it to recipients chosen through checkbox rows, in one of three
 * modes picked from the mode button's item list. The first mode builds rows from the ServantIds
 * list and matches the checked ids against each contact's group id. The second uses the same rows
 * but matches them against appointment group ids within a date range, and the third lists
 * individual appointments in that range. Each load method rebuilds two parallel columns
 * (checkboxes in cb_rows_ll, labels in text_rows_ll) through posted runnables, and every checkbox
 * change recomputes selectedIds and the recipient counter. The shared checkListenerEnabled flag
 * mutes the checkbox listeners while code changes boxes itself. Sending joins the selected
 * contacts' numbers into one comma-separated string, and a broadcast receiver records the result
 * of the sent action for sendSmsAndWait.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.AppConfig;
import app.backup.PhoneCapabilities;
import app.backup.ItemListDialog;
import app.backup.ServantIds;
import app.backup.ThemeUtils;

public class MassMessageActivity2 extends Activity {
	/**
	 * Keeps a reference to the activity for the anonymous listeners and runnables below, which use
	 * it for view lookups and strings.
	 */
	final Activity ctx = this;
	/**
	 * Theme colours are read in onCreate and stored in static fields, so every instance shares the
	 * values set by the most recent onCreate.
	 */
	static int textOrange, textLightPurple, textWhite, textOrangeSecondary,
			rowTextColor1, rowTextColor2, rowTextColor3, rowTextColor4,
			rowTextColor5, rowTextColor6, trdTextColor;
	AppConfig appConfig = null;
	DatabaseHelper myDB = null;
	ContentValues cfgVals = null;
	Handler mHandler = null;
	/**
	 * Contact ids that will get the message; cleared and refilled by every recount, and read by
	 * sendBulkSms and by the send button's empty check.
	 */
	ArrayList<Long> selectedIds = new ArrayList<Long>();
	/**
	 * Bounds of the date range in epoch milliseconds; -1 until onCreate loads the stored values,
	 * then replaced whenever a date is picked.
	 */
	long fromMillis = -1, toMillis = -1;
	/**
	 * Id of the date button last clicked, so onActivityResult knows which bound the picked date
	 * sets.
	 */
	int buttonId = -1;

	final int modeCuGroup = 1;
	final int modeRsvGroup = 2;
	/**
	 * modeRsvDate (3) is a selectionMode value like the two above; smsSendKind and replyKind are
	 * sendMode values, and only smsSendKind is tested in this class.
	 */
	final int smsSendKind = 1, replyKind = 2, modeRsvDate = 3;
	/**
	 * selectionMode stays -1 only until the first load in onCreate sets it.
	 */
	int sendMode = smsSendKind, selectionMode = -1;

	/*
	 * Sending Msg.
	 */
	final String sentActionName = "SMS_SENT";
	/**
	 * Sets sentResult when a broadcast with sentActionName arrives; registered in onCreate and
	 * unregistered in onDestroy.
	 */
	BroadcastReceiver smsSentReceiver;
	/**
	 * Null while a send is pending; 0 after a RESULT_OK broadcast, 1 after any other result.
	 */
	Integer sentResult = null;

	private LinearLayout.LayoutParams viewParamsWrap = null;
	private LinearLayout.LayoutParams labelParams = null;
	private android.widget.LinearLayout.LayoutParams rowButtonParams = null,
			rowParams = null;
	private android.widget.LinearLayout.LayoutParams boxParams = null,
			colorBoxParams = null;
	private android.widget.LinearLayout.LayoutParams checkParams;
	/**
	 * False while code changes checkboxes itself, so their listeners return at once instead of
	 * recounting on every change.
	 */
	boolean checkListenerEnabled = true;

	/**
	 * Receives the item picked in the mode list from ItemListDialog, with the item's view id in
	 * msg.arg1, and switches the screen to that mode. Ids that match no case leave the screen as
	 * it is; the message counts as handled either way.
	 */
	Handler.Callback menuCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.arg1) {
			case R.id.btn_grpmsg_mode_cugrp:
				selectionMode = modeCuGroup;
				loadCuGroups();
				return true;
			case R.id.btn_grpmsg_mode_rsvdate:
				selectionMode = modeRsvDate;
				loadRsvDates();
				return true;
			case R.id.btn_grpmsg_mode_rsvgrp:
				selectionMode = modeRsvGroup;
				loadRsvGroups();
				return true;

			}
			return true;
		}
	};


	/**
	 * Rebuilds the list with one checkbox row per available entry from ServantIds.getServantList,
	 * hides the date range and resets the count. Each checkbox carries the entry id, which
	 * selectCuGroupRecipients compares with each contact's group id.
	 */
	private void loadCuGroups( ) {
		selectionMode = modeCuGroup;
		updateModeButton();

		((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();
		((LinearLayout) findViewById(R.id.set_dates_ll)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.msgsnum_tv)).setText("0");

		// A null list leaves the cleared, empty screen, with the all-checkbox row still hidden.
		ArrayList<ContactEntry> caLst = ServantIds.getServantList(this, myDB);
		if (caLst == null) // nothing to be done
			return;

		String personName;
		// Theme drawable for the row checkboxes, looked up once per load.
		int svi_btn_cb = ThemeUtils.getThemeAttrResourceId(this, R.attr.cb_custom);

		for (final ContactEntry ce : caLst) {

			// Entries whose availability value is 0 get no row.
			if (ce.getValues().getAsInteger(getString(R.string.tc_servant_available)) == 0)
				continue;
			final int servantId = ce.getValues().getAsInteger(
					getString(R.string.tc_servant_const_id));
			// Surname and name are joined with no separator between them.
			personName = ce.getValues().getAsString(
					getString(R.string.tc_servant_surname));
			personName += ce.getValues().getAsString(
					getString(R.string.tc_servant_name));


			TextView av = new TextView(ctx);
			ThemeUtils.setTextViewStyle(ctx, av, R.style.dataForm_labelStyle);
			av.setTextColor(Color.WHITE);
			av.setText(personName);
			av.setMaxLines(1);
			av.setEllipsize(TruncateAt.END);
			av.setGravity(Gravity.CENTER);
			av.setBackgroundResource(ServantIds.getServantIcon(ctx, servantId));

			av.setPadding(getResources().getDimensionPixelSize(
					R.dimen.dialog_btn_paddingLeftRight),
					getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_margin),
					getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_paddingLeftRight),
					getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_margin));
			

			// Holds the entry id so the scans over cb_rows_ll can read it back with getItemId.
			final AppointmentCheckBox cb = new AppointmentCheckBox(ctx,
					ce.getId());
			cb.setButtonDrawable(svi_btn_cb);
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (!checkListenerEnabled)
						return;

					selectCuGroupRecipients();

					// Any change recounts from all checked boxes; unchecking one also clears the
					// all-checkbox, with the flag lowered so that change does not run its listener
					// and reset every row.
					if (!isChecked) {
						checkListenerEnabled = false;
						((CheckBox) ctx.findViewById(R.id.all_cb))
								.setChecked(false);
						checkListenerEnabled = true;
					}

				}
			});
			// A 1-pixel-wide checkbox with the same drawable starts the label row; the scans
			// collect ids only from cb_rows_ll, so it never affects the selection.
			CheckBox cb1 = new CheckBox(ctx);
			cb1.setButtonDrawable(svi_btn_cb);
			cb1.setWidth(1);
			cb1.setBackgroundColor(0x112233);

			final LinearLayout buttonsRow = new LinearLayout(ctx);
			buttonsRow.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonsRow.setPadding(getResources().getDimensionPixelSize(
					R.dimen.dialog_layout_margin), 0, getResources()
					.getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);

			buttonsRow.addView(cb, checkParams);

			// Rows are added through the handler, so they appear only after this method returns to
			// the message loop; the checkbox row and the label row are posted in the same order,
			// keeping both columns aligned by index.
			mHandler.post(new Runnable() {
				public void run() {
					((LinearLayout) ctx.findViewById(R.id.cb_rows_ll))
							.addView(buttonsRow, rowButtonParams);
				}
			});

			final LinearLayout textsRow = new LinearLayout(ctx);
			textsRow.setOrientation(LinearLayout.HORIZONTAL);

			textsRow.addView(cb1, boxParams);

			textsRow.addView(av, labelParams);

			textsRow.setPadding(0, 0, 0, 0);

			mHandler.post(new Runnable() {
				public void run() {
					((LinearLayout) ctx.findViewById(R.id.text_rows_ll))
							.addView(textsRow, rowParams);
				}
			});

		}

		// Shown when the fetched list has entries; the test uses the list size, not the number of
		// rows built.
		if (caLst.size() > 0)
			mHandler.post(new Runnable() {
				public void run() {
					((RelativeLayout) ctx.findViewById(R.id.allCboxRow_ll))
							.setVisibility(View.VISIBLE);
				}
			});

		// Resets the all-checkbox without running its listener.
		checkListenerEnabled = false;
		((CheckBox) ctx.findViewById(R.id.all_cb)).setChecked(false);
		checkListenerEnabled = true;
	}


	/**
	 * Same rebuild over the ServantIds list as loadCuGroups, but it shows the date range. It
	 * recounts with selectRsvDateRecipients, which matches the checked entry ids against
	 * appointment group ids inside fromMillis to toMillis.
	 */
	private void loadRsvGroups( ) {
		selectionMode = modeRsvGroup;
		updateModeButton();

		((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();
		((LinearLayout) findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.msgsnum_tv)).setText("0");

		ArrayList<ContactEntry> caLst = ServantIds.getServantList(this, myDB);
		if (caLst == null) // nothing to be done
			return;

		String personName;

		int svi_btn_cb = ThemeUtils.getThemeAttrResourceId(this, R.attr.cb_custom);

		for (final ContactEntry ce : caLst) {

			if (ce.getValues().getAsInteger(getString(R.string.tc_servant_available)) == 0)
				continue;
			final int servantId = ce.getValues().getAsInteger(
					getString(R.string.tc_servant_const_id));
			personName = ce.getValues().getAsString(
					getString(R.string.tc_servant_surname));
			personName += ce.getValues().getAsString(
					getString(R.string.tc_servant_name));


			TextView av = new TextView(ctx);
			ThemeUtils.setTextViewStyle(ctx, av, R.style.dataForm_labelStyle);
			av.setTextColor(Color.WHITE);
			av.setText(personName);
			av.setMaxLines(1);
			av.setEllipsize(TruncateAt.END);
			av.setGravity(Gravity.CENTER);
			av.setBackgroundResource(ServantIds.getServantIcon(ctx, servantId));

			av.setPadding(getResources().getDimensionPixelSize(
					R.dimen.dialog_btn_paddingLeftRight),
					getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_margin),
					getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_paddingLeftRight),
					getResources().getDimensionPixelSize(
							R.dimen.dialog_btn_margin));
			

			final AppointmentCheckBox cb = new AppointmentCheckBox(ctx,
					ce.getId());
			cb.setButtonDrawable(svi_btn_cb);
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (!checkListenerEnabled)
						return;

					// The recount uses the appointments whose group id is checked and whose time
					// falls in the date range.
					selectRsvDateRecipients();

					if (!isChecked) {
						checkListenerEnabled = false;
						((CheckBox) ctx.findViewById(R.id.all_cb))
								.setChecked(false);
						checkListenerEnabled = true;
					}

				}
			});
			CheckBox cb1 = new CheckBox(ctx);
			cb1.setButtonDrawable(svi_btn_cb);
			cb1.setWidth(1);
			cb1.setBackgroundColor(0x112233);

			final LinearLayout buttonsRow = new LinearLayout(ctx);
			buttonsRow.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonsRow.setPadding(getResources().getDimensionPixelSize(
					R.dimen.dialog_layout_margin), 0, getResources()
					.getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);

			buttonsRow.addView(cb, checkParams);
			mHandler.post(new Runnable() {
				public void run() {
					((LinearLayout) ctx.findViewById(R.id.cb_rows_ll))
							.addView(buttonsRow, rowButtonParams);
				}
			});

			final LinearLayout textsRow = new LinearLayout(ctx);
			textsRow.setOrientation(LinearLayout.HORIZONTAL);

			textsRow.addView(cb1, boxParams);

			textsRow.addView(av, labelParams);

			textsRow.setPadding(0, 0, 0, 0);

			mHandler.post(new Runnable() {
				public void run() {
					((LinearLayout) ctx.findViewById(R.id.text_rows_ll)).addView(
							textsRow, rowParams);
				}
			});

		}

		if (caLst.size() > 0)
			mHandler.post(new Runnable() {
				public void run() {
					((RelativeLayout) ctx.findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
				}
			});

		checkListenerEnabled = false;
		((CheckBox) ctx.findViewById(R.id.all_cb)).setChecked(false);
		checkListenerEnabled = true;
	}


	/**
	 * Lists each appointment in the date range whose state equals APPOINTMENT_STATE_OK, one row
	 * per appointment with group colour, date and start time, duration, person names and note. Its
	 * checkboxes carry appointment ids, and their listener recounts by collecting every person of
	 * every checked appointment.
	 */
	private void loadRsvDates( ) {
		selectionMode = modeRsvDate;
		updateModeButton();

		((RelativeLayout) findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();
		((LinearLayout) findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.msgsnum_tv)).setText("0");

		// The query gets the raw bounds; the loop below filters again against whole-day bounds.
		ArrayList<ContactEntry> caLst = AppointmentDb.getAppointmentsInRange(
				ctx, myDB, fromMillis, toMillis);

		if (caLst == null) // nothing to be done
			return;

		String personName, time;

		Calendar cal = Calendar.getInstance(), 
				filterFrom = Calendar.getInstance(), 
				filterTill = Calendar.getInstance();

		// Widens the range to whole days: the start becomes 00:00:01 on the from day and the end
		// 23:58:01 on the to day.
		filterFrom.setTimeInMillis(fromMillis);
		filterFrom.set(Calendar.HOUR_OF_DAY, 0);
		filterFrom.set(Calendar.MINUTE, 0);
		filterFrom.set(Calendar.SECOND, 1);
		long filterFromMillis = filterFrom.getTimeInMillis();

		filterTill.setTimeInMillis(toMillis);
		filterTill.set(Calendar.HOUR_OF_DAY, 23);
		filterTill.set(Calendar.MINUTE, 58);
		filterTill.set(Calendar.SECOND, 1);
		long filterTillMillis = filterTill.getTimeInMillis();
		

		int svi_btn_cb = ThemeUtils.getThemeAttrResourceId(this, R.attr.cb_custom);


		HashMap<Long, Integer> servantIconMap = ServantIds.getServantIconMap(
				ctx, myDB);
		for (final ContactEntry ce : caLst) {

			// skip appointments whose state is not OK
			if (ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_state)) 
						!= getResources().getInteger(R.integer.APPOINTMENT_STATE_OK))
				continue;

			// Only day and time-of-day fields are set, so apTimeStart is 00:00:01 on the
			// appointment's day.
			cal.set(Calendar.YEAR, ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_year)));
			cal.set(Calendar.MONTH, ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_month)));
			cal.set(Calendar.DAY_OF_MONTH, ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_day)));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 1);
			long apTimeStart = cal.getTimeInMillis();

			// The compared end is that day's 00:00:01 plus the duration: an appointment from 10:00
			// to 11:30 lasts 90 minutes, so its end value is 01:30:01 on its day.
			cal.add(Calendar.MINUTE, DateTimeUtils.minutesBetween(
					ce.getValues().getAsInteger(ctx.getString(R.string.tc_rsv_hour)), 
					ce.getValues().getAsInteger(ctx.getString(R.string.tc_rsv_minute)), 
					ce.getValues().getAsInteger(ctx.getString(R.string.tc_rsv_end_hour)), 
					ce.getValues().getAsInteger(ctx.getString(R.string.tc_rsv_end_minute))));

			// An appointment stays when its end value is not before the range start and its day
			// start is not after the range end, so any overlapping day counts.
			if ((cal.getTimeInMillis() < filterFromMillis)
					|| (apTimeStart > filterTillMillis))
				continue;

			final long appointmentId = ce.getId();

			int year = ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_year));
			int month = ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_month));
			int day = ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_day));
			int hour = ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_hour));
			int minute = ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_minute));
			// The group id is read as an Integer and widened to long to match the keys of
			// servantIconMap.
			long groupId = ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_grp_id));
			String personsList = ce.getValues().getAsString(ctx.getString(R.string.tc_rsv_persons_list));

			// Resets the date fields for the label; the format gives day of month, abbreviated
			// month name and year in the default locale.
			cal.set(year, month, day);
			String dateString = String.format(Locale.getDefault(), "%te %tb %tY", cal,
					cal, cal);

			time = DateTimeUtils.formatClock(getApplicationContext(), hour, minute);

			TextView dateLabel = new TextView(getApplicationContext());
			dateLabel.setPadding(getResources().getDimensionPixelSize(
					R.dimen.formTextInput_paddingH), 
					getResources().getDimensionPixelSize(
					R.dimen.formInputLabel_paddingV), 0, getResources()
					.getDimensionPixelSize(R.dimen.formInputLabel_paddingV));
			ThemeUtils.setTextViewStyle(ctx, dateLabel, R.style.dataForm_labelStyle);
			dateLabel.setText(dateString + "  " + time);
			dateLabel.setTextColor(rowTextColor2);
			dateLabel.setSingleLine(true);
			dateLabel.setEllipsize(TruncateAt.END);
			dateLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			
			int durationInMinutes = DateTimeUtils
					.minutesBetween(ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_hour)), ce.getValues()
					.getAsInteger(ctx.getString(R.string.tc_rsv_minute)), ce
					.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_end_hour)), ce.getValues()
					.getAsInteger(ctx.getString(R.string.tc_rsv_end_minute)));

			// Splits the duration: 90 minutes gives hrs 1 and mins 30, each left-aligned in a
			// two-wide field with its unit padded to three. A zero part is left out, so a
			// 30-minute appointment's text begins with a space.
			int hrs = durationInMinutes / 60;
			String hrsMsgPart = "";
			if (hrs > 0)
				hrsMsgPart = String.format("%-2s %-3s", hrs,
						ctx.getString(R.string.text_unit_hours));

			int mins = durationInMinutes % 60;
			if (mins > 0)
				hrsMsgPart += " " + String.format("%-2s %-3s", mins,
						ctx.getString(R.string.text_unit_minutes));

			TextView durationLabel = new TextView(getApplicationContext());
			durationLabel.setPadding(getResources().getDimensionPixelSize(
					R.dimen.formTextInput_paddingH), 0, 0, 0);
			ThemeUtils.setTextViewStyle(ctx, durationLabel, R.style.dataForm_labelStyle);
			durationLabel.setText(hrsMsgPart);
			durationLabel.setTextColor(rowTextColor3);
			durationLabel.setSingleLine(true);
			durationLabel.setEllipsize(TruncateAt.END);
			durationLabel.setGravity(Gravity.CENTER_VERTICAL);

			View colorBox = new View(ctx);
			colorBox.setClickable(false);
			// servantIconMap.get supplies the background drawable for the appointment's group id.
			colorBox.setBackgroundResource(servantIconMap.get(groupId));

			String nameList = "";
			// Builds a list of the form "( first, second )" from the appointment's person ids;
			// contacts that fail to load are skipped, and each name is the surname, a space if the
			// surname is not empty, then the name.
			if (personsList != null && !personsList.isEmpty()) {

				for (Long idL : AppointmentDb.parsePersonIds(personsList)) {
					ContentValues cv = ContactHelper.loadValues(idL, ctx, myDB);
					if (cv == null)
						continue;
					personName = cv.getAsString(ctx
							.getString(R.string.tc_user_surname));
					if (!personName.isEmpty())
						personName += " ";
					personName += cv.getAsString(ctx
							.getString(R.string.tc_user_name));

					if (!nameList.isEmpty())
						nameList += ", ";
					else
						nameList += "( ";

					nameList += personName;
					// Once the text passes 100 characters it is cut to 100 plus "...", no further
					// names are added, and the closing " )" is still appended.
					if (nameList.length() > 100) {
						nameList = nameList.substring(0, 100) + "...";
						break;
					}

				}

				if (!nameList.isEmpty())
					nameList += " )";

			}

			TextView namesLabel = new TextView(ctx.getApplicationContext());
			// With no names, the label is left unstyled and is not added to the row.
			if (!nameList.isEmpty()) {
				namesLabel.setPadding(getResources().getDimensionPixelSize(
						R.dimen.formTextInput_paddingH), 0,
						getResources().getDimensionPixelSize(
								R.dimen.formTextInput_paddingH), 0);
				namesLabel.setGravity(Gravity.CENTER_VERTICAL);
				ThemeUtils.setTextViewStyle(ctx, namesLabel,
						R.style.dataForm_labelStyle);
				namesLabel.setText(nameList);
				namesLabel.setTextColor(rowTextColor6);
				namesLabel.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				namesLabel.setSingleLine(true);
				namesLabel.setEllipsize(TruncateAt.END);
			}

			// Newlines become spaces so the note fits one line; notes over 100 characters are cut
			// to 100 plus "...".
			String note = ce.getValues()
					.getAsString(ctx.getString(R.string.tc_rsv_note))
					.replace("\n", " ");
			if (note.length() > 100)
				note = note.substring(0, 100) + "...";

			TextView noteLabel = new TextView(ctx.getApplicationContext());

			noteLabel.setPadding(getResources().getDimensionPixelSize(
					R.dimen.formTextInput_paddingH), 0,
					getResources().getDimensionPixelSize(
							R.dimen.formTextInput_paddingH), 0);
			noteLabel.setGravity(Gravity.CENTER_VERTICAL);
			ThemeUtils.setTextViewStyle(ctx, noteLabel, R.style.dataForm_labelStyle);
			noteLabel.setText(note);
			noteLabel.setTextColor(trdTextColor);
			noteLabel.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			noteLabel.setSingleLine(true);
			noteLabel.setEllipsize(TruncateAt.END);

			final AppointmentCheckBox cb = new AppointmentCheckBox(ctx,
					appointmentId);
			cb.setButtonDrawable(svi_btn_cb);
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Recounts from scratch. For each checked appointment in cb_rows_ll it reloads
					// the appointment and parses its person ids. Each person whose phone number
					// has at least 4 characters after trimming and who is not already in
					// selectedIds is added. Two appointments with persons {1,2} and {2,3} give a
					// total of 3.
					if (!checkListenerEnabled)
						return;
					selectedIds.clear();
					long itemVal;
					int total = 0;
					ContentValues appCvals;

					for (int i = 0; i < ((LinearLayout) ctx.findViewById(R.id.cb_rows_ll))
							.getChildCount(); i++) {
						LinearLayout itemLayout = (LinearLayout) ((LinearLayout) ctx
								.findViewById(R.id.cb_rows_ll)).getChildAt(i);
						for (int j = 0; j < itemLayout
								.getChildCount(); j++) {
							if ((itemLayout.getChildAt(j) instanceof AppointmentCheckBox)
									&& ((AppointmentCheckBox) itemLayout
											.getChildAt(j)).isChecked()) {
								itemVal = ((AppointmentCheckBox) itemLayout
										.getChildAt(j)).getItemId();

								appCvals = AppointmentDb.getAppointment(
										itemVal, ctx, myDB);
								// Appointments that no longer load are skipped.
								if (appCvals == null)
									continue;

								for (Long idL : AppointmentDb
										.parsePersonIds(appCvals
												.getAsString(ctx
														.getString(R.string.tc_rsv_persons_list)))) {
									// appCvals is reused for the person's values; the id list was
									// taken from the appointment before the loop began.
									appCvals = ContactHelper.loadValues(idL, ctx,
											myDB);
									if (appCvals == null)
										continue;

									if (appCvals
											.getAsString(
													ctx.getString(R.string.tc_user_tel_no))
											.trim().length() < 4
											|| selectedIds.contains(idL))
										continue;

									selectedIds.add(idL);
									total++;

								}

							}

						}

					}

					TextView tv = ctx.findViewById(R.id.msgsnum_tv);
					tv.setText("" + total);

					if (!isChecked) {
						checkListenerEnabled = false;
						((CheckBox) ctx.findViewById(R.id.all_cb))
								.setChecked(false);
						checkListenerEnabled = true;
					}

				}
			});
			CheckBox cb1 = new CheckBox(ctx);
			cb1.setButtonDrawable(svi_btn_cb);
			cb1.setWidth(1);
			cb1.setBackgroundColor(0x112233);

			final LinearLayout buttonsRow = new LinearLayout(ctx);
			buttonsRow.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
			buttonsRow.setPadding(getResources().getDimensionPixelSize(
					R.dimen.dialog_layout_margin), 0, getResources()
					.getDimensionPixelSize(R.dimen.dialog_layout_margin), 0);

		
				buttonsRow.addView(cb, checkParams);
			mHandler.post(new Runnable() {
				public void run() {
					((LinearLayout) ctx.findViewById(R.id.cb_rows_ll)).addView(
							buttonsRow, rowButtonParams);
				}
			});

			final LinearLayout textsRow = new LinearLayout(ctx);
			textsRow.setOrientation(LinearLayout.HORIZONTAL);

			textsRow.addView(cb1, boxParams);

			// Label rows hold the spacer, colour box, date, duration, names when present, and
			// note, in that order.
			textsRow.addView(colorBox, colorBoxParams);
			textsRow.addView(dateLabel, viewParamsWrap);
			textsRow.addView(durationLabel, viewParamsWrap);
			if (!nameList.isEmpty())
				textsRow.addView(namesLabel, viewParamsWrap);
			textsRow.addView(noteLabel, viewParamsWrap);

			textsRow.setPadding(0, 0, 0, 0);

			mHandler.post(new Runnable() {
				public void run() {
					((LinearLayout) ctx.findViewById(R.id.text_rows_ll)).addView(
							textsRow, rowParams);
				}
			});

		}

		if (caLst.size() > 0)
			mHandler.post(new Runnable() {
				public void run() {
					((RelativeLayout) ctx.findViewById(R.id.allCboxRow_ll))
							.setVisibility(View.VISIBLE);
				}
			});

		checkListenerEnabled = false;
		((CheckBox) ctx.findViewById(R.id.all_cb)).setChecked(false);
		checkListenerEnabled = true;
	}


	/**
	 * Rebuilds selectedIds from the checked entry ids: every contact from
	 * ContactHelper.loadAllSorted whose group id is among them and whose phone number has at least
	 * 4 characters after trimming is added once. With no box checked or no contacts, it returns
	 * after clearing the list, leaving the count at 0.
	 */
	private void selectCuGroupRecipients( ) {
		if (!checkListenerEnabled)
			return;
		selectedIds.clear();
		TextView tv = findViewById(R.id.msgsnum_tv);
		tv.setText(0 + "");

		int total = 0;
		Long groupId;

		// find checked group ids
		ArrayList<Long> checkedGroupIds = new ArrayList<Long>();
		long itemVal;
		// Each checked id is added to checkedGroupIds once, guarded by contains.
		for (int i = 0; i < ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildCount(); i++) {
			LinearLayout itemLayout = (LinearLayout) ((LinearLayout) findViewById(R.id.cb_rows_ll))
					.getChildAt(i);
			for (int j = 0; j < itemLayout.getChildCount(); j++) {
				if ((itemLayout.getChildAt(j) instanceof AppointmentCheckBox)
						&& ((AppointmentCheckBox) itemLayout
								.getChildAt(j)).isChecked()) {
					itemVal = ((AppointmentCheckBox) itemLayout
							.getChildAt(j)).getItemId();

					if (!checkedGroupIds.contains(itemVal))
						checkedGroupIds.add(itemVal);

				}
			}
		}
		if (checkedGroupIds.size() == 0)
			return;

		ArrayList<ContactEntry> customers = ContactHelper.loadAllSorted(
				-9999, ctx, myDB);
		if (customers == null)
			return;

		ContentValues cv;
		for (ContactEntry ce : customers) {
			TableRow row1 = new TableRow(getApplicationContext());
			row1.setPadding(0, 0, 0, 0);
			// getAsLong boxes the group id so contains compares it with the checked Long values.
			groupId = ce.getValues()
					.getAsLong(ctx.getString(R.string.tc_user_group_id));
			if (!checkedGroupIds.contains(groupId))
				continue;
			cv = ce.getValues();
			if (cv.getAsString(ctx.getString(R.string.tc_user_tel_no)).trim()
					.length() < 4)
				continue;
			if (!selectedIds.contains(ce.getId())) {
				selectedIds.add(ce.getId());
				total++;
			}

		}
		tv.setText(total + "");

	}


	/**
	 * Works like selectCuGroupRecipients but walks all appointments. It keeps those whose group id
	 * is checked and whose time lies within fromMillis to toMillis, then adds each of their
	 * persons with a usable phone number once.
	 */
	private void selectRsvDateRecipients( ) {
		if (!checkListenerEnabled)
			return;
		selectedIds.clear();
		TextView tv = findViewById(R.id.msgsnum_tv);
		tv.setText(0 + "");

		int total = 0;
		Long groupId;

		// find checked group ids
		ArrayList<Long> checkedGroupIds = new ArrayList<Long>();
		long itemVal;
		for (int i = 0; i < ((LinearLayout) findViewById(R.id.cb_rows_ll)).getChildCount(); i++) {
			LinearLayout itemLayout = (LinearLayout) ((LinearLayout) findViewById(R.id.cb_rows_ll))
					.getChildAt(i);
			for (int j = 0; j < itemLayout.getChildCount(); j++) {
				if ((itemLayout.getChildAt(j) instanceof AppointmentCheckBox)
						&& ((AppointmentCheckBox) itemLayout
								.getChildAt(j)).isChecked()) {
					itemVal = ((AppointmentCheckBox) itemLayout
							.getChildAt(j)).getItemId();

					if (!checkedGroupIds.contains(itemVal))
						checkedGroupIds.add(itemVal);

				}
			}
		}
		if (checkedGroupIds.size() == 0)
			return;

		// The time window is applied by the loop below, against fromMillis and toMillis.
		ArrayList<ContactEntry> caLst = AppointmentDb.getAppointmentsInRange(ctx, myDB, -1, -1);
		if(caLst == null)
			return;
		Calendar cal = Calendar.getInstance();

		ContentValues cv;
		for (ContactEntry ce : caLst) {
			TableRow row1 = new TableRow(getApplicationContext());
			row1.setPadding(0, 0, 0, 0);
			groupId = ce.getValues().getAsLong(
					ctx.getString(R.string.tc_rsv_grp_id));
			
			if (!checkedGroupIds.contains(groupId))
				continue;
			
			cal.set(Calendar.YEAR, ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_year)));
			cal.set(Calendar.MONTH, ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_month)));
			cal.set(Calendar.DAY_OF_MONTH, ce.getValues().getAsInteger(
					ctx.getString(R.string.tc_rsv_day)));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 1);
			long apTimeStart = cal.getTimeInMillis();

			cal.add(Calendar.MINUTE, DateTimeUtils.minutesBetween(ce.getValues()
					.getAsInteger(ctx.getString(R.string.tc_rsv_hour)), ce
					.getValues().getAsInteger(ctx.getString(R.string.tc_rsv_minute)),
					ce.getValues().getAsInteger(ctx.getString(R.string.tc_rsv_end_hour)),
					ce.getValues().getAsInteger(
							ctx.getString(R.string.tc_rsv_end_minute))));

			// Unlike loadRsvDates, the bounds here are fromMillis and toMillis as stored; when set
			// from the picker they are 00:00 on the from day and 23:56 on the to day, not the
			// widened bounds.
			if ((cal.getTimeInMillis() < fromMillis)
					|| (apTimeStart > toMillis))
				continue;
			
			String personsList = ce.getValues().getAsString(ctx.getString(R.string.tc_rsv_persons_list));
			
			// A contact that fails to load, has fewer than 4 phone characters after trimming, or
			// is already selected is skipped.
			for (Long idL : AppointmentDb.parsePersonIds(personsList)) {
				cv = ContactHelper.loadValues(idL, ctx, myDB);
				if (cv == null)
					continue;
				if(cv
						.getAsString(ctx.getString(R.string.tc_user_tel_no))
						.trim().length() < 4)
					continue;
				if(selectedIds.contains(idL))
					continue;
				
				selectedIds.add(idL);
				total++;

			}


		}
		tv.setText(total + "");

	}

	/**
	 * Sends to one number and waits up to 10000 ms on the calling thread for smsSentReceiver to
	 * set sentResult. It returns 0 when the broadcast reported RESULT_OK, and 1 on any other
	 * result, on timeout, or when sendMode is not smsSendKind. onReceive is delivered on the main
	 * thread, so a result can only be seen when this runs on another thread.
	 */
	private synchronized int sendSmsAndWait(String tel, String msg) {

		long currentTime = System.currentTimeMillis();
		// Cleared first so a result from an earlier send is not taken for this one.
		sentResult = null;
		if (sendMode == smsSendKind) {

			sendSms(tel);

			// wait until result has been updated in broadcast receiver
			while ((System.currentTimeMillis() - currentTime < 10000)
					&& (sentResult == null)) {
			}
		}
		;
		return (sentResult == null) ? 1 : sentResult;
	}


	/**
	 * Returns 1 without sending when the counter shows 0 or the message is blank. Otherwise it
	 * joins the phone numbers of selected contacts that still load, so "1234" and "5678" become
	 * "1234,5678", and sends one message when that string is longer than 5 characters. It returns
	 * 0 whether or not that send happened.
	 */
	private int sendBulkSms( ) {
		TextView tv = ctx.findViewById(R.id.msgsnum_tv);
		// The counter text is only ever set to a decimal count in this class.
		if (Integer.parseInt(tv.getText().toString()) == 0
				|| ((EditText) ctx.findViewById(R.id.msg_text)).getText()
						.toString().trim().length() == 0) {
			return 1;
		}

		// Reset before the loop; the loop stops at the first contact reached while it is false.
		sendAllowed = true;

		// collect the phone numbers as a comma-separated list
		String numbers = "";
		ContentValues cv;
		for (long id : selectedIds) {

			cv = ContactHelper.loadValues(id, ctx, myDB);
			if (cv == null)
				continue;

			if (sendAllowed) {
				if (sendMode == smsSendKind) {
					if (numbers.trim().length() == 0)
						numbers = numbers
								+ ""
								+ cv.getAsString(ctx
										.getString(R.string.tc_user_tel_no));
					else
						numbers = numbers
								+ ","
								+ cv.getAsString(ctx
										.getString(R.string.tc_user_tel_no));
				}

			} else
				break;
		}

		if (numbers.trim().length() > 5)

			sendSms(numbers);

		return 0;
	}

	/**
	 * Checked by sendBulkSms for each contact; false ends the collecting of numbers.
	 */
	boolean sendAllowed = true;


	/**
	 * Sends the trimmed message text to tel, which may hold several numbers joined by commas; an
	 * empty text sends nothing.
	 */
	private void sendSms( String tel ) {

		
		if (((EditText) ctx.findViewById(R.id.msg_text)).getText() == null)
			return;

		if (((EditText) ctx.findViewById(R.id.msg_text)).getText()
				.toString().isEmpty())
			return;

		PhoneCapabilities.sendSms(ctx, tel,
				((EditText) ctx.findViewById(R.id.msg_text)).getText()
						.toString().trim(), false);
	}

	/**
	 * Sets the mode button's label and left icon from selectionMode; for modeCuGroup and
	 * modeRsvDate a UI theme number above 4 picks the alternate icon.
	 */
	private void updateModeButton( ) {
		String text = "";
		int icon = -1;

		switch (selectionMode) {
		case modeCuGroup:
			text = ctx.getString(R.string.text_smsCuGroup);
			icon = ThemeUtils.getUiTheme(this) > 4 ? R.drawable.ic_group_thl3
					: R.drawable.ic_group;
			break;
		case modeRsvGroup:
			text = ctx.getString(R.string.text_smsRsvGroup);
			icon = R.drawable.ic_group2;
			break;
		case modeRsvDate:
			text = ctx.getString(R.string.text_smsRsvDate);
			icon = ThemeUtils.getUiTheme(this) > 4 ? R.drawable.ic_go2cal_thl
					: R.drawable.ic_go2cal;
			break;
		}

		((Button) findViewById(R.id.to_mode_btn)).setText(text);
		((Button) findViewById(R.id.to_mode_btn)).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
	}


	/**
	 * Handles the date picker's reply. A picked date sets the from bound to 00:00 on that day or
	 * the to bound to 23:56, saves it with ReservationViewUtils.saveStoredTime, and relabels the
	 * button. The list is then rebuilt in the two modes that use dates. Replies that are not
	 * RESULT_OK, or that lack any of y, m and d, change nothing.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		if (resultCode != RESULT_OK)
			return;

		if (data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
			Calendar cal = Calendar.getInstance();
			// Seconds are zeroed; milliseconds keep the value from the moment of the call.
			cal.set(Calendar.SECOND, 0);

			// Any button id other than from_btn sets the to bound.
			if (buttonId == R.id.from_btn) {
				cal.set(Calendar.YEAR, data.getExtras().getInt("y"));
				cal.set(Calendar.MONTH, data.getExtras().getInt("m"));
				cal.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);

				this.fromMillis = cal.getTimeInMillis();
				ReservationViewUtils.saveStoredTime(getApplicationContext(), true, fromMillis);
				((Button) findViewById(R.id.from_btn))
						.setText(String.format(Locale.getDefault(), "%te %tb %tY", cal,
								cal, cal));
			} else {

				cal.set(Calendar.YEAR, data.getExtras().getInt("y"));
				cal.set(Calendar.MONTH, data.getExtras().getInt("m"));
				cal.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 56);

				this.toMillis = cal.getTimeInMillis();
				ReservationViewUtils.saveStoredTime(getApplicationContext(),
						false, toMillis);
				((Button) findViewById(R.id.to_btn))
						.setText(String.format(Locale.getDefault(), "%te %tb %tY", cal,
								cal, cal));
			}

			// The first mode does not use the range, so its list is not rebuilt.
			if (selectionMode == modeRsvGroup)
				loadRsvGroups();
			else if (selectionMode == modeRsvDate)
				loadRsvDates();
		}
	}


	/**
	 * Sets up theme, colours, content view, config, database and handler, then fills the message
	 * from the template and restores the date range. It wires every button and the sent-SMS
	 * receiver, builds the shared layout params, and finally loads the first mode, which needs
	 * those params.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the inflated views and the theme attributes read below
		// use the chosen theme.
		ThemeUtils.applyUiTheme(ctx);

		textOrange = ThemeUtils.getThemeAttrColor(ctx, R.attr.textOrangeColor);
		textLightPurple = ThemeUtils.getThemeAttrColor(ctx,
				R.attr.textLightPurpleColor);
		textWhite = ThemeUtils.getThemeAttrColor(ctx, R.attr.textWhiteColor);
		textOrangeSecondary = ThemeUtils.getThemeAttrColor(ctx,
				R.attr.textOrangeColor);


		rowTextColor1 = ThemeUtils.getThemeAttrColor(ctx, R.attr.textColor_r1);
		rowTextColor2 = ThemeUtils.getThemeAttrColor(ctx, R.attr.textColor_r2);
		rowTextColor3 = ThemeUtils.getThemeAttrColor(ctx, R.attr.textColor_r3);
		rowTextColor4 = ThemeUtils.getThemeAttrColor(ctx, R.attr.textColor_r4);
		rowTextColor5 = ThemeUtils.getThemeAttrColor(ctx, R.attr.textColor_r5);
		rowTextColor6 = ThemeUtils.getThemeAttrColor(ctx, R.attr.textColor_r6);
		trdTextColor = ThemeUtils.getThemeAttrColor(ctx, R.attr.textColor_trd);

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.mass_msg_act);


		appConfig = new AppConfig(getApplicationContext());
		cfgVals = AppConfig.readConfig(getApplicationContext());

		myDB = new DatabaseHelper(getApplicationContext());

		mHandler = new Handler();

		cfgVals.getAsString(getResources().getString(
				R.string.app_cfg_param_bcp_path));

		// The signature placeholder gets the configured SMS signature, and both name placeholders
		// become empty, so no part of the text depends on a recipient.
		String msgTemplate = AppConfig.getConfigValue(ctx,
				ctx.getString(R.string.appCfg_msgSimpleTemplate));
		msgTemplate = msgTemplate.replace(
				ctx.getString(R.string.smsPattern_signature),
				AppConfig.getConfigValue(ctx,
						ctx.getString(R.string.app_cfg_param_sms_sign)));
		msgTemplate = msgTemplate.replace(
				ctx.getString(R.string.smsPattern_fname), "");
		msgTemplate = msgTemplate.replace(
				ctx.getString(R.string.smsPattern_name), "");

		((EditText) findViewById(R.id.msg_text)).setText(msgTemplate);

		final Calendar fromCalVal = Calendar.getInstance(), 
				tillCalVal = Calendar.getInstance();
		String dateString;

		// fromMillis and toMillis are restored here, before any list is built, so the load and
		// recount methods use them.
		fromCalVal.setTimeInMillis(fromMillis = ReservationViewUtils
				.loadStoredTime(getApplicationContext(), true));

		dateString = String.format(Locale.getDefault(), "%te %tb %tY",
				fromCalVal, fromCalVal, fromCalVal);

		((Button) findViewById(R.id.from_btn)).setText(dateString);
		((Button) findViewById(R.id.from_btn))
				.setOnClickListener(new OnClickListener() {


					@Override
					public void onClick( View v ) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(fromMillis);

						// Records which bound is being edited, for onActivityResult.
						buttonId = v.getId();

						// DatePickerAct starts on the current bound's day; both date buttons share
						// one request code, and onActivityResult tells them apart by buttonId.
						Intent startActIntent = new Intent(
								getApplicationContext(), DatePickerAct.class);
						startActIntent.putExtra("svi", R.id.from_btn);
						startActIntent.putExtra("y", c.get(Calendar.YEAR));
						startActIntent.putExtra("m", c.get(Calendar.MONTH));
						startActIntent.putExtra("d", c.get(Calendar.DAY_OF_MONTH));
						startActivityForResult(
								startActIntent,
								getApplicationContext().getResources()
										.getInteger(
												R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));

					}

				});

		tillCalVal.setTimeInMillis(toMillis = ReservationViewUtils
				.loadStoredTime(getApplicationContext(), false));

		dateString = String.format(Locale.getDefault(), "%te %tb %tY", tillCalVal, tillCalVal,
				tillCalVal);

		((Button) findViewById(R.id.to_btn)).setText(dateString);
		((Button) findViewById(R.id.to_btn))
				.setOnClickListener(new OnClickListener() {


					@Override
					public void onClick( View v ) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(toMillis);

						buttonId = v.getId();

						Intent startActIntent = new Intent(
								getApplicationContext(), DatePickerAct.class);
						startActIntent.putExtra("svi", R.id.to_btn);
						startActIntent.putExtra("y", c.get(Calendar.YEAR));
						startActIntent.putExtra("m", c.get(Calendar.MONTH));
						startActIntent.putExtra("d", c.get(Calendar.DAY_OF_MONTH));
						startActivityForResult(
								startActIntent,
								getApplicationContext().getResources()
										.getInteger(
												R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));

					}

				});

		((Button) findViewById(R.id.to_mode_btn))
				.setOnClickListener(new OnClickListener() {


					@Override
					public void onClick( View v ) {
						// The chosen item comes back through menuCallback.
						ItemListDialog.showItemList(ctx, v,
								ctx.getString(R.string.app_options_label_text), ItemListDialog.MODE_GROUP_MSG,
								menuCallback);
					}

				});

		((TextView) findViewById(R.id.msgsnum_tv)).setText("0");

		findViewById(R.id.send_btn).setOnClickListener(new OnClickListener() {


			@Override
			public void onClick( View v ) {
				AlertDialog ad;
				String lbl, msge;
				DialogInterface.OnClickListener cl;

				// Checks run in order: no SIM shows a warning, no selected recipient shows a
				// prompt, and otherwise the message is sent with no dialog.
				boolean simInserted = PhoneCapabilities.isSimInserted(ctx);
				if (!simInserted) {
					ad = new AlertDialog.Builder(ctx).create();
					lbl = ctx.getString(R.string.text_ok);
					msge = ctx.getString(R.string.text_noGsm_warn);
					cl = new DialogInterface.OnClickListener() {

						@Override
						public void onClick( DialogInterface dialog, int which ) {
							dialog.cancel();
						}
					};
					ad.setTitle("!");
					ad.setMessage(msge);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, lbl, cl);

				} else if (selectedIds == null || selectedIds.size() == 0) {
					ad = new AlertDialog.Builder(ctx).create();
					msge = ctx.getString(R.string.text_setMsgAndTargets);
					lbl = ctx.getString(R.string.text_ok);
					cl = new DialogInterface.OnClickListener() {

						@Override
						public void onClick( DialogInterface dialog, int which ) {
							dialog.cancel();
						}
					};

					ad.setMessage(msge);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, lbl, cl);

				} else {
					// Log the send with Firebase Analytics
					if (features.FeatureGate.isEnabled(ctx )) {
						try {
							FirebaseAnalytics mFBALog = FirebaseAnalytics.getInstance( ctx );
							Bundle bundle = new Bundle();
							bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-MM-hr2g-free");
							bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_mm_hr2g_free");
							bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_mm_cnt");
							mFBALog.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
						} catch (Exception e) { }
					}


					// sendBulkSms checks the counter and the message text again itself.
					sendBulkSms();
					ad = null;
				}
				if (ad != null)
					ad.show();

			}
		});

		((ImageButton) findViewById(R.id.cancel_btn))
				.setOnClickListener(new OnClickListener() {


					@Override
					public void onClick( View v ) {
						// Reports RESULT_CANCELED with an empty intent to the caller and closes
						// the screen.
						setResult(Activity.RESULT_CANCELED, new Intent());
						finish();
					}

				});


		// Turns the broadcast's result code into sentResult, 0 for RESULT_OK and 1 otherwise,
		// which ends the wait in sendSmsAndWait.
		smsSentReceiver = new BroadcastReceiver() {


			@Override
			public void onReceive( Context arg0, Intent arg1 ) {
				int resultCode = getResultCode();
				sentResult = new Integer(resultCode != RESULT_OK ? 1 : 0);
			}
		};
		registerReceiver(smsSentReceiver, new IntentFilter(sentActionName));

		// These layout params are shared by the load methods. labelParams and viewParamsWrap size
		// the labels, and rowButtonParams and rowParams give both columns the same
		// edit_text_height so they line up. boxParams sizes the 1-pixel spacer, colorBoxParams the
		// group colour box, and checkParams the row checkbox.
		labelParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		labelParams.setMargins(0, 0, 0, 0);
		labelParams.gravity = Gravity.CENTER_VERTICAL;

		viewParamsWrap = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		viewParamsWrap.setMargins(0, 0, 0, 0);
		viewParamsWrap.gravity = Gravity.CENTER_VERTICAL;

		rowButtonParams = new android.widget.LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				(int) (1.0f * getResources().getDimensionPixelSize(R.dimen.edit_text_height)));
		rowButtonParams.setMargins(
				0, 
				0, 
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
				0);
		rowButtonParams.gravity = Gravity.CENTER_VERTICAL;

		rowParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				(int) (1.0f * getResources().getDimensionPixelSize(
						R.dimen.edit_text_height)));
		rowParams.setMargins(0, 0, 0, 0);
		rowParams.gravity = Gravity.CENTER_VERTICAL;

		boxParams = new android.widget.LinearLayout.LayoutParams(1,
				LayoutParams.WRAP_CONTENT);
		boxParams.setMargins(0, 0, 0, 0);
		boxParams.gravity = Gravity.CENTER_VERTICAL;

		colorBoxParams = new LinearLayout.LayoutParams(
				getResources()
						.getDimensionPixelSize(R.dimen.grpColorBox_w),
				getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
		colorBoxParams.setMargins(getResources().getDimensionPixelSize(
				R.dimen.dialog_btn_margin), 0, 
				getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)*2,
				0);
		colorBoxParams.gravity = Gravity.CENTER_VERTICAL;

		checkParams = new android.widget.LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		checkParams.gravity = Gravity.CENTER_VERTICAL;
		// The row checkbox is indented by 0.73 of dialog_layout_padding.
		checkParams.setMargins((int) (0.73f*getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)), 0,0, 0);

		((CheckBox) ctx.findViewById(R.id.all_cb))
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					// Sets every row checkbox to the all-checkbox state with the listeners muted,
					// so one recount runs instead of one per row.
					@Override
					public void onCheckedChanged( CompoundButton buttonView,
							boolean isChecked ) {
						if (!checkListenerEnabled)
							return;

						checkListenerEnabled = false;
						int numOfgroups = ((LinearLayout) ctx
								.findViewById(R.id.cb_rows_ll)).getChildCount();
						for (int i = 0; i < numOfgroups; i++) {
							LinearLayout itemLayout = (LinearLayout) ((LinearLayout) ctx
									.findViewById(R.id.cb_rows_ll)).getChildAt(i);
							for (int j = 0; j < itemLayout
									.getChildCount(); j++) {
								// Forcing the opposite state first makes the final setChecked a
								// real change, so its listener fires even when that box already
								// had the target state.
								if ((itemLayout.getChildAt(j) instanceof AppointmentCheckBox)) {
									// on the last row re-enable the listener so the final toggle recounts the recipients
									if (i == numOfgroups - 1) {
										((AppointmentCheckBox) itemLayout
												.getChildAt(j)).setChecked(!isChecked);
										checkListenerEnabled = true;
									}
									((AppointmentCheckBox) itemLayout
											.getChildAt(j)).setChecked(isChecked);
								}
							}
						}
					}

				});

		// Opens in the first mode; this has to come after the layout params above, which the rows
		// use.
		loadCuGroups();
	};

	/**
	 * Closes the database and unregisters the receiver registered in onCreate.
	 */
	@Override
	protected void onDestroy( ) {
		super.onDestroy();
		if (myDB != null)
			myDB.close();
		this.unregisterReceiver(smsSentReceiver);
	}


	@Override
	protected void onStart( ) {

		super.onStart();
	}
}
