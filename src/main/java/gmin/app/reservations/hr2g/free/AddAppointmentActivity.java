/*
 * Edits one appointment in fields of the activity and writes it only on OK. onCreate either loads
 * the row named by the extra or fills the fields for a new slot, then wires every button to
 * handleClick and draws the form with refreshViews. Date, time, services, customer and location
 * choices go to other activities and come back through onActivityResult. Group and reminder
 * choices come back through Handler callbacks, and each path updates the fields and redraws.
 * Saving and deleting update the cache counter, change the row, refresh the reminder alarms and
 * return the day.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.AppConfig;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.DeleteConfirmDialog;
import app.backup.GroupSelectDialogs;
import app.backup.ReminderHelper;
import app.backup.ServantDao;
import app.backup.ServantIds;
import app.backup.ThemeUtils;
import app.backup.WebCalSyncHelper;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import reminder.CacheCounter;
import reminder.ReminderScheduler;

/**
 * Creates an appointment (at the "year"/"month"/"day"/"hour"/"minute" extras, or now) or edits and
 * deletes the one given as "appointment_db_id". A save or delete returns the day as "y", "m", "d".
 */
public class AddAppointmentActivity extends Activity {

	/**
	 * A field holding this, used inside the anonymous listeners and callbacks.
	 */
	Activity activity = this;
	/**
	 * Opened in onCreate and closed in onDestroy; every database helper call below borrows it.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Request codes tell onActivityResult which picker answered; they only need to differ from one
	 * another.
	 */
	private static final int DATE_REQUEST = 31101;
	private static final int TIME_REQUEST = 31102;
	private static final int SERVICES_REQUEST = 31103;
	private static final int PICK_CUSTOMER_REQUEST = 31104;
	private static final int NEW_CUSTOMER_REQUEST = 31105;
	private static final int LOCATION_REQUEST = 31106;

	/**
	 * The choice buttons of the reminder popup, passed to ReminderHelper, which decides what code
	 * each one reports.
	 */
	private static final int[] REMINDER_BUTTONS = { R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h,
			R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19, R.id.btn_normd };

	/**
	 * -1 marks a new appointment, and it stays -1 until an insert succeeds.
	 */
	private long appointmentId = -1;
	/**
	 * month follows Calendar.MONTH, so January is 0. The end time is kept as its own hour and
	 * minute, not as a length.
	 */
	private int year, month, day, hour, minute, endHour, endMinute;
	/**
	 * -1 until a group is chosen or a default is found; a newly created customer can fill it
	 * later.
	 */
	private long groupId = -1;
	/**
	 * Customer ids in the order they were added, without duplicates because addPerson checks;
	 * saved as a comma-separated list.
	 */
	private ArrayList<Long> personIds = new ArrayList<Long>();
	private String services = "";
	/**
	 * Both reminder kinds start at -1; ReminderHelper turns each code into the button's text and
	 * icon.
	 */
	private int reminderMode = -1;
	private int smsReminderMode = -1;
	/**
	 * Which reminder button opened the popup, so reminderCallback knows which of the two modes to
	 * set.
	 */
	private int reminderButtonId;
	/**
	 * -1 in both coordinates means no location, and refreshViews then shows the OFF map icon.
	 */
	private double latitude = -1d;
	private double longitude = -1d;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyUiTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_appointment_act);

		dbHelper = new DatabaseHelper(getApplicationContext());

		appointmentId = getIntent().getLongExtra("appointment_db_id", -1);
		if (appointmentId != -1) {
			// When the row cannot be loaded, the activity is cancelled before any view is wired.
			if (!loadAppointment()) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
		} else {
			initNewAppointment();
		}
		((TextView) findViewById(R.id.hdr_label)).setText(getString(appointmentId == -1 ? R.string.text_ed_newAppointment : R.string.text_ed_editAppointment));
		// The delete button is shown only when an existing appointment is being edited.
		findViewById(R.id.delete_btn).setVisibility(appointmentId == -1 ? View.GONE : View.VISIBLE);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClick(v);
			}
		};
		// All buttons share one listener, and handleClick dispatches on the view id.
		int[] clickable = { R.id.ed_date_btn, R.id.ed_start_btn, R.id.ed_end_btn, R.id.ed_group_btn, R.id.ed_pick_cu_btn,
				R.id.ed_new_cu_btn, R.id.ed_services_btn, R.id.ed_rmd_btn, R.id.ed_sms_rmd_btn, R.id.ed_location_btn,
				R.id.ok_btn, R.id.delete_btn, R.id.cancel_btn };
		for (int id : clickable) {
			findViewById(id).setOnClickListener(listener);
		}
		refreshViews();
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) {
			dbHelper.close();
		}
		super.onDestroy();
	}

	private boolean loadAppointment() {
		ContentValues cv = AppointmentDb.getAppointment(appointmentId, activity, dbHelper);
		if (cv == null) return false;
		year = cv.getAsInteger(getString(R.string.tc_rsv_year));
		month = cv.getAsInteger(getString(R.string.tc_rsv_month));
		day = cv.getAsInteger(getString(R.string.tc_rsv_day));
		hour = cv.getAsInteger(getString(R.string.tc_rsv_hour));
		minute = cv.getAsInteger(getString(R.string.tc_rsv_minute));
		endHour = cv.getAsInteger(getString(R.string.tc_rsv_end_hour));
		endMinute = cv.getAsInteger(getString(R.string.tc_rsv_end_minute));
		groupId = cv.getAsLong(getString(R.string.tc_rsv_grp_id));
		// AppointmentDb turns the stored list back into ids; saveAppointment writes them joined by
		// commas.
		personIds = AppointmentDb.parsePersonIds(cv.getAsString(getString(R.string.tc_rsv_persons_list)));
		// A null services value becomes empty, so it can be shown, sent to the picker and saved as
		// a string.
		services = cv.getAsString(getString(R.string.tc_rsv_srvcs)) == null ? "" : cv.getAsString(getString(R.string.tc_rsv_srvcs));
		reminderMode = cv.getAsInteger(getString(R.string.tc_reminder_mode));
		smsReminderMode = cv.getAsInteger(getString(R.string.tc_sms_reminder_mode));
		latitude = cv.getAsDouble(getString(R.string.tc_rsv_loc_lat));
		longitude = cv.getAsDouble(getString(R.string.tc_rsv_loc_lng));
		((EditText) findViewById(R.id.ed_title_et)).setText(cv.getAsString(getString(R.string.tc_rsv_title)));
		((EditText) findViewById(R.id.ed_note_et)).setText(cv.getAsString(getString(R.string.tc_rsv_note)));
		return true;
	}

	private void initNewAppointment() {
		Calendar cal = Calendar.getInstance();
		// With a year extra, the given slot is used. A missing month or day falls back to today's,
		// and a missing hour or minute to 0.
		if (getIntent().hasExtra("year")) {
			cal.set(getIntent().getIntExtra("year", cal.get(Calendar.YEAR)), getIntent().getIntExtra("month", cal.get(Calendar.MONTH)),
					getIntent().getIntExtra("day", cal.get(Calendar.DAY_OF_MONTH)), getIntent().getIntExtra("hour", 0),
					getIntent().getIntExtra("minute", 0));
		} else {
			// Without a slot the appointment starts at the next full hour.
			cal.add(Calendar.HOUR_OF_DAY, 1);
			// At 14:37 the start becomes 15:00. At 23:20 it becomes 0:00 on the next day, because
			// add also moves the date.
			cal.set(Calendar.MINUTE, 0);
		}
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		// A new appointment lasts one time slot of the grid.
		int slot = 30;
		try {
			// The slot length is stored as text in the config. A missing or non-numeric value
			// makes parseInt throw and leaves the length at 30 minutes.
			slot = Integer.parseInt(AppConfig.getConfigValue(activity, getString(R.string.app_cfg_param_time_slot_size)));
		} catch (Exception e) {
		}
		setEndFromDuration(slot);
		// A new appointment starts in the default group that ServantDao returns.
		groupId = ServantDao.getDefaultServantId(getApplicationContext());
	}

	private int getDuration() {
		// Minutes from start to end: 9:30 to 11:00 gives 660 - 570 = 90, and 23:00 to 1:00 gives
		// 60 - 1380 = -1320, which is read as 120.
		int duration = endHour * 60 + endMinute - (hour * 60 + minute);
		// An end before the start is taken as the next day.
		return duration < 0 ? duration + 24 * 60 : duration;
	}

	private void setEndFromDuration(int duration) {
		// Wraps at midnight: a 23:30 start with 60 minutes gives (1410 + 60) % 1440 = 30, so the
		// end is 0:30. The date is not changed.
		int end = (hour * 60 + minute + duration) % (24 * 60);
		endHour = end / 60;
		endMinute = end % 60;
	}

	private void refreshViews() {
		Calendar cal = Calendar.getInstance();
		// Only the date fields are set; the time that getInstance filled in does not affect the
		// date labels.
		cal.set(year, month, day);
		((Button) findViewById(R.id.ed_date_btn)).setText(DateTimeUtils.formatWeekday(activity, cal) + " - " + DateTimeUtils.formatDayMonthYear(activity, cal));
		((Button) findViewById(R.id.ed_start_btn)).setText(getString(R.string.text_ed_start) + " " + DateTimeUtils.formatClock(activity, hour, minute));
		((Button) findViewById(R.id.ed_end_btn)).setText(getString(R.string.text_ed_end) + " " + DateTimeUtils.formatClock(activity, endHour, endMinute));
		((TextView) findViewById(R.id.ed_duration_tv)).setText(DateTimeUtils.formatDuration(activity, getDuration()));

		Button groupBtn = findViewById(R.id.ed_group_btn);
		// Name and icon come from maps keyed by group id. An id with no entry, such as -1, falls
		// back to the plain label and keeps the current background.
		String groupName = ServantIds.getServantNameMap(activity, dbHelper).get(groupId);
		groupBtn.setText(groupName == null ? getString(R.string.text_Group) : groupName);
		Integer groupIcon = ServantIds.getServantIconMap(activity, dbHelper).get(groupId);
		if (groupIcon != null) groupBtn.setBackgroundResource(groupIcon);

		LinearLayout personsLl = findViewById(R.id.ed_persons_ll);
		// The customer buttons are rebuilt from personIds on every refresh.
		personsLl.removeAllViews();
		for (final Long personId : personIds) {
			// A tap on a customer takes it off the appointment.
			Button personBtn = new Button(activity);
			// The appended cross marks the button as a remove action.
			personBtn.setText(ContactHelper.getDisplayName(activity, dbHelper, personId, 2) + "  \u2715");
			personBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// personId is a Long, so remove(Object) removes by value, not by index.
					personIds.remove(personId);
					refreshViews();
				}
			});
			personsLl.addView(personBtn);
		}

		// The summary's "txt" entry is shown, and the generic label is used when it is empty.
		String servicesText = AppointmentDb.buildServicesSummary(services, activity, dbHelper).getAsString("txt");
		((Button) findViewById(R.id.ed_services_btn)).setText(servicesText.isEmpty() ? getString(R.string.text_ServicesC) : servicesText);

		setReminderButton(R.id.ed_rmd_btn, R.string.text_ed_reminder, reminderMode);
		setReminderButton(R.id.ed_sms_rmd_btn, R.string.text_ed_smsReminder, smsReminderMode);
		((ImageButton) findViewById(R.id.ed_location_btn)).setImageResource(ThemeUtils.getThemeAttrResourceId(activity,
				latitude == -1d && longitude == -1d ? R.attr.formBtnMapLocOFFico : R.attr.formBtnMapLocONico));
	}

	private void setReminderButton(int buttonId, int labelId, int mode) {
		Button button = findViewById(buttonId);
		button.setText(getString(labelId) + ": " + ReminderHelper.getReminderText(activity, mode));
		button.setCompoundDrawablesWithIntrinsicBounds(ReminderHelper.getReminderIcon(activity, mode), 0, 0, 0);
	}

	/**
	 * index goes out as "svi" and comes back unchanged, so onActivityResult knows whether the
	 * start (1) or the end (2) was picked.
	 */
	private void startTimePicker(int index, int h, int m, int titleId) {
		Intent intent = new Intent(activity, TimePickerDlgAct.class);
		intent.putExtra("svi", index);
		intent.putExtra("h", h);
		intent.putExtra("m", m);
		intent.putExtra("mg", 5);
		intent.putExtra("tt", getString(titleId));
		startActivityForResult(intent, TIME_REQUEST);
	}

	private void handleClick(View v) {
		Intent intent;
		switch (v.getId()) {
			case R.id.ed_date_btn:
				intent = new Intent(activity, DatePickerAct.class);
				intent.putExtra("svi", R.id.ed_date_btn);
				intent.putExtra("y", year);
				intent.putExtra("m", month);
				intent.putExtra("d", day);
				startActivityForResult(intent, DATE_REQUEST);
				break;
			case R.id.ed_start_btn:
				startTimePicker(1, hour, minute, R.string.text_ed_start);
				break;
			case R.id.ed_end_btn:
				startTimePicker(2, endHour, endMinute, R.string.text_ed_end);
				break;
			case R.id.ed_group_btn:
				// The chosen group comes back later through groupCallback.
				GroupSelectDialogs.showGroupSelectPopup(activity, v, dbHelper, groupCallback);
				break;
			case R.id.ed_pick_cu_btn:
				intent = new Intent(activity, CustomersActivity.class);
				intent.putExtra("ppm", true);
				startActivityForResult(intent, PICK_CUSTOMER_REQUEST);
				break;
			case R.id.ed_new_cu_btn:
				intent = new Intent(activity, CreateUserActivity.class);
				// The current group goes along with the request for a new customer.
				intent.putExtra("servant_id", groupId);
				// The typed text prefills the phone when it looks like a number, else the name.
				String typed = ((EditText) findViewById(R.id.ed_cu_name_et)).getText().toString().trim();
				if (!typed.isEmpty()) {
					// "+1 (555) 010-99" matches the pattern and fills the phone extra, while any
					// text containing a letter fills the name.
					intent.putExtra(getString(typed.matches("[+0-9 ()/-]+") ? R.string.tc_user_tel_no : R.string.tc_user_name), typed);
				}
				startActivityForResult(intent, NEW_CUSTOMER_REQUEST);
				break;
			case R.id.ed_services_btn:
				intent = new Intent(activity, ServiceSelectAct.class);
				// The current services text goes out as "svi", and the edited one comes back under
				// the same key.
				intent.putExtra("svi", services);
				startActivityForResult(intent, SERVICES_REQUEST);
				break;
			case R.id.ed_rmd_btn:
			case R.id.ed_sms_rmd_btn:
				// Stored before the popup opens, because the callback receives only the chosen
				// code.
				reminderButtonId = v.getId();
				ReminderHelper.showReminderPopup(activity, v, getString(reminderButtonId == R.id.ed_rmd_btn ? R.string.text_ed_reminder : R.string.text_ed_smsReminder),
						R.layout.rmd_select_dlg, REMINDER_BUTTONS, reminderCallback);
				break;
			case R.id.ed_location_btn:
				intent = new Intent(activity, MapItemLocationAct.class);
				intent.putExtra("lat", latitude);
				intent.putExtra("lng", longitude);
				intent.putExtra("l4", 1);
				intent.putExtra("lt", ((EditText) findViewById(R.id.ed_title_et)).getText().toString());
				startActivityForResult(intent, LOCATION_REQUEST);
				break;
			case R.id.ok_btn:
				saveAppointment();
				break;
			case R.id.delete_btn:
				// The callback receives the pressed button's id in arg1.
				DeleteConfirmDialog.showDeleteDialog(v, "?", getString(R.string.text_confirm2delete) + " " + ((EditText) findViewById(R.id.ed_title_et)).getText().toString(), deleteCallback, false);
				break;
			case R.id.cancel_btn:
				// Cancel returns no day, so the caller keeps its current view.
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}

	Handler.Callback groupCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// msg.obj must be a Long, the chosen group id.
			groupId = (Long) msg.obj;
			refreshViews();
			return true;
		}
	};

	/** The popup's code goes to the reminder whose button opened it. */
	Handler.Callback reminderCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (reminderButtonId == R.id.ed_rmd_btn) {
				reminderMode = msg.arg1;
			} else {
				smsReminderMode = msg.arg1;
			}
			refreshViews();
			return true;
		}
	};

	Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Any answer other than OK leaves the appointment as it is.
			if (msg.arg1 != R.id.ok_btn) return true;
			// The counter is updated with 2 before the row is deleted, the same way
			// saveAppointment treats the old row before an update.
			CacheCounter.update(appointmentId, 2, activity, dbHelper);
			AppointmentDb.deleteAppointment(appointmentId, activity, dbHelper);
			// The alarms are refreshed from the database after the delete.
			new ReminderScheduler().refreshAlarms(activity, dbHelper);
			finishWithDay();
			return true;
		}
	};

	private void saveAppointment() {
		// Ids are joined with commas, so [4, 9] gives "4,9", and no customers gives an empty
		// string.
		String personsList = "";
		for (Long personId : personIds) {
			personsList += (personsList.isEmpty() ? "" : ",") + personId;
		}
		ContentValues cv = new ContentValues();
		cv.put(getString(R.string.tc_rsv_year), year);
		cv.put(getString(R.string.tc_rsv_month), month);
		cv.put(getString(R.string.tc_rsv_day), day);
		cv.put(getString(R.string.tc_rsv_hour), hour);
		cv.put(getString(R.string.tc_rsv_minute), minute);
		cv.put(getString(R.string.tc_rsv_end_hour), endHour);
		cv.put(getString(R.string.tc_rsv_end_minute), endMinute);
		// The stored duration is always -1; the length comes from the end hour and minute.
		cv.put(getString(R.string.tc_rsv_duration), -1);
		cv.put(getString(R.string.tc_rsv_title), ((EditText) findViewById(R.id.ed_title_et)).getText().toString().trim());
		cv.put(getString(R.string.tc_rsv_note), ((EditText) findViewById(R.id.ed_note_et)).getText().toString().trim());
		cv.put(getString(R.string.tc_rsv_grp_id), groupId);
		cv.put(getString(R.string.tc_rsv_persons_list), personsList);
		cv.put(getString(R.string.tc_rsv_srvcs), services);
		cv.put(getString(R.string.tc_reminder_mode), reminderMode);
		cv.put(getString(R.string.tc_sms_reminder_mode), smsReminderMode);
		cv.put(getString(R.string.tc_rsv_loc_lat), latitude);
		cv.put(getString(R.string.tc_rsv_loc_lng), longitude);

		// Only a new appointment gets the OK state; an edit leaves the stored state as it is.
		if (appointmentId == -1) {
			cv.put(getString(R.string.tc_rsv_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
			appointmentId = AppointmentDb.insertAppointment(cv, activity, dbHelper);
			// A failed insert keeps the screen open and shows a timed message. appointmentId stays
			// -1, so the next OK tries a fresh insert.
			if (appointmentId == -1) {
				ThemeUtils.showTimedMessage(activity, getString(R.string.text_failed));
				return;
			}
		} else {
			// Before an update, the old row is counted with 2.
			CacheCounter.update(appointmentId, 2, activity, dbHelper);
			AppointmentDb.updateAppointment(appointmentId, cv, activity, dbHelper);
		}
		// After either path, the saved row is counted with 1.
		CacheCounter.update(appointmentId, 1, activity, dbHelper);
		new ReminderScheduler().refreshAlarms(activity, dbHelper);
		// Records the time of this save, with 2, through the web calendar sync helper.
		new WebCalSyncHelper().saveLastUpdate(activity, System.currentTimeMillis(), 2);
		finishWithDay();
	}

	private void finishWithDay() {
		// The caller gets the appointment's current day, which differs from the day it was opened
		// on if the date was changed.
		Intent result = new Intent();
		result.putExtra("y", year);
		result.putExtra("m", month);
		result.putExtra("d", day);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or a result without data changes nothing and skips the redraw.
		if (resultCode != RESULT_OK || data == null) return;
		switch (requestCode) {
			case DATE_REQUEST:
				year = data.getIntExtra("y", year);
				month = data.getIntExtra("m", month);
				day = data.getIntExtra("d", day);
				break;
			case TIME_REQUEST:
				// "svi" 1 is the start picker, and any other value is taken as the end.
				if (data.getIntExtra("svi", -1) == 1) {
					// A new start keeps the length of the appointment.
					int duration = getDuration();
					hour = data.getIntExtra("h", hour);
					minute = data.getIntExtra("m", minute);
					// An appointment from 10:00 to 10:45 given a new start of 14:15 keeps its 45
					// minutes and now ends at 15:00.
					setEndFromDuration(duration);
				} else {
					// A new end does not move the start; getDuration reads an end before the start
					// as the next day.
					endHour = data.getIntExtra("h", endHour);
					endMinute = data.getIntExtra("m", endMinute);
				}
				break;
			case SERVICES_REQUEST:
				services = data.getStringExtra("svi") == null ? "" : data.getStringExtra("svi");
				break;
			case PICK_CUSTOMER_REQUEST:
				// addPerson ignores -1 (no id returned), and it also ignores a customer already on
				// the list.
				addPerson(data.getLongExtra("pid", -1));
				break;
			case NEW_CUSTOMER_REQUEST:
				addPerson(data.getLongExtra("user_db_id", -1));
				// The new customer's group becomes the appointment's group only when none was
				// chosen yet.
				if (groupId == -1) groupId = data.getLongExtra("servant_db_id", -1);
				((EditText) findViewById(R.id.ed_cu_name_et)).setText("");
				break;
			case LOCATION_REQUEST:
				latitude = data.getDoubleExtra("lat", latitude);
				longitude = data.getDoubleExtra("lng", longitude);
				break;
		}
		// Every accepted result redraws the whole form.
		refreshViews();
	}

	private void addPerson(long personId) {
		if (personId != -1 && !personIds.contains(personId)) {
			personIds.add(personId);
		}
	}
}
