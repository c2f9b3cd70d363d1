package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;

import org.osmdroid.config.Configuration;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where the map keeps its tiles, and the free space of the storages the app can write to.
 */
public class StorageInfo {

    /** The map's base folder (its tile cache is the "tiles" folder in it), or null when unknown. */
    public static String getStoragePath(Activity activity) {
        // osmdroid's base folder; the "tiles" cache under it is set in MapItemLocationAct.openMap.
        File base = Configuration.getInstance().getOsmdroidBasePath(activity);
        return base == null ? null : base.getAbsolutePath();
    }

    /** Storage name to "free / total" text: the app's own storage, the device storage, SD cards. */
    public static Map<String, String> getFreeMemoryInfo(Activity activity) {
        // LinkedHashMap keeps the insertion order: app storage first, then the device storage,
        // then the cards.
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put(activity.getString(R.string.rptset_app_storage), spaceText(activity, activity.getFilesDir()));
        // The primary storage comes first, then removable ones. A slot is null while its storage
        // is not mounted, and it is skipped.
        File[] dirs = ContextCompat.getExternalFilesDirs(activity, null);
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] == null) continue;
            // Cards are numbered by slot, so the numbers can skip one when a slot is null.
            String name = i == 0 ? activity.getString(R.string.text_DeviceStorageC) : activity.getString(R.string.rptset_sd_card) + " " + i;
            info.put(name, spaceText(activity, dirs[i]));
        }
        return info;
    }

    private static String spaceText(Activity activity, File dir) {
        // getUsableSpace counts only the space this process may write to, so it can be below the
        // free space.
        return Formatter.formatShortFileSize(activity, dir.getUsableSpace()) + " / "
                + Formatter.formatShortFileSize(activity, dir.getTotalSpace());
    }
}
