/*
 * Checks, under a light theme, that each day-before reminder code resolves to its own clock icon.
 */
package app.backup;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gmin.app.reservations.hr2g.free.R;

@RunWith(RobolectricTestRunner.class)
public class ReminderHelperTest {

    @Test
    public void dayBeforeCodesShowTheirOwnHours() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE);
        int[] hours = {R.attr.ic_clock2_8am_drawable, R.attr.ic_clock2_11am_drawable,
                R.attr.ic_clock2_4pm_drawable, R.attr.ic_clock2_7pm_drawable};
        // Codes 7 to 10 map in order to hours[code - 7]: 7 to 8 am, 8 to 11 am, 9 to 4 pm and 10
        // to 7 pm; the theme is set first so the attributes resolve.
        for (int code = 7; code <= 10; code++) {
            assertEquals(ThemeUtils.getThemeAttrResourceId(context, hours[code - 7]),
                    ReminderHelper.getReminderIcon(context, code));
        }
    }
}
