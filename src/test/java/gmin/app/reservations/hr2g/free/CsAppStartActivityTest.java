/*
 * Checks the launcher's first-run setup on an empty Robolectric database: it starts the main
 * screen, finishes, and leaves rows in each listed table plus default config values. A second run
 * over an existing database must not change any table's row count, and a language-only locale must
 * still complete the setup with the default payment unit. Row counts come from rowCounts, which
 * the tests compare or inspect after the setup under test.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import app.backup.AppConfig;
import app.backup.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class CsAppStartActivityTest {

    /**
     * Lists each table in sqlite_master except names starting with android or sqlite and maps each
     * name to its COUNT(*); the insertion-ordered map keeps the order the catalogue returns.
     */
    private static Map<String, Long> rowCounts(Context context) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Map<String, Long> counts = new LinkedHashMap<>();
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null);
        while (tables.moveToNext()) {
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + tables.getString(0), null);
            c.moveToFirst();
            counts.put(tables.getString(0), c.getLong(0));
            c.close();
        }
        tables.close();
        return counts;
    }

    /** A fresh start seeds every table and the config, then opens the main screen. */
    @Test
    public void firstStartSeedsTheDatabaseAndOpensTheMainScreen() {
        Activity launcher = Robolectric.buildActivity(CsAppStartActivity.class).setup().get();
        Context context = RuntimeEnvironment.getApplication();

        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(CsAppMl21Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        Map<String, Long> counts = rowCounts(context);
        for (int table : new int[]{R.string.db_tbl_config, R.string.db_tbl_servant, R.string.db_tbl_user,
                R.string.db_tbl_service, R.string.db_tbl_appointment, R.string.db_tbl_todotask, R.string.tbl_timestamp}) {
            String name = context.getString(table);
            assertTrue(name + " is seeded", counts.containsKey(name) && counts.get(name) > 0);
        }
        // The servant table is seeded with exactly 15 groups.
        assertEquals(15L, (long) counts.get(context.getString(R.string.db_tbl_servant)));
        assertEquals("10:00", AppConfig.getConfigValue(context, context.getString(R.string.app_cfg_param_show_from_hour)));
        assertEquals("7", AppConfig.getConfigValue(context, context.getString(R.string.app_cfg_param_view_days)));
        // The slot size is only required to be positive, not a given value.
        assertTrue(Integer.parseInt(AppConfig.getConfigValue(context, context.getString(R.string.app_cfg_param_time_slot_size))) > 0);
    }

    /** Each setup step leaves an existing database as it is. */
    @Test
    public void secondStartAddsNoRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Setup runs once directly, then the launcher runs it again; equal maps mean no table
        // gained or lost rows.
        CsAppStartActivity.setUpDatabase(context);
        Map<String, Long> first = rowCounts(context);
        Robolectric.buildActivity(CsAppStartActivity.class).setup();
        assertEquals(first, rowCounts(context));
    }

    /** A locale without a country gets the default payment unit, and the setup goes on to the end. */
    @Test
    @Config(qualifiers = "de")
    public void firstStartOnALocaleWithoutCountryUsesTheDefaultPaymentUnit() {
        Context context = RuntimeEnvironment.getApplication();
        CsAppStartActivity.setUpDatabase(context);
        assertEquals(context.getString(R.string.text_defaultPayUnit),
                AppConfig.getConfigValue(context, context.getString(R.string.appCfg_paymentUnits)));
        // Checked next to the payment unit as a second value the setup writes on this locale.
        assertEquals("1", AppConfig.getConfigValue(context, context.getString(R.string.appCfg_targetOnMapEnabled)));
    }
}
