package testutil;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.backup.AppConfig;
import app.backup.DatabaseHelper;
import app.backup.SyncTriggers;
import app.migration.DatabaseUpgrader;

/** The database as the launcher leaves it (CsAppStartActivity.setUpDatabase's steps). */
public final class TestDb {

    private TestDb() {
    }

    public static DatabaseHelper seed() {
        Context context = RuntimeEnvironment.getApplication();
        new AppConfig(context).initDatabase("en");
        SyncTriggers.createTimestampTable(context);
        SyncTriggers.installTriggers(context);
        new DatabaseUpgrader().upgradeDatabase(context, new DatabaseHelper(context));
        return new DatabaseHelper(context);
    }
}
