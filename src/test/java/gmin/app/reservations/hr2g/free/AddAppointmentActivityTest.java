/*
 * Exercises the appointment editor AddAppointmentActivity against a seeded database. The editor is
 * opened either with the hour-menu extras (year, month, day, hour, minute) or with an
 * appointment_db_id for editing. Each child screen it starts is either built from its intent
 * through answer() and clicked, or skipped by passing a made-up result to receiveResult. save()
 * types a title, clicks OK, and finds the new row through the y/m/d extras in the editor's result.
 * The rows written are then checked through AppointmentDb, ReminderDb and ServantIds.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;

import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.ReminderDb;
import app.backup.ServantIds;
import testutil.TestDb;
import views.HourButton;

@RunWith(RobolectricTestRunner.class)
public class AddAppointmentActivityTest {

	private Context context;
	private DatabaseHelper db;

	@Before
	public void setUp() {
		db = TestDb.seed();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Column and table names are string resources, so stored values are looked up by resolved
	 * name.
	 */
	private String tc(int id) {
		return context.getString(id);
	}

	private AddAppointmentActivity editor(Intent intent) {
		// setup() runs create, start and resume, so every button is ready for a click.
		return Robolectric.buildActivity(AddAppointmentActivity.class, intent).setup().get();
	}

	/** As the appointment menu's "edit" starts it. */
	private Intent edit(long id) {
		// Boxing the id with Long.valueOf makes the extra a long rather than an int.
		return new Intent(context, AddAppointmentActivity.class).putExtra("appointment_db_id", Long.valueOf(id));
	}

	private Intent hourMenuAdd(int y, int m, int d, int h, int min) {
		return new Intent(context, AddAppointmentActivity.class).putExtra("year", y).putExtra("month", m)
				.putExtra("day", d).putExtra("hour", h).putExtra("minute", min);
	}

	/** Runs the screen the editor started with its intent, then hands that screen's result back. */
	private <T extends Activity> T answer(AddAppointmentActivity editor, Class<T> screen) {
		// Takes the next activity the editor started for a result and checks its class. It then
		// builds that screen from the same intent, so the screen reads the editor's extras.
		ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Types the title, saves, and finds the row on the day the editor answers with. */
	private long save(AddAppointmentActivity editor, String title) {
		((EditText) editor.findViewById(R.id.ed_title_et)).setText(title);
		editor.findViewById(R.id.ok_btn).performClick();
		// The OK click must finish with RESULT_OK and a result intent whose y/m/d name the saved
		// day.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent answer = shadowOf(editor).getResultIntent();
		ArrayList<ContactEntry> day = AppointmentDb.getAppointmentsForDay(answer.getIntExtra("y", -1),
				answer.getIntExtra("m", -1), answer.getIntExtra("d", -1), context, db);
		// Exactly one appointment is expected on that day, so the chosen day must hold no other
		// appointment.
		assertEquals(1, day.size());
		return day.get(0).getId();
	}

	private long createAt(int y, int m, int d, int h, int min, String title) {
		return save(editor(hourMenuAdd(y, m, d, h, min)), title);
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, such as popup, dialog and grid work that
		// follow a click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void hourMenuAddSavesAnAppointmentThatTheGridShowsAtThatHour() {
		// Runs AsyncTasks inline on the calling thread, so the grid's loading is complete once the
		// looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The month is zero-based, so 0 here means January 17, 2031.
		ActivityController<CsAppMl21Activity> main = Robolectric.buildActivity(CsAppMl21Activity.class,
				new Intent(context, CsAppMl21Activity.class).putExtra("y", 2031).putExtra("m", 0).putExtra("d", 17)).setup();
		idle();
		ViewGroup hours = main.get().findViewById(R.id.hours);
		int row = 0;
		while (!(hours.getChildAt(row) instanceof HourButton) || ((HourButton) hours.getChildAt(row)).hour != 14
				|| ((HourButton) hours.getChildAt(row)).minute != 30) row++;
		// A long press opens the hour popup, which is fetched from the application's latest popup
		// window.
		hours.getChildAt(row).performLongClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.hour_menu_add).performClick();
		idle();
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		AddAppointmentActivity editor = editor(started.intent);
		long id = save(editor, "Trim");

		// Pausing, passing the editor's result and resuming mirrors the return from the editor, so
		// the grid reloads and shows the new button.
		main.pause();
		shadowOf(main.get()).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		main.resume();
		idle();
		ContentValues saved = AppointmentDb.getAppointment(id, context, db);
		assertEquals(14, (int) saved.getAsInteger(tc(R.string.tc_rsv_hour)));
		// one time slot of the seeded grid: 15 minutes
		assertEquals(45, (int) saved.getAsInteger(tc(R.string.tc_rsv_end_minute)));
		assertEquals(context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), (int) saved.getAsInteger(tc(R.string.tc_rsv_state)));
		// The second child of the first day column is the RelativeLayout holding that day's
		// appointment buttons.
		RelativeLayout day = (RelativeLayout) ((LinearLayout) ((LinearLayout) main.get().findViewById(R.id.days_container)).getChildAt(0)).getChildAt(1);
		AppointmentButton shown = (AppointmentButton) day.getChildAt(0);
		assertEquals(id, shown.getAppointmentId());
		assertEquals("Trim", shown.getText().toString());
		// the hour rows stand one for each slot (the first as a half-high spacer), as the grid's rows do
		assertEquals(row * hours.getChildAt(1).getLayoutParams().height, ((RelativeLayout.LayoutParams) shown.getLayoutParams()).topMargin);
	}

	@Test
	public void editingDateTimeAndServicesKeepsTheLengthAndStoresThePickedServices() {
		// March is month 2, so 1 is February: this creates an appointment on February 3, 2031 at
		// 10:00, one 15-minute slot long.
		long id = createAt(2031, 1, 3, 10, 0, "Colour");
		AddAppointmentActivity editor = editor(edit(id));

		// start 10:00 -> 11:15 through the time picker; the 15 minutes' length moves along
		editor.findViewById(R.id.ed_start_btn).performClick();
		TimePickerDlgAct picker = answer(editor, TimePickerDlgAct.class);
		// The picker is passed the current start hour as "h".
		assertEquals(10, picker.getIntent().getIntExtra("h", -1));
		clickSlot(picker, R.id.hr_ll, 11);
		clickSlot(picker, R.id.mins_ll, 15);
		picker.findViewById(R.id.dlg_ok_btn).performClick();
		// The picker's own result code and data are returned as its answer to the editor.
		shadowOf(editor).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		// services: Colouring (80, 60 min) and Haircut (60, 45 min), totalled by ServiceItemBuilder
		editor.findViewById(R.id.ed_services_btn).performClick();
		ServiceSelectAct services = answer(editor, ServiceSelectAct.class);
		tickService(services, "Colouring");
		tickService(services, "Haircut");
		// 80 + 60 gives the price 140, and 60 + 45 gives a total time of 105 minutes, formatted by
		// DateTimeUtils.
		assertTrue(((TextView) services.findViewById(R.id.sum_price_tv)).getText().toString().trim().startsWith("140"));
		assertEquals(DateTimeUtils.formatDuration(services, 105), ((TextView) services.findViewById(R.id.sum_time_tv)).getText().toString());
		services.findViewById(R.id.ok_btn).performClick();
		String picked = shadowOf(services).getResultIntent().getStringExtra("svi");
		shadowOf(editor).receiveResult(services.getIntent(), Activity.RESULT_OK, shadowOf(services).getResultIntent());

		// and to today through the date picker's "today" button
		editor.findViewById(R.id.ed_date_btn).performClick();
		DatePickerAct datePicker = answer(editor, DatePickerAct.class);
		// The "today" button alone produces the picker's result; no OK click is made.
		datePicker.findViewById(R.id.go_today_btn).performClick();
		shadowOf(editor).receiveResult(datePicker.getIntent(), Activity.RESULT_OK, shadowOf(datePicker).getResultIntent());

		editor.findViewById(R.id.ok_btn).performClick();
		ContentValues row = AppointmentDb.getAppointment(id, context, db);
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.DAY_OF_MONTH), (int) row.getAsInteger(tc(R.string.tc_rsv_day)));
		assertEquals(today.get(Calendar.DAY_OF_MONTH), shadowOf(editor).getResultIntent().getIntExtra("d", -1));
		// The length is kept even though the services take 105 minutes: start 11:15 plus the
		// original 15 minutes gives an end of 11:30.
		assertEquals(11, (int) row.getAsInteger(tc(R.string.tc_rsv_hour)));
		assertEquals(15, (int) row.getAsInteger(tc(R.string.tc_rsv_minute)));
		assertEquals(11, (int) row.getAsInteger(tc(R.string.tc_rsv_end_hour)));
		assertEquals(30, (int) row.getAsInteger(tc(R.string.tc_rsv_end_minute)));
		assertEquals(picked, row.getAsString(tc(R.string.tc_rsv_srvcs)));
		assertEquals(2, AppointmentDb.parseServices(picked).size());
		assertEquals(140.0, AppointmentDb.buildServicesSummary(picked, context, db).getAsDouble("tot"), 0.001);
	}

	private static void clickSlot(TimePickerDlgAct picker, int column, int value) {
		// Every child of the column is cast to TimeSlotButton; the first child with a matching
		// value is clicked, and an AssertionError is thrown if none matches.
		LinearLayout ll = picker.findViewById(column);
		for (int i = 0; i < ll.getChildCount(); i++) {
			if (((TimePickerDlgAct.TimeSlotButton) ll.getChildAt(i)).getValue() == value) {
				ll.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no slot " + value);
	}

	private static void tickService(ServiceSelectAct screen, String name) {
		// Each service row holds the checkbox at index 0 and a layout of cells at index 1, with
		// the service name in the first cell. The checkbox is ticked directly rather than clicked.
		LinearLayout rows = screen.findViewById(R.id.text_rows_ll);
		for (int i = 0; i < rows.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) rows.getChildAt(i);
			LinearLayout cells = (LinearLayout) row.getChildAt(1);
			if (((TextView) cells.getChildAt(0)).getText().toString().equals(name)) {
				((CheckBox) row.getChildAt(0)).setChecked(true);
				return;
			}
		}
		throw new AssertionError("no service " + name);
	}

	@Test
	public void deleteAfterConfirmationRemovesTheRowAndReturnsItsDay() {
		long id = createAt(2031, 2, 9, 14, 0, "Gone");
		AddAppointmentActivity editor = editor(edit(id));
		editor.findViewById(R.id.delete_btn).performClick();
		// The delete button opens a confirmation dialog whose OK button performs the delete;
		// idling then runs any work it posts.
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.ok_btn).performClick();
		idle();

		assertNull(AppointmentDb.getAppointment(id, context, db));
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The result names the deleted appointment's day (9) so the caller can refresh it.
		assertEquals(9, shadowOf(editor).getResultIntent().getIntExtra("d", -1));
	}

	@Test
	public void cancelReturnsCanceledAndSavesNothing() {
		// Month 3 is April: the editor is opened for April 1, 2031 at 08:00.
		AddAppointmentActivity editor = editor(hourMenuAdd(2031, 3, 1, 8, 0));
		editor.findViewById(R.id.cancel_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertTrue(AppointmentDb.getAppointmentsForDay(2031, 3, 1, context, db).isEmpty());
	}

	@Test
	public void groupReminderCustomersAndLocationPickedOnTheWayAreSavedAndArmAReminder() {
		AddAppointmentActivity editor = editor(hourMenuAdd(2031, 4, 20, 12, 0));
		editor.findViewById(R.id.ed_rmd_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rmd_1d8).performClick();
		idle();

		editor.findViewById(R.id.ed_group_btn).performClick();
		LinearLayout groups = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.items_list_ll);
		Button secondGroup = (Button) groups.getChildAt(1);
		secondGroup.performClick();
		idle();

		// The first customer summary stands in for the one the customer picker would return.
		long customer = ContactHelper.loadSummaries(editor, db).get(0).getId();
		editor.findViewById(R.id.ed_pick_cu_btn).performClick();
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertTrue(pick.getBooleanExtra("ppm", false));
		// The picker's answer is only a pid extra holding the customer id.
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("pid", customer));

		((EditText) editor.findViewById(R.id.ed_cu_name_et)).setText("555 0101");
		editor.findViewById(R.id.ed_new_cu_btn).performClick();
		Intent create = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(CreateUserActivity.class.getName(), create.getComponent().getClassName());
		assertEquals("555 0101", create.getStringExtra(tc(R.string.tc_user_tel_no)));
		assertTrue(create.getLongExtra("servant_id", -1) > 0);
		// The new customer's id 4242 is appended after the picked one, so the persons list becomes
		// "<customer>,4242".
		shadowOf(editor).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra("user_db_id", 4242L));

		editor.findViewById(R.id.ed_location_btn).performClick();
		Intent map = shadowOf(editor).getNextStartedActivityForResult().intent;
		// The map screen is started with l4 set to 1, and its answer carries lat and lng.
		assertEquals(1, map.getIntExtra("l4", 0));
		shadowOf(editor).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("lat", 52.25).putExtra("lng", 21.0));

		editor.findViewById(R.id.ok_btn).performClick();
		ContactEntry saved = AppointmentDb.getAppointmentsForDay(2031, 4, 20, context, db).get(0);
		assertEquals(7, (int) saved.getValues().getAsInteger(tc(R.string.tc_reminder_mode)));
		String groupName = ServantIds.getServantNameMap(context, db).get(saved.getValues().getAsLong(tc(R.string.tc_rsv_grp_id)));
		assertEquals(secondGroup.getText().toString(), groupName);
		assertEquals(customer + ",4242", saved.getValues().getAsString(tc(R.string.tc_rsv_persons_list)));
		assertEquals(52.25, saved.getValues().getAsDouble(tc(R.string.tc_rsv_loc_lat)), 0.0001);
		// At least one reminder due under listDue(..., 1) must have the saved appointment as its
		// parent.
		boolean armed = false;
		for (ContactEntry reminder : ReminderDb.listDue(context, db, 1)) {
			armed |= reminder.getValues().getAsLong(tc(R.string.tc_rmd_parent_id)) == saved.getId();
		}
		assertTrue(armed);
	}
}
