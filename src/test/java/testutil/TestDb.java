package testutil;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import app.backup.DatabaseHelper;
import gmin.app.reservations.hr2g.free.CsAppStartActivity;

/**
 * The database as the launcher leaves it. FileProvider keeps the folders of the test that used
 * it first in a static cache, so that cache is emptied too.
 */
public final class TestDb {

    private TestDb() {
    }

    public static DatabaseHelper seed() {
        // The private field is replaced by name, so this breaks if FileProvider renames it.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        CsAppStartActivity.setUpDatabase(RuntimeEnvironment.getApplication());
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }
}
