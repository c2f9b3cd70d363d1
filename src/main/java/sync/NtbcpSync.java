package sync;

import android.app.Activity;
import android.content.Context;

import app.backup.AppConfig;
import app.backup.BackupManager2;
import app.backup.DatabaseHelper;
import app.backup.SyncTriggers;
import gmin.app.reservations.hr2g.free.R;

/**
 * The automatic backup on exit: writes a backup zip into the backup folder in the background and
 * marks the database as uploaded, so the next exit finds nothing pending.
 */
public class NtbcpSync {

    public Thread run(Activity activity) {
        // The application context keeps the worker from holding the activity after it closes.
        final Context context = activity.getApplicationContext();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper dbHelper = new DatabaseHelper(context);
                // The time is taken before the backup starts, so changes made while it runs stay
                // newer than the mark and remain pending.
                long started = System.currentTimeMillis();
                String bcpPath = AppConfig.getConfigValue(context, context.getString(R.string.app_cfg_param_bcp_path));
                // The mark is set only when createBackup returns non-null; on null the database
                // keeps its earlier mark.
                if (BackupManager2.createBackup(bcpPath, context, dbHelper, false) != null) {
                    SyncTriggers.setUploadTimestamp(context, dbHelper, started);
                }
            }
        });
        worker.start();
        // The thread is returned so the caller can wait on the backup.
        return worker;
    }
}
