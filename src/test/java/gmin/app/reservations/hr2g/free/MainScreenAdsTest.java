package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class MainScreenAdsTest {

    private static CsAppMl21Activity start() {
        TestDb.seed();
        // AsyncTasks run at once on the calling thread, so background loading ends within setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CsAppMl21Activity act = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        // Runs work posted during setup, such as the ad request, before the checks.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    /** Not ad-free (unpaid): the main screen shows its banner and loads a request through the stand-in. */
    @Test
    public void bannerLoadedWhenNotAdFree() {
        CsAppMl21Activity act = start();
        AdView banner = act.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(banner.getLastRequest());
    }

    /** Back on the main screen shows the exit interstitial with the defaults alone; the screen closes after it. */
    @Test
    public void backShowsTheExitAdThenCloses() {
        CsAppMl21Activity act = start();
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back does not close the screen at once, because the exit ad comes first.
        assertFalse(act.isFinishing());
        // After 700 ms of main-looper time the screen must have closed.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(act.isFinishing());
    }
}
