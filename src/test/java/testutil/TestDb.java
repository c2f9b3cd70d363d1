package testutil;

import org.robolectric.RuntimeEnvironment;

import app.backup.DatabaseHelper;
import gmin.app.reservations.hr2g.free.CsAppStartActivity;

/** The database as the launcher leaves it. */
public final class TestDb {

    private TestDb() {
    }

    public static DatabaseHelper seed() {
        CsAppStartActivity.setUpDatabase(RuntimeEnvironment.getApplication());
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }
}
