/*
 * Robolectric tests of AdLoadTask, driven by the exit-ad value stored in the shared preferences
 * and by the purchase flag. Each test builds a fresh activity and AdView, runs the task, then
 * checks what showInterstitial returns and whether a banner was requested.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

import billing.PlayBilling;
import gmin.app.reservations.hr2g.free.R;

@RunWith(RobolectricTestRunner.class)
public class AdLoadTaskTest {

    private Activity act;
    private AdView adView;

    private AdLoadTask load(long exitAdValue) {
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // The remote value is seeded into the preferences file named after the package before the
        // task is made, so the task reads it.
        act.getSharedPreferences(act.getPackageName(), 0).edit()
                .putLong(act.getString(R.string.FCMRC_CMTX_7112), exitAdValue).commit();
        adView = new AdView(act);
        AdLoadTask task = new AdLoadTask(act, new Handler(Looper.getMainLooper()), adView);
        // Runnable::run runs the background part on the test thread, and idling the main looper
        // then delivers anything it posted.
        task.executeOnExecutor(Runnable::run);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    @After
    public void unpaid() {
        // The purchase flag is reset after each test so a bought state does not leak into later
        // tests.
        PlayBilling.setPurchasedForTest(false);
    }

    /** Remote value 0: no exit ad, the caller quits itself. */
    @Test
    public void noExitAdWhenRemoteValueIsZero() {
        AdLoadTask task = load(0);
        assertEquals(1, task.showInterstitial());
        // Waiting 700 ms lets any delayed finish run before the check.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertFalse(act.isFinishing());
    }

    /** Bought: no banner request is made. */
    @Test
    public void purchasedLoadsNoBanner() {
        PlayBilling.setPurchasedForTest(true);
        AdLoadTask task = load(1);
        // No last request means loadAd was never called on the banner.
        assertNull(adView.getLastRequest());
        assertEquals(1, task.showInterstitial());
    }
}
