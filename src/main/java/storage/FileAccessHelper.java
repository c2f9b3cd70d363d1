package storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;

/**
 * Access to the backup folder (the app's folder on the primary external storage), FileProvider
 * URIs of its files and sharing them. A storage-access request comes back to the caller's
 * onActivityResult with request code 17032.
 */
public class FileAccessHelper {

    /**
     * Callers must pass a result with this code on to handleAccessResult, or the chosen folder's
     * access is not kept.
     */
    public static final int REQUEST_CODE = 17032;

    /** What a storage path is: the storage it lies on and the path itself. */
    public static class PathInfo {
        private final String label;
        private final String detail;

        PathInfo(String label, String detail) {
            this.label = label;
            this.detail = detail;
        }

        public String getLabel() {
            return label;
        }

        public String getDetail() {
            return detail;
        }
    }

    /** Tells whether the backup folder can be written (created when missing). */
    public boolean hasWriteAccess(Context context) {
        // Index 0 is the primary external storage. Its entry is null while that storage is
        // unavailable, which counts as no access.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        if (dirs.length == 0 || dirs[0] == null) return false;
        File backupDir = new File(dirs[0], context.getString(R.string.appSafSubDirName_prefix));
        // This has a side effect: a missing backup folder is created here, so even a plain check
        // can leave an empty folder behind.
        return (backupDir.isDirectory() || backupDir.mkdirs()) && backupDir.canWrite();
    }

    public boolean hasStoragePermission(Context context) {
        return hasWriteAccess(context);
    }

    /** Asks the user for a storage folder; the answer arrives with request code 17032. */
    public void requestWriteAccess(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void requestStoragePermission(Activity activity) {
        requestWriteAccess(activity);
    }

    /** Keeps the access granted by the answer to requestWriteAccess. */
    public void handleAccessResult(Activity activity, Intent data) {
        if (data == null || data.getData() == null) return;
        // Only the read and write bits may be passed on, because takePersistableUriPermission
        // rejects any other flag.
        int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // A SecurityException here leaves the folder without lasting access and is not passed
            // to the caller.
            activity.getContentResolver().takePersistableUriPermission(data.getData(), flags);
        } catch (SecurityException e) {
        }
    }

    public void handleResult(Activity activity, Intent data) {
        handleAccessResult(activity, data);
    }

    /** The FileProvider URI of the file name in the folder dir. */
    public Uri getFileUri(Context context, String dir, String name) {
        // The authority must match the FileProvider declared as the package name plus ".provider".
        // A file outside its configured paths throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(dir, name));
    }

    /** Offers the file to other apps through the system chooser. */
    public void shareFile(Context context, String dir, String fileName) {
        Uri uri = getFileUri(context, dir, fileName);
        Intent target = new Intent(Intent.ACTION_SEND);
        target.setType(context.getContentResolver().getType(uri));
        target.putExtra(Intent.EXTRA_STREAM, uri);
        target.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " - " + fileName);
        // This lets the receiving app read the content URI without storage access of its own.
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(target, context.getString(R.string.text_Send));
        // Starting an activity from a non-activity context needs a new task, otherwise Android
        // throws.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** Names the storage the path lies on: the app's internal storage, an SD card or the device storage. */
    public PathInfo inspect(Activity activity, String path) {
        // The app's private data folder, the parent of getFilesDir(), is checked first.
        if (path.startsWith(activity.getFilesDir().getParent()))
            return new PathInfo(activity.getString(R.string.rptset_app_storage), path);
        File[] dirs = ContextCompat.getExternalFilesDirs(activity, null);
        // The loop starts at 1 because entry 0 is the primary storage and later ones lie on
        // removable volumes. A path matching neither falls to device storage.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && path.startsWith(rootOf(dirs[i])))
                return new PathInfo(activity.getString(R.string.rptset_sd_card), path);
        }
        return new PathInfo(activity.getString(R.string.text_DeviceStorageC), path);
    }

    /** The volume root of an app folder such as /storage/XXXX-XXXX/Android/data/pkg/files. */
    private static String rootOf(File appDir) {
        String p = appDir.getAbsolutePath();
        int i = p.indexOf(File.separator + "Android" + File.separator);
        // E.g. /storage/XXXX-XXXX/Android/data/pkg/files gives /storage/XXXX-XXXX. A path with no
        // Android segment is returned whole.
        return i > 0 ? p.substring(0, i) : p;
    }
}
