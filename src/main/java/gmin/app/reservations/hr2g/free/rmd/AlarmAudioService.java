/*
 * Each start reuses one looping player and only re-posts the stop timer, so the tone ends one
 * configured period after the latest start. The music stream volume is saved before playback and
 * put back whenever the player is released. Release happens after a failed start and in onDestroy,
 * which also clears "alen". The service ends through the posted stopTask, stopAlarmSound, or a
 * player that cannot start.
 */
package gmin.app.reservations.hr2g.free.rmd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import app.backup.AppConfig;
import gmin.app.reservations.hr2g.free.R;

/**
 * Plays the reminder tone (appCfg_rmdToneUriStr, the default alarm sound when empty) on the music
 * stream at appCfg_rmdVolume steps for appCfg_alertPeriodMs, then stops itself. While it plays the
 * package preference "alen" is true.
 */
public class AlarmAudioService extends Service {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopTask = new Runnable() {
        public void run() {
            stopSelf();
        }
    };
    private MediaPlayer player;
    /**
     * -1 means no volume to restore; releasePlayer restores any value of 0 or more once.
     */
    private int savedVolume = -1;

    public static void startAlarmSound(Context context) {
        try {
            context.startService(new Intent(context, AlarmAudioService.class));
        } catch (IllegalStateException e) {
            // not allowed to start from the background: the notification still shows
        }
    }

    public static void stopAlarmSound(Context context) {
        context.stopService(new Intent(context, AlarmAudioService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dropping the pending stop first means a second start within the period extends playback
        // instead of ending at the first deadline.
        handler.removeCallbacks(stopTask);
        long periodMs = 15000;
        // A missing or non-numeric value leaves the 15000 ms default.
        try {
            periodMs = Long.parseLong(AppConfig.getConfigValue(this, getString(R.string.appCfg_alertPeriodMs)).trim());
        } catch (Exception e) {
        }
        // A player that already exists keeps playing; only the first start creates one.
        if (player == null && !startPlayer()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        setPlaying(true);
        handler.postDelayed(stopTask, periodMs);
        return START_NOT_STICKY;
    }

    private boolean startPlayer() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try {
            String tone = AppConfig.getConfigValue(this, getString(R.string.appCfg_rmdToneUriStr));
            Uri toneUri = (tone == null || tone.trim().isEmpty()) ? Settings.System.DEFAULT_ALARM_ALERT_URI : Uri.parse(tone);
            // A volume that does not parse lands in the catch, so nothing plays and the service
            // stops. Example: 20 with a stream maximum of 15 sets 15.
            int volume = Integer.parseInt(AppConfig.getConfigValue(this, getString(R.string.appCfg_rmdVolume)).trim());
            // This is read before the volume changes so releasePlayer can restore it.
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    Math.min(volume, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setDataSource(this, toneUri);
            // Looping keeps a short tone sounding for the whole period.
            player.setLooping(true);
            player.prepare();
            player.start();
            return true;
        } catch (Exception e) {
            // Restores the volume even when setDataSource or prepare failed after it was raised.
            releasePlayer(audioManager);
            return false;
        }
    }

    private void releasePlayer(AudioManager audioManager) {
        if (player != null) {
            try {
                // stop can throw for a player that never started; catching it lets release still
                // run.
                player.stop();
            } catch (Exception e) {
            }
            player.release();
            player = null;
        }
        if (savedVolume >= 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            savedVolume = -1;
        }
    }

    private void setPlaying(boolean playing) {
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("alen", playing).apply();
    }

    @Override
    public void onDestroy() {
        // Without this, a pending stopTask could call stopSelf after the service is gone.
        handler.removeCallbacks(stopTask);
        releasePlayer((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        setPlaying(false);
        super.onDestroy();
    }
}
