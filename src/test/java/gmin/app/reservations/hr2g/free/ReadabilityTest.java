/*
 * Checks colour contrast for texts the code colours from the theme. For each of seven theme
 * indexes it stores the index in preferences, applies the theme to a bare activity and compares a
 * theme text colour with the default-state colour of a row background. White labels are checked on
 * each of fifteen group colours. A date picker on a 360dp-wide screen must fit its seventh
 * day-name column.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.graphics.ColorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.backup.ThemeUtils;

/** Texts that the code colours from the theme, on the rows that it gives them, in every theme. */
@RunWith(RobolectricTestRunner.class)
public class ReadabilityTest {

    /**
     * Application context; preferences committed through it are read by activities built
     * afterwards.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * calculateContrast gives a ratio from 1 to 21 and throws if the background is not opaque; 3
     * is the pass mark, and the message carries the measured ratio.
     */
    private static void assertReads(String what, int text, int under) {
        double ratio = ColorUtils.calculateContrast(text, under);
        assertTrue(what + " contrast " + ratio, ratio >= 3);
    }

    /**
     * getCurrent picks the selector's drawable for its current, default state; the cast expects a
     * GradientDrawable with a solid colour.
     */
    private static int rowColour(Activity a, int drawable) {
        return ((GradientDrawable) a.getDrawable(drawable).getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void hourServiceAndTimePickerRowsReadInEveryTheme() {
        for (int theme = 0; theme < 7; theme++) {
            // commit writes at once, so the activity built next already sees theme index theme
            // under "athp"/"ati".
            ctx.getSharedPreferences("athp", 0).edit().putInt("ati", theme).commit();
            // get() without setup leaves the activity uncreated; applyUiTheme only needs it as a
            // context to set the theme on.
            Activity a = Robolectric.buildActivity(Activity.class).get();
            ThemeUtils.applyUiTheme(a);
            assertReads("hour row, theme " + theme, ThemeUtils.getThemeAttrColor(a, R.attr.mainCalHourBtnTextColor), rowColour(a, R.drawable.day_hour_selector));
            assertReads("service row, theme " + theme, ThemeUtils.getThemeAttrColor(a, android.R.attr.textColor), rowColour(a, R.drawable.td_row_selector));
            assertReads("time slot, theme " + theme, ThemeUtils.getThemeAttrColor(a, R.attr.timepickerItemOffTextColor), rowColour(a, R.drawable.timepicker_item_off_selector));
        }
    }

    @Test
    public void widgetLabelsReadOnEveryGroupsColour() {
        for (int n = 1; n <= 15; n++) {
            // Colours are looked up by name, cu_group1_lColor to cu_group15_lColor; a missing name
            // gives id 0 and getColor then throws, failing the test.
            assertReads("group " + n, Color.WHITE, ctx.getColor(ctx.getResources().getIdentifier("cu_group" + n + "_lColor", "color", ctx.getPackageName())));
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void datePickerShowsSundayWhole() {
        Intent i = new Intent(ctx, DatePickerAct.class).putExtra("y", 2026).putExtra("m", 11).putExtra("d", 14);
        // visible() attaches the window so layout runs and views get screen positions.
        DatePickerAct picker = Robolectric.buildActivity(DatePickerAct.class, i).setup().visible().get();
        TableRow names = (TableRow) ((TableLayout) picker.findViewById(R.id.month_days_table)).getChildAt(0);
        // Child 6 is the seventh column of the day-name row.
        View sunday = names.getChildAt(6);
        int[] at = new int[2];
        sunday.getLocationOnScreen(at);
        // Its right edge, left position plus width, must not pass the display width in pixels.
        assertTrue(at[0] + sunday.getWidth() <= ctx.getResources().getDisplayMetrics().widthPixels);
    }
}
