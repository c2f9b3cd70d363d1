/*
 * Shows free-space figures for device storage and the size of an app "tiles" directory, and lets
 * the user erase that directory. The size and erase work runs in ClearMapCacheService, started
 * with Intent actions: "AGS" from onStart to measure, "AER" from the erase button, and "AST" from
 * onDestroy, with "AGS" and "AER" carrying the directory in "FD". The service reports back through
 * a LocalBroadcastManager broadcast whose action is the package name plus ".dc", and the receiver
 * turns its extras into view updates posted through handler. totalBytes, set by the "ci" report,
 * is the base for the erase percentage shown on the button label.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Map;

import app.backup.ThemeUtils;
import storage.FileAccessHelper;

public class DiskSpaceInfoAct extends Activity {
    Activity activity = this;
    /**
     * Created in onCreate; the receiver posts all of its view changes through it.
     */
    Handler handler = null;
    String tilesPath = "";
    /**
     * Total size from the "ci" extra; 0 means not yet known, and "dc" progress is ignored until it
     * is set.
     */
    long totalBytes = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyDialogTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.disk_space_act);

        handler = new Handler();

        tilesPath = StorageInfo.getStoragePath(activity);
        // With no storage path, setup stops before the path label, the erase listener and the
        // receiver are installed.
        if(tilesPath == null || tilesPath.isEmpty()) return;

        // Appends the tiles folder unless the path already ends with it, so "/a/b" becomes
        // "/a/b/tiles" while "/a/b/tiles" is kept as is.
        if(!tilesPath.endsWith(File.separator + "tiles")) tilesPath += File.separator + "tiles";

        FileAccessHelper fileAccessHelper = new FileAccessHelper();
        FileAccessHelper.PathInfo fileAccessHelperPathInfo = fileAccessHelper.inspect(activity, tilesPath);
        ((TextView) findViewById(R.id.tilesDirPath_lbl)).setText("(" + " " + fileAccessHelperPathInfo.getLabel()
            + " )\n" + fileAccessHelperPathInfo.getDetail());

        activity.findViewById(R.id.eraseBuffer_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button and showing the spinner blocks a second erase request until
                // the receiver re-enables it on a "ds" or "df" report.
                findViewById(R.id.eraseBuffer_btn).setEnabled(false);
                ((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setTextColor(0xffC0C0C0);

                ((TextView) (findViewById(R.id.tempBufferSize_tv))).setVisibility(View.GONE);
                ((ProgressBar) (findViewById(R.id.calcMemSizeProgress_pb))).setVisibility(View.VISIBLE);

                //ClearMapCacheService
                Intent intent = new Intent(activity, ClearMapCacheService.class);
                intent.setAction("AER"); //AER - clear tiles directory
                intent.putExtra("FD", new String(tilesPath));

                activity.startService(intent);
            }
        });

        //register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(getApplicationContext().getPackageName() + ".dc"));
    }

    @Override
    protected void onDestroy() {
        // Unregistering before sending "AST" means later broadcasts from the service no longer
        // reach this activity.
        if(receiver != null)
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);

        //stop
        Intent intent = new Intent(activity, ClearMapCacheService.class);
        intent.setAction("AST");
        activity.startService(intent);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start refreshes the free-space table and asks for a new size, hiding the size text
        // behind the progress bar until a "ds" report arrives.
        populateTable();

        ((TextView) activity.findViewById(R.id.tempBufferSize_tv)).setText("0 B");
        ((TextView) (findViewById(R.id.tempBufferSize_tv))).setVisibility(View.GONE);
        ((ProgressBar) (findViewById(R.id.calcMemSizeProgress_pb))).setVisibility(View.VISIBLE);

        //calc app temp buffer size
        Intent intent = new Intent(activity, ClearMapCacheService.class);
        intent.setAction("AGS");//get size
        intent.putExtra("FD", new String(tilesPath));

        activity.startService(intent);
    }


    //-------------------
    //---inner objects---
    //-------------------
    //-------------------
    //--service receiver
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Ignores any action other than the one registered in onCreate.
            if(!intent.getAction().equals(getApplicationContext().getPackageName() + ".dc")) return;

            // The "ds" extra carries the size as display text and is handled apart from the chain
            // below, so one broadcast can carry it together with "ci", "dc" or "df".
            if(intent.hasExtra("ds")) {
                final String t = intent.getStringExtra("ds");

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.eraseBuffer_btn).setEnabled(true);
                        ((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setTextColor(
                                ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_d1)
                        );
                        ((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setText(activity.getString(R.string.text_Erase));

                        ((ProgressBar) (findViewById(R.id.calcMemSizeProgress_pb))).setVisibility(View.GONE);
                        ((TextView) (findViewById(R.id.tempBufferSize_tv))).setVisibility(View.VISIBLE);
                        ((TextView) (findViewById(R.id.tempBufferSize_tv))).setText(t);
                    }

                });
            }

            if(intent.hasExtra("ci")) {//calculated initial size
                // Stored before any progress is computed; the label restarts at 0 %.
                totalBytes = intent.getLongExtra("ci", 0);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setText("0 %");
                    }
                });
            } else
            if(intent.hasExtra("dc")) {//progress
                // Skipping progress until a total is known avoids dividing by zero below.
                if(totalBytes == 0) return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The extra is read when the runnable runs, and a reported 0 is shown as
                        // about 1 %; for example, totalBytes 1000 gives 10 * 100 / 1000 = 1 %, and
                        // 250 of 1000 gives 25 %.
                        long deleteProgress = intent.getLongExtra("dc", -1);

                        if(deleteProgress == 0) deleteProgress = totalBytes / 100;

                        ((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setText((deleteProgress * 100 / totalBytes) + " %");
                    }
                });

                return;
            } else
            if(intent.hasExtra("df")) {//deleted all
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After a full erase the button is re-enabled and the size is shown as "0
                        // B" without asking the service again.
                        findViewById(R.id.eraseBuffer_btn).setEnabled(true);
                        ((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setTextColor(
                                0xffCC9999
                        );
                        ((TextView) (findViewById(R.id.eraseBuffer_btn_label))).setText(activity.getString(R.string.text_Erase));

                        ((ProgressBar) (findViewById(R.id.calcMemSizeProgress_pb))).setVisibility(View.GONE);
                        ((TextView) (findViewById(R.id.tempBufferSize_tv))).setVisibility(View.VISIBLE);
                        ((TextView) (findViewById(R.id.tempBufferSize_tv))).setText("0 B");
                        ((TextView) (findViewById(R.id.tempBufferSize_tv))).invalidate();
                    }
                });
            }
        }
    };
    //--end service receiver
    //------------------------

    private void populateTable() {
        // Cleared first because onStart calls this on every start; each map entry becomes one row
        // with a key label and a value label, in the map's iteration order.
        TableLayout tl = findViewById(R.id.freememTbl_tl);
        tl.removeAllViews();

        for (Map.Entry<String, String> entry : StorageInfo.getFreeMemoryInfo(activity).entrySet()) {
            TableRow tr = new TableRow(activity);
            TextView tvw = new TextView(activity);
            tvw.setTextAppearance(activity,R.style.dataForm_labelStyle);
            tvw.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
            tvw.setText(entry.getKey());
            tr.addView(tvw);

            tvw = new TextView(activity);
            tvw.setTextAppearance(activity,R.style.dataForm_labelStyle);
            tvw.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
            tvw.setText(entry.getValue());
            tr.addView(tvw);

            ((TableLayout) findViewById(R.id.freememTbl_tl)).addView(tr);
        }

        ((TableLayout) findViewById(R.id.freememTbl_tl)).invalidate();
    }

}
