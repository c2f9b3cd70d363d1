/*
 * Tests the time picker activity, which is opened by picker with start hour "h", start minute "m"
 * and, optionally, an "svi" index. The tests check how the header formats in 12-hour mode, what OK
 * returns when an index is given, and that OK does not finish the activity without one.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimePickerDlgActTest {

	private TimePickerDlgAct picker(int h, int m, boolean withIndex) {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, TimePickerDlgAct.class).putExtra("h", h).putExtra("m", m);
		// The index value 2 is what okReturnsTheChoiceWithTheStartValuesAndTheIndex expects back.
		if (withIndex) intent.putExtra("svi", 2);
		return Robolectric.buildActivity(TimePickerDlgAct.class, intent).setup().get();
	}

	@Test
	public void twelveHourHeaderShowsAmAndPm() {
		// The Robolectric system setting switches the device to 12-hour time before the pickers
		// are created. For example, 15:05 becomes "3:05 PM" and 9:05 becomes "9:05 AM".
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
		assertEquals("3:05 PM", ((TextView) picker(15, 5, true).findViewById(R.id.hdr_time_tv)).getText().toString());
		assertEquals("9:05 AM", ((TextView) picker(9, 5, true).findViewById(R.id.hdr_time_tv)).getText().toString());
	}

	@Test
	public void okReturnsTheChoiceWithTheStartValuesAndTheIndex() {
		TimePickerDlgAct picker = picker(8, 30, true);
		// No time is changed before OK, so the result must carry the start values: 8 under "fh"
		// and 30 under "m".
		picker.findViewById(R.id.dlg_ok_btn).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(2, result.getIntExtra("svi", -1));
		assertEquals(8, result.getIntExtra("fh", -1));
		assertEquals(30, result.getIntExtra("m", -1));
	}

	@Test
	public void withoutAnIndexOkGivesNoResult() {
		TimePickerDlgAct picker = picker(8, 30, false);
		picker.findViewById(R.id.dlg_ok_btn).performClick();
		// Without "svi", OK leaves the activity open, so it is not finishing.
		assertEquals(false, picker.isFinishing());
	}
}
