package reminder;

import android.content.Context;

import app.backup.AppConfig;

/**
 * Stores the reminder volume the volume dialog sets, under the config key the caller names
 * (the dialog's tag, e.g. appCfg_rmdVolume).
 */
public class VolumeNotifier {

    private final Context context;

    public VolumeNotifier(Context context) {
        this.context = context;
    }

    /**
     * Saves the volume as its decimal text, e.g. 7 as "7". The key is used exactly as the caller
     * passes it.
     */
    public void saveVolume(int volume, String key) {
        AppConfig.setConfigValue(context, key, "" + volume);
    }
}
