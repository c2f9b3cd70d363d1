/*
 * Robolectric tests for AlarmAudioService's sound cycle, checked through the music stream volume,
 * the "alen" preference and whether the service stopped itself. The first test registers the
 * default alarm tone with the shadow media player and starts the service. It then expects volume 5
 * with the flag set, a self-stop between 14 and 16 seconds of main-looper time, and after destroy
 * the volume back at 2 with the flag cleared. The second test configures a tone URI the shadow
 * player does not know and expects an immediate stop that changes neither.
 */
package gmin.app.reservations.hr2g.free.rmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import app.backup.AppConfig;
import gmin.app.reservations.hr2g.free.R;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class AlarmAudioServiceTest {

    private Application app;
    private AudioManager audio;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDb.seed();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 2 is the baseline both tests expect to find again, and 5 is what a playing alarm
        // is asserted to set, so any difference shows the service touched the stream.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void tonePlaysAtTheSetVolumeForTheAlertPeriod() {
        // MediaInfo(1000, 0) gives the tone a 1000 ms length and no preparation delay; a data
        // source with no registered info cannot be played by the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AlarmAudioService> sound = Robolectric.buildService(AlarmAudioService.class).create().startCommand(0, 1);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(prefs.getBoolean("alen", false));

        // The two checks bracket the alert period: still running after 14 s of looper time, and
        // stopped by itself once 16 s have passed.
        ShadowLooper.idleMainLooper(14, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(Shadows.shadowOf(sound.get()).isStoppedBySelf());
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(Shadows.shadowOf(sound.get()).isStoppedBySelf());
        sound.destroy();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(prefs.getBoolean("alen", true));
    }

    @Test
    public void unplayableToneStopsAtOnceAndKeepsTheVolume() {
        AppConfig.setConfigValue(app, app.getString(R.string.appCfg_rmdToneUriStr), "content://media/none/1");
        ServiceController<AlarmAudioService> sound = Robolectric.buildService(AlarmAudioService.class).create().startCommand(0, 1);
        // No MediaInfo is registered for this URI, so the stop is expected during startCommand
        // itself, before any looper time passes.
        assertTrue(Shadows.shadowOf(sound.get()).isStoppedBySelf());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(prefs.getBoolean("alen", false));
    }
}
