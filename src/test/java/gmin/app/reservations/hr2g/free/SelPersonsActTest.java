/*
 * Tests the customer picker screen on the seeded database. The picker opens through open with
 * fixed "ct" and "svi" extras and a string of preselected ids. One test finds a customer with a
 * phone number, preselects them and checks that OK returns that number under "iss" with "svi"
 * unchanged. The other checks that cancel finishes with no result.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class SelPersonsActTest {

	private Context context;
	private DatabaseHelper db;

	@Before
	public void setUp() {
		db = TestDb.seed();
		context = RuntimeEnvironment.getApplication();
	}

	private SelPersonsAct open(String ids) {
		// The "svi" value 3 passed here is the one the first test expects back in the result.
		Intent intent = new Intent(context, SelPersonsAct.class).putExtra("ct", 1).putExtra("svi", 3).putExtra("idss", ids);
		return Robolectric.buildActivity(SelPersonsAct.class, intent).setup().get();
	}

	@Test
	public void okReturnsThePhonesOfThePreselectedCustomers() {
		ContactEntry first = null;
		for (ContactEntry ce : ContactHelper.loadSummaries(Robolectric.buildActivity(Activity.class).get(), db)) {
			String tel = ce.getValues().getAsString(context.getString(R.string.tc_user_tel_no));
			if (first == null && tel != null && !tel.isEmpty()) first = ce;
		}
		// The id is turned into a string because "idss" carries a string.
		SelPersonsAct screen = open("" + first.getId());
		screen.findViewById(R.id.ok_btn).performClick();

		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(first.getValues().getAsString(context.getString(R.string.tc_user_tel_no)), result.getStringExtra("iss"));
		assertEquals(3, result.getIntExtra("svi", -1));
	}

	@Test
	public void cancelClosesWithoutAResult() {
		SelPersonsAct screen = open("");
		screen.findViewById(R.id.cancel_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals(true, screen.isFinishing());
	}
}
