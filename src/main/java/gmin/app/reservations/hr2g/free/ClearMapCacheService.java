package gmin.app.reservations.hr2g.free;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.Formatter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

/**
 * Measures or empties the map tile folder (extra "FD") in a worker thread. Actions: AGS measure,
 * AER erase, AST stop. Replies by local broadcast package name + ".dc": "ds" the size text, "ci"
 * the bytes to erase, "dc" the bytes erased so far, "df" erasing finished.
 */
public class ClearMapCacheService extends Service {

    private volatile boolean stopped = false;
    private long lastProgressMs = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent == null ? null : intent.getAction();
        // A null intent or action counts as a stop, so "FD" is read only for other actions. Any
        // action besides AST and AER measures.
        if ("AST".equals(action) || action == null) {
            stopped = true;
            stopSelf();
            return START_NOT_STICKY;
        }
        // The "FD" extra must be present, because new File(null) throws a NullPointerException.
        final File folder = new File(intent.getStringExtra("FD"));
        final boolean erase = "AER".equals(action);
        // Cleared so an earlier AST does not cancel this run. An AST that arrives during erase
        // sets it again and ends the loop.
        stopped = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                long size = sizeOf(folder);
                if (erase) {
                    // "ci" goes out before erasing so a listener can measure the later "dc" totals
                    // against it.
                    reply("ci", size);
                    erase(folder, new long[]{0});
                    // Sent even when a stop cut the erase short.
                    reply("df", true);
                } else {
                    reply("ds", Formatter.formatShortFileSize(ClearMapCacheService.this, size));
                }
                // Stops the service only if this was the latest start command.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private long sizeOf(File f) {
        if (!f.isDirectory()) return f.length();
        long size = 0;
        File[] children = f.listFiles();
        if (children != null) for (File child : children) size += sizeOf(child);
        return size;
    }

    /** Deletes what the folder holds (not the folder itself), reporting the bytes deleted. */
    private void erase(File folder, long[] done) {
        File[] children = folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (stopped) return;
            if (child.isDirectory()) erase(child, done);
            else done[0] += child.length();
            // A directory is deleted after its own contents, so it can go once it is empty. A
            // stopped run leaves it in place.
            child.delete();
            // progress at most five times a second
            if (System.currentTimeMillis() - lastProgressMs > 200) {
                lastProgressMs = System.currentTimeMillis();
                reply("dc", done[0]);
            }
        }
    }

    private void reply(String key, Object value) {
        Intent reply = new Intent(getPackageName() + ".dc");
        if (value instanceof String) reply.putExtra(key, (String) value);
        else if (value instanceof Long) reply.putExtra(key, (Long) value);
        else reply.putExtra(key, (Boolean) value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
