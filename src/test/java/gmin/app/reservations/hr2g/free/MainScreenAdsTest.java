package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class MainScreenAdsTest {

    /** Not ad-free (unpaid): the main screen shows its banner and loads a request through the stand-in. */
    @Test
    public void bannerLoadedWhenNotAdFree() {
        TestDb.seed();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CsAppMl21Activity act = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        AdView banner = (AdView) act.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertNotNull(banner.getLastRequest());
    }
}
