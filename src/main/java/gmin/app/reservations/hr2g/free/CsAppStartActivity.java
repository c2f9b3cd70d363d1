package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

import app.backup.AppConfig;
import app.backup.DatabaseHelper;
import app.backup.SyncTriggers;
import app.migration.DatabaseUpgrader;

/**
 * The launcher: makes sure the database holds its tables, seed rows, triggers and later
 * columns, then opens the main screen. Each step leaves an existing database as it is.
 */
public class CsAppStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the application context, because setUpDatabase is static and this activity finishes
        // at once.
        setUpDatabase(getApplicationContext());

        startActivity(new Intent(this, CsAppMl21Activity.class));
        // Finished so that Back from the main screen leaves the app instead of returning here.
        finish();
    }

    /** Creates and seeds the tables, then the sync triggers, then the upgrades, in that order. */
    public static void setUpDatabase(Context context) {
        new AppConfig(context).initDatabase(Locale.getDefault().getLanguage());
        SyncTriggers.createTimestampTable(context);
        SyncTriggers.installTriggers(context);
        // Runs last, once the tables exist, to add the later columns.
        new DatabaseUpgrader().upgradeDatabase(context, new DatabaseHelper(context));
    }
}
