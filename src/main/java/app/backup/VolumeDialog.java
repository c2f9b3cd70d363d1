/*
 * Shows a popup with a seek bar scaled to the music stream's maximum volume, saving each change
 * through VolumeNotifier under the given tag and showing the level as a percentage in the title.
 * The dialog state lives in static fields set by showVolumeDialog and read by the shared seek
 * listener, so showVolumeDialog must run before any progress change, and a second call replaces
 * the first call's state. When the popup closes, the last value is posted to the callback in arg1.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import gmin.app.reservations.hr2g.free.R;

import dialog.PopupDialog;
import reminder.VolumeNotifier;

public class VolumeDialog {

    static DatabaseHelper database;
    static int currentVolume;
    static VolumeNotifier volumePrefs;
    static String volumeLabel;
    static Activity activity;
    static VolumeSeekListener seekListener = new VolumeSeekListener();

    private static PopupDialog dialogHelper;
    private static View dialogView;

     public static boolean reportVolume( Handler.Callback callback){

        Handler h = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = currentVolume;
        h.sendMessage(msg);
        return true;
    }

    public static void showVolumeDialog(final Activity context, View anchorVw, DatabaseHelper localDB,
                                        int curVolume, String tag, final Handler.Callback callback){

        activity = context;
        database = localDB;
        currentVolume = curVolume;
        volumeLabel = tag;
        volumePrefs = new VolumeNotifier(context);

        dialogHelper = new PopupDialog();
        dialogHelper.create(context, R.layout.audio_cfg_dlg);
        dialogView = dialogHelper.getContentView();
        PopupWindow w = dialogHelper.getPopupWindow();

        AudioManager audioManager = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        SeekBar barVol = dialogView.findViewById(R.id.vol_sb);
        barVol.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        barVol.setProgress(curVolume);
        // The listener is attached after the initial progress is set, so opening the dialog does
        // not save the starting value.
        barVol.setOnSeekBarChangeListener(seekListener);

        // Integer percentage: a volume of 7 on a bar with maximum 15 shows 700 / 15 = 46 %.
        dialogHelper.setTitle(activity.getString(R.string.text_audioVolume) + "   " + curVolume *100 / barVol.getMax() + " %");

        // Reports on dismiss rather than on each change, so the callback sees only the final
        // level.
        w.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                reportVolume(callback);
            }});

        dialogHelper.show(context, anchorVw,  ThemeUtils.getUiTheme(context));
    }

    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {            }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {            }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            currentVolume = progress;

            // Saved on every change, including those made by code rather than by the user, since
            // fromUser is not checked.
            volumePrefs.saveVolume(currentVolume, volumeLabel);

            dialogHelper.setTitle(activity.getString(R.string.text_audioVolume) + "   " + progress * 100 / seekBar.getMax() +" %");
        }
    }
}
