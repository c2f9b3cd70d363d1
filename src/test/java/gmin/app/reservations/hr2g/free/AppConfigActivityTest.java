/*
 * Robolectric tests drive the configuration screen through clicks on its buttons, popup windows
 * and dialogs, then check what it stored and what other screens do with it: the main screen's hour
 * rows, the theme after a restart, the reminder volume, and the backup, restore and file-browser
 * flows. Each test starts from a database seeded by the test helper and a backup directory taken
 * from the configured backup path. Activities that the screen starts are built by hand from the
 * captured intent, and their results are handed back to it. The main looper is advanced after
 * clicks whose effects are posted rather than run at once.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.backup.AppConfig;
import app.backup.DatabaseHelper;
import app.backup.HistoryDao;
import app.backup.HistoryDb;
import app.backup.HistoryServiceDb;
import app.backup.ThemeUtils;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class AppConfigActivityTest {

    /**
     * String resources naming the tables whose row counts are compared around a backup and
     * restore; rowCounts fills its array in this same order.
     */
    static final int[] TABLES = {R.string.db_tbl_user, R.string.db_tbl_servant, R.string.db_tbl_service, R.string.db_tbl_appointment,
            R.string.db_tbl_todotask, R.string.db_tbl_history, R.string.tbl_history_cu_rsv, R.string.tbl_history_rsv_service, R.string.tbl_timeline};

    Context ctx = RuntimeEnvironment.getApplication();
    DatabaseHelper db;
    File backupDir;


    @Before
    public void setUp() {
        // Seeding comes first, and the backup directory is then created from the configured path
        // so that backups and the file browser have a folder to work in.
        db = TestDb.seed();
        backupDir = new File(AppConfig.getConfigValue(ctx, ctx.getString(R.string.app_cfg_param_bcp_path)));
        backupDir.mkdirs();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 500 ms, so posted or slightly delayed work
        // from a click finishes before the assertions.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private AppConfigActivity open() {
        return Robolectric.buildActivity(AppConfigActivity.class).setup().get();
    }

    private int hourRowsOfMainScreen() {
        // A fresh main activity is built on each call so it reads the configuration as it stands
        // now.
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        idle();
        return ((LinearLayout) main.findViewById(R.id.hours)).getChildCount();
    }

    private long[] rowCounts() {
        // Index i holds the row count of the table named by TABLES[i].
        long[] counts = new long[TABLES.length];
        for (int i = 0; i < TABLES.length; i++)
            counts[i] = android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), ctx.getString(TABLES[i]));
        return counts;
    }

    @Test
    public void timeSlotAndShownHoursChangeTheMainScreensRows() {
        int rowsBefore = hourRowsOfMainScreen();
        AppConfigActivity act = open();
        act.findViewById(R.id.cfg_timeslot_btn).performClick();
        // The click opens the time-slot chooser as the latest popup window, and the 60-minute
        // choice is pressed in it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_timeslot_60).performClick();
        idle();
        act.findViewById(R.id.cfg_from_hour_btn).performClick();
        // The start-hour button launches a picker activity. Robolectric does not run it, so the
        // test builds it from the captured intent and passes its result back with receiveResult.
        Intent toPicker = Shadows.shadowOf(act).getNextStartedActivity();
        TimePickerDlgAct picker = Robolectric.buildActivity(TimePickerDlgAct.class, toPicker).setup().get();
        // the hour column: a blank row, then 0, 1, ... 23
        ((LinearLayout) picker.findViewById(R.id.hr_ll)).getChildAt(9).performClick();
        picker.findViewById(R.id.dlg_ok_btn).performClick();
        Shadows.shadowOf(act).receiveResult(toPicker, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        assertEquals("60 min", ((TextView) act.findViewById(R.id.cfg_timeslot_btn)).getText().toString());
        assertEquals("08:00", ((TextView) act.findViewById(R.id.cfg_from_hour_btn)).getText().toString());
        int rowsAfter = hourRowsOfMainScreen();
        // Wider slots starting later must give fewer rows than before. The message shows both
        // counts if this fails.
        assertTrue(rowsBefore + " -> " + rowsAfter, rowsAfter < rowsBefore && rowsAfter >= 12);
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        idle();
        views.HourButton first = (views.HourButton) ((LinearLayout) main.findViewById(R.id.hours)).getChildAt(0);
        // The first hour button holds the raw fields, so 8:00 reads as "8:0" with an unpadded
        // minute.
        assertEquals("8:0", first.hour + ":" + first.minute);
    }

    /** The auto-backup box writes the switch the main screen reads on exit; the other boxes keep their values. */
    @Test
    public void autoBackupBoxIsStoredAndGridLinesStayOn() {
        AppConfigActivity act = open();
        act.findViewById(R.id.cfg_autobackup_cb).performClick();
        idle();
        android.content.SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), 0);
        // The false defaults mean both flags must actually be stored as true to pass.
        assertTrue(prefs.getBoolean("ntbcp", false));
        assertTrue(prefs.getBoolean(ctx.getString(R.string.shPref_showGridLines), false));
    }

    @Test
    public void themeChangeIsStoredAndApplied() {
        AppConfigActivity act = open();
        int theme = ThemeUtils.getUiTheme(act);
        act.findViewById(R.id.cfg_theme_btn).performClick();
        idle();
        // Each click moves to the next of seven themes and wraps around, so theme 6 becomes 0.
        assertEquals((theme + 1) % 7, ThemeUtils.getUiTheme(act));
        // Applying the theme finishes the screen and starts it again. The restart intent is built
        // into a new activity to check which style it uses.
        assertTrue(act.isFinishing());
        Intent restart = Shadows.shadowOf(act).getNextStartedActivity();
        AppConfigActivity again = Robolectric.buildActivity(AppConfigActivity.class, restart).setup().get();
        // The theme number indexes this array of style names, which are then resolved to a style
        // resource id.
        assertEquals(ctx.getResources().getIdentifier(new String[]{"Local_CUSTOM_BLACK", "Local_CUSTOM_DARK_BLUE", "Local_CUSTOM_GRAPHITE",
                        "Local_CUSTOM_DARK_PURPLE", "Local_CUSTOM_LIGHT_BLUE", "Local_CUSTOM_LIGHT_BLUE2", "Local_CUSTOM_LIGHT_BLUE3"}[(theme + 1) % 7],
                "style", ctx.getPackageName()), (int) Shadows.shadowOf(again).callGetThemeResId());
    }

    @Test
    public void volumeDialogStoresTheReminderVolume() {
        AppConfigActivity act = open();
        act.findViewById(R.id.cfg_volume_btn).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((SeekBar) popup.getContentView().findViewById(R.id.vol_sb)).setProgress(3);
        popup.dismiss();
        idle();
        assertEquals("3", AppConfig.getConfigValue(ctx, ctx.getString(R.string.appCfg_rmdVolume)));
        assertEquals("3", ((TextView) act.findViewById(R.id.cfg_volume_btn)).getText().toString());
    }

    @Test
    public void backupThenRestoreIntoAWipedDatabaseGivesEverythingBack() {
        // One ContentValues is reused for three inserts; clear() between them keeps earlier
        // columns out of the next row.
        ContentValues row = new ContentValues();
        row.put(ctx.getString(R.string.tc_hist_title), "Closed visit");
        // The description is stored as null here and is checked after the round trip at the end.
        row.putNull(ctx.getString(R.string.tc_hist_desc));
        long historyId = HistoryDb.insertEntry(row, ctx, db);
        row.clear();
        row.put(ctx.getString(R.string.tc_hrs_hist_id), historyId);
        row.put(ctx.getString(R.string.tc_hrs_srvc_name), "Cut");
        HistoryServiceDb.insert(row, ctx, db);
        row.clear();
        row.put(ctx.getString(R.string.tc_hcur_hist_id), historyId);
        row.put(ctx.getString(R.string.tc_hcur_cu_name), "Ann");
        HistoryDao.insertHistory(row, ctx, db);
        // Counts are taken after the extra history rows, so the restore must bring those back too.
        long[] seeded = rowCounts();
        AppConfigActivity act = open();
        act.findViewById(R.id.cfg_backup_btn).performClick();
        Intent share = Shadows.shadowOf(act).getNextStartedActivity();
        // The started intent wraps the real send intent, and the archive's URI is the stream extra
        // of that inner intent.
        Uri zip = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File zipFile = new File(backupDir, zip.getLastPathSegment());
        assertTrue(zipFile.getName().endsWith(ctx.getString(R.string.text_bcp_zipFileSuffix)) && zipFile.exists());

        // The SMS signature is saved and then changed, so the restore is shown to bring back
        // configuration values as well as tables.
        String sign = AppConfig.getConfigValue(ctx, ctx.getString(R.string.app_cfg_param_sms_sign));
        AppConfig.setConfigValue(ctx, ctx.getString(R.string.app_cfg_param_sms_sign), "changed");
        for (int table : TABLES) db.getWritableDatabase().delete(ctx.getString(table), null, null);
        // Calls the result handler directly, as if the file picker had returned this archive.
        Shadows.shadowOf(act).callOnActivityResult(AppConfigActivity.RESTORE_REQUEST, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zipFile)));
        assertArrayEquals(seeded, rowCounts());
        assertEquals(sign, AppConfig.getConfigValue(ctx, ctx.getString(R.string.app_cfg_param_sms_sign)));
        // A null description comes back from the restore as an empty string.
        assertEquals("", HistoryDb.loadValues(historyId, ctx, db).getAsString(ctx.getString(R.string.tc_hist_desc)));
    }

    /** A backup whose archive cannot be written reports failure and offers nothing to share. */
    @Test
    public void backupThatCannotWriteItsArchiveReportsFailure() {
        // A directory with the info file's name makes creating that file fail.
        new File(backupDir, "info.dat").mkdirs(); // the archive's info file cannot be written
        AppConfigActivity act = open();
        act.findViewById(R.id.cfg_backup_btn).performClick();
        // No share intent is started.
        assertEquals(null, Shadows.shadowOf(act).getNextStartedActivity());
        assertEquals(ctx.getString(R.string.text_failed), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());
        // No archive with the backup suffix is left behind.
        assertEquals(0, backupDir.list((dir, name) -> name.endsWith(ctx.getString(R.string.text_bcp_zipFileSuffix))).length);
    }

    @Test
    public void restoreFromAZipWithoutInfoDatIsRefused() throws Exception {
        File zipFile = new File(backupDir, "other.zip");
        // The archive holds a database-data entry with arbitrary bytes and no info entry.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
        zip.putNextEntry(new ZipEntry(ctx.getString(R.string.text_bcp_DbDataFileName)));
        zip.write("not a backup".getBytes());
        zip.close();
        long[] seeded = rowCounts();
        AppConfigActivity act = open();
        Shadows.shadowOf(act).callOnActivityResult(AppConfigActivity.RESTORE_REQUEST, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zipFile)));
        // Unchanged counts show the archive was refused before any table was touched.
        assertArrayEquals(seeded, rowCounts());
        assertEquals(ctx.getString(R.string.text_failed), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_text1)).getText().toString());
    }

    @Test
    public void fileBrowserShowsAndDeletesAFile() throws Exception {
        // The report sits in a subfolder of the backup directory. The browser lists it by its
        // relative path, which is used to find it below.
        File report = new File(backupDir, "HTML/old.html");
        report.getParentFile().mkdirs();
        new FileOutputStream(report).write("<html><body>old report</body></html>".getBytes());
        AppConfigActivity act = open();

        act.findViewById(R.id.cfg_files_btn).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The item is looked up by its label, so its position in the list does not matter.
        int item = Arrays.asList(Shadows.shadowOf(list).getItems()).indexOf("HTML/old.html");
        Shadows.shadowOf(list).clickOnItem(item);
        // Choosing an item opens a dialog with view and delete buttons.
        ShadowDialog.getLatestDialog().findViewById(R.id.view_btn).performClick();
        Intent view = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals(ActHtmlViewerCL.class.getName(), view.getComponent().getClassName());
        ActHtmlViewerCL viewer = Robolectric.buildActivity(ActHtmlViewerCL.class, view).setup().get();
        // The viewer's WebView is the first child of its content root, and the page was loaded
        // through loadDataWithBaseURL.
        WebView web = (WebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data.contains("old report"));

        // The same item is chosen again to reach the delete button.
        Shadows.shadowOf(list).clickOnItem(item);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Deletion needs this confirmation. The looper is then advanced so any posted work runs
        // before the file is checked.
        confirm.findViewById(R.id.ok_btn).performClick();
        idle();
        assertFalse(report.exists());
    }
}
