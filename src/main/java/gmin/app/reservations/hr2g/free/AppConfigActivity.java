/*
 * Shows and edits the app's settings screen. onResume and every save path end in refresh, which
 * rereads the whole config into settings and rewrites each button and check box from that
 * snapshot; config reads only the snapshot, so a stored value is seen there after the next
 * refresh. Table arrays tie buttons to dialog modes, config keys and stored values, so one shared
 * listener serves each group. Dialog answers come back through Handler callbacks and picker
 * activities through onActivityResult. The backup password, auto-backup flag and grid-line flag
 * live in SharedPreferences, the rest in the AppConfig store.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import java.io.File;
import java.util.ArrayList;

import app.backup.AppConfig;
import app.backup.BackupManager2;
import app.backup.DatabaseHelper;
import app.backup.EditDialogHelper;
import app.backup.FileMenu;
import app.backup.ItemListDialog;
import app.backup.SmsLogReader;
import app.backup.ThemeUtils;
import app.backup.VolumeDialog;
import app.backup.WebCalSyncHelper;
import storage.FileAccessHelper;

/**
 * The settings: theme, calendar grid, labels, GSM use, texts and templates, reminder sound,
 * web-calendar company data, auto-backup; backup, restore, the backup file browser, disk space
 * and the SMS log.
 */
public class AppConfigActivity extends Activity {

    /**
     * Request codes that onActivityResult uses to tell the pickers apart; it also checks
     * FileAccessHelper.REQUEST_CODE first, so a clash with that value would send a result to the
     * wrong branch.
     */
    static final int FROM_HOUR_REQUEST = 7101, TO_HOUR_REQUEST = 7102, TONE_REQUEST = 7103, RESTORE_REQUEST = 7104;

    /** The buttons opening an ItemListDialog, with its mode and title. */
    static final int[][] LIST_BUTTONS = {
            {R.id.cfg_timeslot_btn, ItemListDialog.MODE_TIMESLOT, R.string.rptset_cfg_timeslot},
            {R.id.cfg_keep_days_btn, ItemListDialog.MODE_DELETE_AFTER, R.string.rptset_cfg_keep_days},
            {R.id.cfg_view_days_btn, ItemListDialog.MODE_WEEKS, R.string.rptset_cfg_view_days},
            {R.id.cfg_label_btn, ItemListDialog.MODE_BUTTON_TEXT, R.string.rptset_cfg_label},
            {R.id.cfg_wc_label_btn, ItemListDialog.MODE_LABEL_TYPE, R.string.rptset_cfg_wc_label},
    };

    /** The ItemListDialog items: item id, the button showing it, its config key and stored value. */
    static final Object[][] LIST_ITEMS = {
            {R.id.btn_timeslot_5, R.id.cfg_timeslot_btn, R.string.app_cfg_param_time_slot_size, "5"},
            {R.id.btn_timeslot_10, R.id.cfg_timeslot_btn, R.string.app_cfg_param_time_slot_size, "10"},
            {R.id.btn_timeslot_15, R.id.cfg_timeslot_btn, R.string.app_cfg_param_time_slot_size, "15"},
            {R.id.btn_timeslot_20, R.id.cfg_timeslot_btn, R.string.app_cfg_param_time_slot_size, "20"},
            {R.id.btn_timeslot_30, R.id.cfg_timeslot_btn, R.string.app_cfg_param_time_slot_size, "30"},
            {R.id.btn_timeslot_60, R.id.cfg_timeslot_btn, R.string.app_cfg_param_time_slot_size, "60"},
            {R.id.btn_keep_day, R.id.cfg_keep_days_btn, R.string.app_cfg_param_keep_days, "DAY"},
            {R.id.btn_keep_week, R.id.cfg_keep_days_btn, R.string.app_cfg_param_keep_days, "WEEK"},
            {R.id.btn_keep_month, R.id.cfg_keep_days_btn, R.string.app_cfg_param_keep_days, "MONTH"},
            {R.id.btn_keep_year, R.id.cfg_keep_days_btn, R.string.app_cfg_param_keep_days, "YEAR"},
            {R.id.btn_keep_always, R.id.cfg_keep_days_btn, R.string.app_cfg_param_keep_days, "ALWAYS"},
            {R.id.btn_weeks_1, R.id.cfg_view_days_btn, R.string.app_cfg_param_view_days, "7"},
            {R.id.btn_weeks_2, R.id.cfg_view_days_btn, R.string.app_cfg_param_view_days, "14"},
            {R.id.btn_weeks_month, R.id.cfg_view_days_btn, R.string.app_cfg_param_view_days, "31"},
            {R.id.btn_label_title, R.id.cfg_label_btn, R.string.app_cfg_param_use_as_label, R.integer.OPT_LABEL_USE_TITLE},
            {R.id.btn_label_name, R.id.cfg_label_btn, R.string.app_cfg_param_use_as_label, R.integer.OPT_LABEL_USE_NAME},
            {R.id.btn_wclabel_default, R.id.cfg_wc_label_btn, R.string.appCfg_webCal_labelType, R.string.webCal_labelType_DEFAULT},
            {R.id.btn_wclabel_title, R.id.cfg_wc_label_btn, R.string.appCfg_webCal_labelType, "TITLE"},
            {R.id.btn_wclabel_name, R.id.cfg_wc_label_btn, R.string.appCfg_webCal_labelType, "NAME"},
    };

    /** The buttons editing a text setting, with its config key and title. */
    static final int[][] TEXT_BUTTONS = {
            {R.id.cfg_sms_sign_btn, R.string.app_cfg_param_sms_sign, R.string.rptset_cfg_sms_sign},
            {R.id.cfg_payment_units_btn, R.string.appCfg_paymentUnits, R.string.rptset_cfg_payment_units},
            {R.id.cfg_wc_name_btn, R.string.appCfg_webCal_coName, R.string.rptset_cfg_wc_name},
            {R.id.cfg_wc_descr_btn, R.string.appCfg_webCal_coDescr, R.string.text_Description},
            {R.id.cfg_wc_tel_btn, R.string.appCfg_webCal_coTel, R.string.text_tel_no},
            {R.id.cfg_wc_email_btn, R.string.appCfg_webCal_coEma, R.string.text_email},
    };

    /**
     * A button's index, 0 to 4, is sent as the "md" extra, so this order decides which template
     * each button edits.
     */
    static final int[] TEMPLATE_BUTTONS = {R.id.cfg_tmpl0_btn, R.id.cfg_tmpl1_btn, R.id.cfg_tmpl2_btn, R.id.cfg_tmpl3_btn, R.id.cfg_tmpl4_btn};

    /**
     * Box i stands for day number i + 1 in the comma list stored as the shown days, so the order
     * must follow the day numbers.
     */
    static final int[] DAY_BOXES = {R.id.cfg_day1_cb, R.id.cfg_day2_cb, R.id.cfg_day3_cb, R.id.cfg_day4_cb,
            R.id.cfg_day5_cb, R.id.cfg_day6_cb, R.id.cfg_day7_cb};

    /**
     * Must stay in ascending order, because the alert button's loop takes the first length above
     * the stored one.
     */
    static final int[] ALERT_SECONDS = {5, 15, 30, 60};

    /**
     * Alias for this, needed inside the anonymous listeners, where this is the listener itself.
     */
    Activity activity = this;
    /**
     * Opened in onCreate, closed in onDestroy, and lent to the volume dialog, the SMS log, backup
     * and restore.
     */
    DatabaseHelper dbHelper;
    SharedPreferences prefs;
    /**
     * Snapshot filled by refresh; it stays null until the first onResume, so config must not run
     * before then.
     */
    ContentValues settings;
    /** The config key the open text dialog edits, or 0 for the backup password. */
    int editedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and window feature are set before setContentView; requestWindowFeature throws once
        // content has been added.
        ThemeUtils.applyUiTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.app_config_act);
        // Set up front, so the caller gets RESULT_OK however the screen is left.
        setResult(RESULT_OK);

        dbHelper = new DatabaseHelper(activity);
        prefs = getSharedPreferences(getPackageName(), 0);

        // One listener serves every list button: it finds the row by view id and opens the dialog
        // with that row's mode and title, and the choice comes back to listCallback.
        View.OnClickListener listClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int[] b : LIST_BUTTONS)
                    if (b[0] == v.getId()) ItemListDialog.showItemList(activity, v, getString(b[2]), b[1], listCallback);
            }
        };
        for (int[] b : LIST_BUTTONS) findViewById(b[0]).setOnClickListener(listClick);

        View.OnClickListener textClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int[] b : TEXT_BUTTONS)
                    if (b[0] == v.getId()) {
                        // textCallback receives only the new text, so the key it must write to is
                        // kept here.
                        editedKey = b[1];
                        EditDialogHelper.showNameEditDialog(activity, v, getString(b[2]), config(editedKey), textCallback);
                    }
            }
        };
        for (int[] b : TEXT_BUTTONS) findViewById(b[0]).setOnClickListener(textClick);

        View.OnClickListener templateClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EditMessageTemplatesAct.class);
                // Passes the index of the tapped button, 0 to 4, as the template to edit.
                for (int i = 0; i < TEMPLATE_BUTTONS.length; i++) if (TEMPLATE_BUTTONS[i] == v.getId()) intent.putExtra("md", i);
                startActivity(intent);
            }
        };
        for (int id : TEMPLATE_BUTTONS) findViewById(id).setOnClickListener(templateClick);

        // Any box click saves all boxes, since saveBoxes rebuilds each value from the full set of
        // boxes rather than from the one clicked.
        View.OnClickListener boxClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBoxes();
            }
        };
        for (int id : DAY_BOXES) findViewById(id).setOnClickListener(boxClick);
        findViewById(R.id.cfg_use_gsm_cb).setOnClickListener(boxClick);
        findViewById(R.id.cfg_autobackup_cb).setOnClickListener(boxClick);
        findViewById(R.id.cfg_grid_lines_cb).setOnClickListener(boxClick);

        findViewById(R.id.cfg_theme_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThemeUtils.switchUiTheme(activity);
            }
        });
        findViewById(R.id.cfg_from_hour_btn).setOnClickListener(hourClick);
        findViewById(R.id.cfg_to_hour_btn).setOnClickListener(hourClick);
        findViewById(R.id.cfg_tone_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Offers both alarm and notification sounds; the pick is stored in
                // onActivityResult under TONE_REQUEST.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_NOTIFICATION);
                startActivityForResult(intent, TONE_REQUEST);
            }
        });
        findViewById(R.id.cfg_volume_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored volume must be a whole-number string for parseInt; the dialog gets
                // the key and the database helper, and refreshCallback only redraws.
                VolumeDialog.showVolumeDialog(activity, v, dbHelper, Integer.parseInt(config(R.string.appCfg_rmdVolume)),
                        getString(R.string.appCfg_rmdVolume), refreshCallback);
            }
        });
        findViewById(R.id.cfg_alert_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // steps through the lengths, after the longest back to the shortest
                int seconds = ALERT_SECONDS[0];
                // For example a stored 15000 ms gives 30; a stored 7000 gives 15; a stored 60000
                // matches nothing and falls back to 5. The 1000L keeps the comparison in long.
                for (int s : ALERT_SECONDS) if (s * 1000L > Long.parseLong(config(R.string.appCfg_alertPeriodMs))) { seconds = s; break; }
                AppConfig.setConfigValue(activity, getString(R.string.appCfg_alertPeriodMs), "" + seconds * 1000);
                refresh();
            }
        });
        findViewById(R.id.cfg_password_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resource ids are never 0, so 0 cannot clash with a config key and marks the
                // password instead.
                editedKey = 0;
                EditDialogHelper.showNameEditDialog(activity, v, getString(R.string.text_NewPasswordC),
                        prefs.getString(getString(R.string.appBackupPass_shPrefName), ""), textCallback);
            }
        });
        findViewById(R.id.cfg_backup_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backup();
            }
        });
        findViewById(R.id.cfg_restore_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked zip's URI comes back in onActivityResult and is handed to
                // restoreBackup there.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("application/zip");
                startActivityForResult(intent, RESTORE_REQUEST);
            }
        });
        findViewById(R.id.cfg_files_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFiles();
            }
        });
        findViewById(R.id.cfg_disk_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, DiskSpaceInfoAct.class));
            }
        });
        findViewById(R.id.cfg_smslog_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log is read on the click itself and shown as plain message text.
                new AlertDialog.Builder(activity).setMessage(SmsLogReader.readSmsLog(activity, new AppConfig(activity), dbHelper))
                        .setPositiveButton(R.string.text_ok, null).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first show and on return from the template, time-picker and disk screens, so
        // values changed there appear.
        refresh();
    }

    @Override
    protected void onDestroy() {
        // The helper is closed before super.onDestroy, since this activity opened it.
        dbHelper.close();
        super.onDestroy();
    }

    /** A setting as last read by refresh. */
    private String config(int keyId) {
        // Reads the snapshot, not the store, and gives null for a key the snapshot lacks.
        return settings.getAsString(getString(keyId));
    }

    /** The value an ItemListDialog item stores. */
    private String itemValue(Object value) {
        // A table value is either a literal string or a resource id; integer resources become
        // decimal text, and other ids go through getString, as with the web-calendar default
        // label.
        if (value instanceof String) return (String) value;
        int id = (Integer) value;
        return getResources().getResourceTypeName(id).equals("integer") ? "" + getResources().getInteger(id) : getString(id);
    }

    /** Shows every setting's current value. */
    void refresh() {
        // Reread first, because every line below reads the snapshot.
        settings = AppConfig.readConfig(activity);
        ThemeUtils.setUiThemeName(activity, (Button) findViewById(R.id.cfg_theme_btn));
        // The list dialog layout is inflated only to borrow its item captions, so each button
        // shows the same text as the chosen item.
        View list = getLayoutInflater().inflate(R.layout.common_list_dialog, null);
        // If no item of a group matches the stored value, that group's button keeps its earlier
        // text.
        for (Object[] item : LIST_ITEMS)
            if (itemValue(item[3]).equals(config((Integer) item[2])))
                ((Button) findViewById((Integer) item[1])).setText(((Button) list.findViewById((Integer) item[0])).getText());
        for (int[] b : TEXT_BUTTONS) ((Button) findViewById(b[0])).setText(config(b[1]));
        ((Button) findViewById(R.id.cfg_from_hour_btn)).setText(config(R.string.app_cfg_param_show_from_hour));
        ((Button) findViewById(R.id.cfg_to_hour_btn)).setText(config(R.string.app_cfg_param_show_to_hour));
        ((Button) findViewById(R.id.cfg_tone_btn)).setText(config(R.string.appCfg_rmdToneName));
        ((Button) findViewById(R.id.cfg_volume_btn)).setText(config(R.string.appCfg_rmdVolume));
        ((Button) findViewById(R.id.cfg_alert_btn)).setText(Long.parseLong(config(R.string.appCfg_alertPeriodMs)) / 1000 + " s");

        // Wrapping in commas makes each match exact and covers the first and last entries: "1,3,7"
        // becomes ",1,3,7,", which contains ",1," and ",7," but not ",2,".
        String showDays = "," + config(R.string.app_cfg_param_show_days) + ",";
        for (int i = 0; i < DAY_BOXES.length; i++) ((CheckBox) findViewById(DAY_BOXES[i])).setChecked(showDays.contains("," + (i + 1) + ","));
        ((CheckBox) findViewById(R.id.cfg_use_gsm_cb)).setChecked("Y".equals(config(R.string.app_cfg_param_useGsm).trim()));
        ((CheckBox) findViewById(R.id.cfg_autobackup_cb)).setChecked(prefs.getBoolean("ntbcp", false));
        ((CheckBox) findViewById(R.id.cfg_grid_lines_cb)).setChecked(prefs.getBoolean(getString(R.string.shPref_showGridLines), true));
    }

    /** Stores the check boxes: shown days, GSM use, auto-backup and grid lines. */
    void saveBoxes() {
        // Boxes 1, 3 and 7 checked give "1,3,7"; none checked stores an empty string, since a
        // comma goes only between entries.
        String days = "";
        for (int i = 0; i < DAY_BOXES.length; i++)
            if (((CheckBox) findViewById(DAY_BOXES[i])).isChecked()) days += (days.isEmpty() ? "" : ",") + (i + 1);
        AppConfig.setConfigValue(activity, getString(R.string.app_cfg_param_show_days), days);
        AppConfig.setConfigValue(activity, getString(R.string.app_cfg_param_useGsm),
                ((CheckBox) findViewById(R.id.cfg_use_gsm_cb)).isChecked() ? "Y" : "N");
        // commit writes synchronously, so refresh reads the new flags straight after.
        prefs.edit().putBoolean("ntbcp", ((CheckBox) findViewById(R.id.cfg_autobackup_cb)).isChecked())
                .putBoolean(getString(R.string.shPref_showGridLines), ((CheckBox) findViewById(R.id.cfg_grid_lines_cb)).isChecked())
                .commit();
    }

    /** Stores a config value; a changed web-calendar value is published on the next connection. */
    void store(String key, String value) {
        AppConfig.setConfigValue(activity, key, value);
        // Only keys whose text starts with appCfg_webCal_ get the timestamp; other keys are just
        // stored.
        if (key.startsWith("appCfg_webCal_")) new WebCalSyncHelper().saveLastUpdate(activity, System.currentTimeMillis(), 1);
    }

    /**
     * Matches msg.arg1 against the item ids and stores that item's value under its key; an
     * unmatched arg1 stores nothing but still redraws.
     */
    final Handler.Callback listCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            for (Object[] item : LIST_ITEMS)
                if ((Integer) item[0] == msg.arg1)
                    store(getString((Integer) item[2]), itemValue(item[3]));
            refresh();
            return true;
        }
    };

    final Handler.Callback textCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The password goes to SharedPreferences and bypasses store, so it never touches the
            // web-calendar timestamp.
            if (editedKey == 0) prefs.edit().putString(getString(R.string.appBackupPass_shPrefName), (String) msg.obj).commit();
            else store(getString(editedKey), (String) msg.obj);
            refresh();
            return true;
        }
    };

    final Handler.Callback refreshCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            refresh();
            return true;
        }
    };

    /**
     * The stored hour must have the "HH:mm" form, e.g. "08:30" gives h 8 and m 30. The request
     * code alone tells onActivityResult which key to write.
     */
    final View.OnClickListener hourClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean from = v.getId() == R.id.cfg_from_hour_btn;
            String[] hm = config(from ? R.string.app_cfg_param_show_from_hour : R.string.app_cfg_param_show_to_hour).split(":");
            Intent intent = new Intent(activity, TimePickerDlgAct.class);
            intent.putExtra("svi", v.getId());
            intent.putExtra("h", Integer.parseInt(hm[0].trim()));
            intent.putExtra("m", Integer.parseInt(hm[1].trim()));
            startActivityForResult(intent, from ? FROM_HOUR_REQUEST : TO_HOUR_REQUEST);
        }
    };

    /** Writes the backup zip into the backup folder and offers it for sharing. */
    void backup() {
        FileAccessHelper fah = new FileAccessHelper();
        // Without write access this asks for it and stops; onActivityResult runs backup again once
        // access is granted.
        if (!fah.hasWriteAccess(activity)) {
            fah.requestWriteAccess(activity);
            return;
        }
        String dir = config(R.string.app_cfg_param_bcp_path);
        // mkdirs builds any missing parent folders and does nothing when the folder already
        // exists.
        new File(dir).mkdirs();
        String zip = BackupManager2.createBackup(dir, activity, dbHelper, true);
        // A null path from createBackup counts as failure.
        ThemeUtils.showTimedMessage(activity, getString(zip == null ? R.string.text_failed : R.string.text_file_saved));
    }

    /** Lists every file and folder of the backup folder; a tap opens the file menu. */
    void showFiles() {
        final ArrayList<File> files = new ArrayList<File>();
        listFiles(new File(config(R.string.app_cfg_param_bcp_path)), files);
        String root = config(R.string.app_cfg_param_bcp_path);
        String[] names = new String[files.size()];
        // Cutting root.length() + 1 drops the folder and its separator, e.g. root "/x/bk" and file
        // "/x/bk/a/b.zip" give "a/b.zip".
        for (int i = 0; i < names.length; i++) names[i] = files.get(i).getPath().substring(root.length() + 1);
        new AlertDialog.Builder(activity).setTitle(R.string.text_File).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog keeps the list it was built with, so a change made in the menu needs
                // showFiles to build a new list.
                FileMenu.showMenu(activity, files.get(which), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.arg1 == 1) showFiles(); // deleted: list again
                        return true;
                    }
                });
            }
        }).show();
    }

    /**
     * Lists depth first, with each folder ahead of its contents; an unreadable path or a plain
     * file yields null and adds nothing.
     */
    private static void listFiles(File dir, ArrayList<File> files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            files.add(child);
            if (child.isDirectory()) listFiles(child, files);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers leave settings untouched and skip the redraw.
        if (resultCode != RESULT_OK) return;
        if (requestCode == FileAccessHelper.REQUEST_CODE) {
            FileAccessHelper fah = new FileAccessHelper();
            fah.handleAccessResult(activity, data);
            // Only once access is actually granted does this move the backup path and repeat the
            // backup the user asked for.
            if (fah.hasWriteAccess(activity)) {
                AppConfig.migrateBackupPath(getApplicationContext());
                backup();
            }
        } else if (requestCode == FROM_HOUR_REQUEST || requestCode == TO_HOUR_REQUEST) {
            // Zero-padded, e.g. 9 and 5 give "09:05", the same form hourClick splits on ":".
            AppConfig.setConfigValue(activity, getString(requestCode == FROM_HOUR_REQUEST
                            ? R.string.app_cfg_param_show_from_hour : R.string.app_cfg_param_show_to_hour),
                    String.format("%02d:%02d", data.getIntExtra("h", 0), data.getIntExtra("m", 0)));
        } else if (requestCode == TONE_REQUEST) {
            Uri tone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null URI, when no sound was picked, stores an empty URI and an empty name.
            Ringtone ringtone = tone == null ? null : RingtoneManager.getRingtone(activity, tone);
            AppConfig.setConfigValue(activity, getString(R.string.appCfg_rmdToneUriStr), tone == null ? "" : tone.toString());
            AppConfig.setConfigValue(activity, getString(R.string.appCfg_rmdToneName), ringtone == null ? "" : ringtone.getTitle(activity));
        } else if (requestCode == RESTORE_REQUEST) {
            boolean restored = BackupManager2.restoreBackup(false, BackupManager2.MODE_RESTORE, data.getData(), activity, dbHelper);
            ThemeUtils.showTimedMessage(activity, getString(restored ? R.string.text_ok : R.string.text_failed));
        }
        // Every successful result ends in a redraw, so the screen shows what was just stored.
        refresh();
    }
}
