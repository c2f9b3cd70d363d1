/*
 * Tests the service editor and the service picker together on the seeded database. The first test
 * creates a service through the editor and reads its price and duration back from ServiceTable.
 * The second unticks "enabled" on the first stored service, then checks both the stored flag and
 * the picker's first row. The third ticks and unticks picker rows, adds a service through a faked
 * editor result, and checks that the rebuilt picker returns only the ticked row with its typed
 * price.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.ContactEntry;
import app.backup.DatabaseHelper;
import app.backup.ServiceTable;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class ServiceEditActTest {

	private Context context;
	private DatabaseHelper db;

	@Before
	public void setUp() {
		db = TestDb.seed();
		context = RuntimeEnvironment.getApplication();
	}

	private ServiceEditAct edit(long id) {
		// The "id" extra selects the service to edit; the first test passes -1 for a new one.
		return Robolectric.buildActivity(ServiceEditAct.class, new Intent(context, ServiceEditAct.class).putExtra("id", id)).setup().get();
	}

	@Test
	public void newServiceTakesNamePriceAndPickedDuration() {
		ServiceEditAct screen = edit(-1);
		((EditText) screen.findViewById(R.id.item_name)).setText("Shave");
		((EditText) screen.findViewById(R.id.price_et)).setText("12,5");
		screen.findViewById(R.id.duration_btn).performClick();
		// The duration button opens a popup window, so the 45-minute button is looked up in the
		// latest popup's content view rather than in the activity.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_rsvDur_45min).performClick();
		// Idling the main looper runs any work the popup click posted before OK is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.ok_btn).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		ContactEntry shave = null;
		for (ContactEntry s : ServiceTable.loadAllServices(screen, db)) {
			if ("Shave".equals(s.getValues().getAsString(context.getString(R.string.tc_srvc_name)))) shave = s;
		}
		assertEquals(12.5, shave.getValues().getAsDouble(context.getString(R.string.tc_srvc_price)), 0.001);
		assertEquals(45, (int) shave.getValues().getAsInteger(context.getString(R.string.tc_srvc_def_dur_mins)));
	}

	@Test
	public void untickingEnabledDisablesTheServiceInThePicker() {
		long id = ServiceTable.loadAllServices(Robolectric.buildActivity(Activity.class).get(), db).get(0).getId();
		ServiceEditAct screen = edit(id);
		((CheckBox) screen.findViewById(R.id.isEnabled_cb)).setChecked(false);
		screen.findViewById(R.id.ok_btn).performClick();

		ContentValues stored = ServiceTable.loadServiceValues(id, context, db);
		assertEquals(0, (int) stored.getAsInteger(context.getString(R.string.tc_srvc_enabled)));
		ServiceSelectAct picker = Robolectric.buildActivity(ServiceSelectAct.class, new Intent(context, ServiceSelectAct.class)).setup().get();
		LinearLayout firstRow = (LinearLayout) ((LinearLayout) picker.findViewById(R.id.text_rows_ll)).getChildAt(0);
		assertFalse(firstRow.getChildAt(0).isEnabled());
	}

	/** A typed price counts once the row is ticked, and a row unticked before the editor returns stays unticked. */
	@Test
	public void pickerKeepsTypedPricesAndUntickedRowsAcrossARebuild() {
		ServiceSelectAct picker = Robolectric.buildActivity(ServiceSelectAct.class, new Intent(context, ServiceSelectAct.class)).setup().get();
		LinearLayout rows = picker.findViewById(R.id.text_rows_ll);
		LinearLayout first = (LinearLayout) rows.getChildAt(0);
		((EditText) ((LinearLayout) first.getChildAt(1)).getChildAt(2)).setText("7");
		((CheckBox) first.getChildAt(0)).setChecked(true);
		((CheckBox) ((LinearLayout) rows.getChildAt(1)).getChildAt(0)).setChecked(true);
		((CheckBox) ((LinearLayout) rows.getChildAt(1)).getChildAt(0)).setChecked(false);
		picker.findViewById(R.id.add_btn).performClick();
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		picker.findViewById(R.id.ok_btn).performClick();

		// The expected "svi" string is the first service's id, then 1, then the typed price as the
		// double 7.0. The second row, ticked and then unticked, must not appear.
		assertEquals(ServiceTable.loadAllServices(picker, db).get(0).getId() + ":1:7.0", shadowOf(picker).getResultIntent().getStringExtra("svi"));
	}
}
