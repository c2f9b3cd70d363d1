/*
 * Robolectric tests of the web-calendar update gate, the connectivity monitor service and the
 * backup taken when the main screen is left. Before each test, setUp seeds the database through
 * TestDb and stores a company name under the web-calendar config key. The tests drive the app
 * through WebCalSyncHelper timestamps, connectivity broadcasts delivered on the main looper, and
 * back-key events. They check the results through Robolectric shadows and the zip files in the
 * configured backup folder.
 */
package gmin.app.reservations.hr2g.free.webcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.backup.AppConfig;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.SyncTriggers;
import app.backup.WebCalSyncHelper;
import gmin.app.reservations.hr2g.free.ConnMonitorSrvc;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class SrvcWebCalTest {

    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = TestDb.seed();
        AppConfig.setConfigValue(app, app.getString(R.string.appCfg_webCal_coName), "Shop");
    }

    /** A change records a pending update, but the unlicensed install starts no publishing. */
    @Test
    public void unlicensedUpdateSendsNothing() {
        assertTrue(SrvcWebCal.isConfigured(app));
        // Recording an update time is what makes hasPendingCoUpdate answer true below.
        new WebCalSyncHelper().saveLastUpdate(app, System.currentTimeMillis(), 1);

        assertTrue(WebCalSyncHelper.hasPendingCoUpdate(app));
        // getNextStartedService gives null when no startService call was recorded on the
        // application.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The monitor listens for connectivity while updates are pending, through the same gate. */
    @Test
    public void monitorRegistersTheReceiverAndStopsWhenNothingIsPending() {
        // The update is made pending first, so the monitor has a reason to keep running once
        // started.
        new WebCalSyncHelper().saveLastUpdate(app, System.currentTimeMillis(), 2);
        // Calling create and then startCommand runs the service lifecycle on the test thread, with
        // this intent passed to onStartCommand.
        ConnMonitorSrvc service = Robolectric.buildService(ConnMonitorSrvc.class,
                new Intent("ConnMonitorSrvc:start").putExtra("db", true)).create().startCommand(0, 1).get();

        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        assertFalse(shadowOf(service).isStoppedBySelf());
        // sendBroadcast only queues delivery; the idle on the next line runs the receiver before
        // the assertions.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With the update still pending, the connectivity event starts no service either.
        assertNull(shadowOf(app).getNextStartedService());

        // The grid time is one second after the update time saved above, so the next broadcast
        // finds nothing pending and the service stops itself.
        new WebCalSyncHelper().saveLastSuccessfulGridUpdate(app, System.currentTimeMillis() + 1000);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private File[] backups(File dir) {
        // Only names ending in the backup zip suffix count, so other files in the folder are
        // ignored.
        return dir.listFiles((d, name) -> name.endsWith(app.getString(R.string.text_bcp_zipFileSuffix)));
    }

    private void exitMainScreen() {
        // setup runs create, start and resume, and idling the looper lets posted startup work
        // finish before the back key is sent.
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** With the auto-backup on, an exit after a change writes one backup; the next exit none. */
    @Test
    public void exitWritesOneBackupWhileChangesArePending() throws Exception {
        File dir = new File(AppConfig.getConfigValue(app, app.getString(R.string.app_cfg_param_bcp_path)));
        // The test turns on the "ntbcp" flag in the package-named preferences, the auto-backup
        // switch.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putBoolean("ntbcp", true).commit();
        // Deleting every contact is the change that leaves an upload pending before the exit.
        ContactHelper.deleteAll(Robolectric.buildActivity(CsAppMl21Activity.class).get(), db);
        assertTrue(SyncTriggers.hasPendingUpload(app, db));

        exitMainScreen();
        // The backup finishes off the test thread, so this polls every 100 ms for at most 100
        // tries, about 10 seconds.
        for (int i = 0; i < 100 && SyncTriggers.hasPendingUpload(app, db); i++) {
            Thread.sleep(100);
        }
        assertFalse(SyncTriggers.hasPendingUpload(app, db));
        assertEquals(1, backups(dir).length);

        // Deleting the first backup lets the second exit be checked against an empty folder.
        backups(dir)[0].delete();
        exitMainScreen();
        // A fixed wait, since with nothing pending there is no state change to poll for.
        Thread.sleep(500);
        assertEquals(0, backups(dir).length);
    }
}
