/*
 * Robolectric tests of RemoteConfigLoader: the fetch answer with no server, and the campaign check
 * against the language list and the start and end times in the shared preferences.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import gmin.app.reservations.hr2g.free.R;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigLoaderTest {

    /**
     * The default locale is captured when the test object is built and restored after each test,
     * since tests change it.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    /** With no server the fetch completes from the defaults XML and the callback hears "not in campaign". */
    @Test
    public void defaultsAnswerNotInCampaign() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> answers = new ArrayList<>();
        new RemoteConfigLoader().fetchRemoteConfig(act, m -> answers.add(m.arg1));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Exactly one answer is heard, with arg1 0.
        assertEquals(List.of(0), answers);
    }

    /** The campaign needs the device language in the list and now strictly inside start..end. */
    @Test
    public void campaignNeedsLanguageAndDates() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Locale.setDefault(Locale.GERMAN);
        long now = System.currentTimeMillis();
        // The list holds "en,DE" and the locale is German ("de"), so a match here means the
        // comparison ignores case; the window is one minute either side of now.
        SharedPreferences.Editor e = act.getSharedPreferences(act.getPackageName(), 0).edit()
                .putString(act.getString(R.string.FCMRC_CMTX_101), "en,DE")
                .putLong(act.getString(R.string.FCMRC_CMTX_102), now - 60000)
                .putLong(act.getString(R.string.FCMRC_CMTX_103), now + 60000);
        e.commit();
        assertTrue(new RemoteConfigLoader().isWithinCampaign(act));

        // An end one second in the past closes the window even though the start is still before
        // now.
        e.putLong(act.getString(R.string.FCMRC_CMTX_103), now - 1000).commit();
        assertFalse(new RemoteConfigLoader().isWithinCampaign(act));

        e.putLong(act.getString(R.string.FCMRC_CMTX_103), now + 60000).commit();
        // With the end restored, the French language is not in the list, so the language check
        // alone fails.
        Locale.setDefault(Locale.FRENCH);
        assertFalse(new RemoteConfigLoader().isWithinCampaign(act));
    }
}
