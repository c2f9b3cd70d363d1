/*
 * Runs the main appointment screen. It draws one or more days of hour rows through HourRowBuilder
 * and fills a horizontal strip of parked ("cache") appointments from the appointment table. Taps
 * on hours, appointments and the date label open popup menus, and their handlers change rows
 * through DatabaseHelper, AppointmentDb and AppointmentCache. The shown date lives in the year,
 * month and day fields. The static contextView holds the button a popup was opened for, so each
 * show...Popup method sets it before its item handlers read it. Other screens are started with
 * startActivityForResult; onActivityResult mostly updates the date fields and leaves the redraw to
 * onResume. The lifecycle methods also handle ads, theme restarts, widget refresh and the pruning
 * of expired cache entries.
 */
package gmin.app.reservations.hr2g.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.map.MapMainOSMAct;
import gmin.app.reservations.hr2g.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr2g.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr2g.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.hr2g.free.wdg.WidgetService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import views.HourButton;
import app.backup.ClickableListPopup;
import reminder.CacheCounter;
import reminder.ReminderScheduler;
import reminder.SmsReminderSender;
import contacts.ContactList;
import features.FeatureGate;
import dialog.PopupDialog;
import sync.NtbcpSync;
import app.backup.AdLoadTask;
import app.backup.AdPolicy;
import app.backup.AppointmentCache;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.AppConfig;
import app.backup.DeleteConfirmDialog;
import app.backup.DurationLabel;
import app.backup.FooterAnimator;
import app.backup.MessageDialogs;
import app.backup.PermissionHelper;
import app.backup.PhoneCapabilities;
import app.backup.ServantDao;
import app.backup.ServantIds;
import app.backup.SmsComposeDialog;
import app.backup.SyncTriggers;
import app.backup.ThemeUtils;
import app.backup.WebCalSyncHelper;
import app.backup.WhatsAppDialogs;

public class CsAppMl21Activity extends Activity {
    private boolean loading = false;
    /**
     * activity and hostActivity both refer to this instance. The anonymous callbacks and listeners
     * use them where a bare this would mean the inner class.
     */
    private final Activity activity = this;
    /**
     * Receives the choice made in the search popup opened from the options menu; msg.arg1 carries
     * the id of the tapped button.
     */
    final Handler.Callback searchMenuCallback;
    /**
     * Receives the options-menu choice as a button id in msg.arg1. Each case either starts another
     * screen or, for the day/week switch, changes the stored view length and redraws.
     */
    final Handler.Callback optionsMenuCallback;
    /**
     * Static, so the last time chosen in the time picker is shared by all instances and seeds the
     * next TimePickerDialog built in onCreateDialog.
     */
    static int pickedHour = 0;
    static int pickedMinute = 0;
    /**
     * Holds the to_time extra from the launch intent or from a search result. The search branches
     * of onActivityResult clear it before reading a new value.
     */
    String pendingTime = "";
    /**
     * Cached copy of the config table from AppConfig.readConfig. It is re-read in onCreate,
     * onStart and after saveViewDays, and loadCacheItems and onDateArrowClick read settings from
     * it.
     */
    ContentValues configValues = null;
    /**
     * The date currently shown, with a 0-based month as in Calendar. It stays -1 until onCreate
     * fills it from the intent or from today.
     */
    int year = -1, month = -1, day = -1;
    float scaleFactor = 1;
    /**
     * Number of days the hour view spans. onCreate sets it to 1, and the stored value replaces
     * that in onStart through loadViewDays.
     */
    int viewDays = -1;
    /**
     * Shared main-thread handler passed to HourRowBuilder, AdLoadTask and PermissionHelper, and
     * used for the delayed finish in onRequestPermissionsResult.
     */
    Handler handler = new Handler();
    AdLoadTask adLoadTask;
    private DatabaseHelper dbHelper;
    private AppConfig settings;
    private AdView adView;
    /**
     * Set from outside through setRefreshListener. Every path that hides the footer calls
     * stopRefresh on it when present.
     */
    DurationLabel refreshListener;
    /**
     * Request code for the single-location map screen. onActivityResult accepts it without further
     * work beyond hiding the progress overlay.
     */
    private final int gpsRequestCode = 12934;

    private final Activity hostActivity = this;

    /**
     * Kept from onCreate so onStart can read extras from the intent that started this instance.
     */
    Intent launchIntent = null;
    OrientationEventListener orientationListener = null;


    /**
     * Both menu callbacks are final fields without an initializer, so they are assigned here. They
     * capture this instance through hostActivity and CsAppMl21Activity.this.
     */
    public CsAppMl21Activity() {
        searchMenuCallback = new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                Intent intent;
                int activityId;
                // Ids other than the three search buttons fall through and are still reported as
                // handled.
                switch (msg.arg1) {
                    case R.id.searchbyname_btn:
                        intent = new Intent(CsAppMl21Activity.this, SearchReservationActivity.class);
                        // The search-by-name and search-by-text choices share this request code,
                        // so one branch of onActivityResult reads both results.
                        startActivityForResult(intent, getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                        return true;
                    case R.id.searchbygroup_btn:
                        intent = new Intent(CsAppMl21Activity.this, SearchResourceRsv_v2.class);
                        // The group search screen gets the extra m set to 1; the value is passed
                        // on as it stands.
                        intent.putExtra("m", 1);
                        activityId = getResources().getInteger(R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID);
                        startActivityForResult(intent, activityId);
                        return true;
                    case R.id.searchbytext_btn:
                        intent = new Intent(CsAppMl21Activity.this, SearchReservationActivity.class);
                        // Same screen as search by name, switched to text mode through the md
                        // extra.
                        intent.putExtra("md", SearchReservationActivity.MODE_TEXT);
                        activityId = getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID);
                        startActivityForResult(intent, activityId);
                        return true;
                }
                return true;
            }
        };

        optionsMenuCallback = new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                Intent intent;
                int activityId;
                Context context;
                SharedPreferences preferences;
                SharedPreferences.Editor editor;
                float scale;

                switch (msg.arg1) {
                    // Opens a second popup listing the three search buttons, anchored at the date
                    // button; its choice comes back through searchMenuCallback.
                    case R.id.app_opt_search:
                        ClickableListPopup.showListPopup(hostActivity, searchMenuCallback,
                                R.layout.app_opt_search_sel_dlg,
                                new int[]{R.id.searchbyname_btn, R.id.searchbygroup_btn, R.id.searchbytext_btn},
                                hostActivity.getString(R.string.text_search),
                                findViewById(R.id.date_buttonH));
                        return true;

                    case R.id.app_opt_save2file:

                        // The report picker gets the shown date and viewDays, so it starts with
                        // the range currently on screen. Its request code is a literal rather than
                        // a resource integer.
                        intent = new Intent(CsAppMl21Activity.this.hostActivity, SelRsvItems4rptDlg.class);
                        intent.setAction("android.intent.action.PICK");
                        intent.putExtra("y", year);
                        intent.putExtra("m", month);
                        intent.putExtra("d", day);
                        intent.putExtra("vd", viewDays);
                        activityId = 17482;
                        startActivityForResult(intent, activityId);
                        return true;


                    case R.id.app_opt_settings:
                        intent = new Intent(CsAppMl21Activity.this, AppConfigActivity.class);
                        activityId = getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID);
                        startActivityForResult(intent, activityId);
                        return true;

                    case R.id.app_opt_customers:
                        intent = new Intent(CsAppMl21Activity.this, CustomersActivity.class);
                        activityId = getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID);
                        startActivityForResult(intent, activityId);
                        return true;

                    case R.id.app_opt_grpmsg:
                        Intent msgIntent = new Intent(CsAppMl21Activity.this.hostActivity, MassMessageActivity2.class);
                        // Started without a result, so returning from the group message screen
                        // triggers no branch in onActivityResult.
                        msgIntent.setAction(Intent.ACTION_PICK);
                        startActivity(msgIntent);
                        return true;

                    case R.id.app_opt_mapView:
                        // The progress overlay stays visible until onActivityResult hides it when
                        // the map screen returns.
                        if (loading == false) {
                            (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                        }
                        Intent mapIntent = new Intent(CsAppMl21Activity.this, MapMainOSMAct.class);
                        mapIntent.putExtra("y", year);
                        mapIntent.putExtra("m", month);
                        mapIntent.putExtra("d", day);
                        activityId = getResources().getInteger(R.integer.MAINMAP_VIEW_ACT_ID);
                        startActivityForResult(mapIntent, activityId);
                        return true;

                    // Cycles the view length 7 → 14 → 31 → 7 days and stores a matching scale
                    // divider, e.g. 14 days gives 1.5. If the stored count is none of the three,
                    // neither the days nor the stored scale change, and the hours are still
                    // redrawn.
                    case R.id.app_opt_dayWeekSwitch:
                        context = CsAppMl21Activity.this;
                        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                        editor = preferences.edit();
                        scale = preferences.getFloat(getString(R.string.shPref_scaleDivider), 1);
                        // Reads the current length from ReservationWriter rather than from the
                        // viewDays field.
                        int displayDays = ReservationWriter.getViewDays(hostActivity, settings);
                        if (displayDays == 7) {
                            saveViewDays(14);
                            scale = 1.5f;
                        } else if (displayDays == 14) {
                            saveViewDays(31);
                            scale = 2.0f;
                        } else if (displayDays == 31) {
                            saveViewDays(7);
                            scale = 1f;
                        }
                        // commit writes synchronously, so the new divider is stored before
                        // reloadHours redraws below.
                        editor.putFloat(getString(R.string.shPref_scaleDivider), scale);
                        // Commit the edits!
                        editor.commit();

                        // saveViewDays has already put the new count into viewDays, so the redraw
                        // uses it.
                        HourRowBuilder.reloadHours(hostActivity, dbHelper, settings, handler, year, month, day, viewDays);
                        return true;

                    case R.id.app_opt_tasks:
                        intent = new Intent(CsAppMl21Activity.this, ToDoTasksActivity.class);
                        activityId = getResources().getInteger(R.integer.TODOTASKLIST_ACTIVITY_ID);
                        startActivityForResult(intent, activityId);
                        return true;

                    default:
                        return true;
                }
            }
        };
    }

    /**
     * Stores a new view length both in viewDays and in the config table, then refreshes
     * configValues. It writes with update, which changes nothing when no row exists; loadViewDays
     * creates that row on first start.
     */
    private void saveViewDays(int days) {
        viewDays = days;
        String tbl = getResources().getString(R.string.db_tbl_config);
        ContentValues vals = new ContentValues();
        vals.clear();
        vals.put(getResources().getString(R.string.tc_cfg_param_name),
                getResources().getString(R.string.app_cfg_param_view_days));
        vals.put(getResources().getString(R.string.tc_cfg_param_value), "" + viewDays);
        String where = getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        String[] param = {getResources().getString(R.string.app_cfg_param_view_days)};
        // Only the row whose parameter name is the view-days key is changed; the value is stored
        // as text.
        dbHelper.getWritableDatabase().update(tbl, vals, where, param);
        // Re-reading keeps configValues in step with the row just written, so later loadViewDays
        // calls see the new length.
        configValues = AppConfig.readConfig(getApplicationContext());
    }


    /**
     * Maps the keep-days setting to a day count: DAY 1, WEEK 7, MONTH 31, YEAR 365, ALWAYS -1. Any
     * other value, including an empty one, yields 0. onDestroy passes the result to
     * AppointmentCache.deleteExpiredCache.
     */
    private int getKeepDays() {
        int keepDays = 0;
        String cfv = AppConfig.getConfigValue(activity, getString(R.string.app_cfg_param_keep_days));

        if (cfv.equals("DAY")) {
            keepDays = 1;
        } else if (cfv.equals("WEEK")) {
            keepDays = 7;
        } else if (cfv.equals("MONTH")) {
            keepDays = 31;
        } else if (cfv.equals("YEAR")) {
            keepDays = 365;
        } else if (cfv.equals("ALWAYS")) {
            keepDays = -1;
        }
        return keepDays;
    }

    /**
     * Carries out a date-menu action for all appointments on year2, month2 and day2. Move and copy
     * first ask for a target date; their results arrive in onActivityResult under moveRequestCode
     * or copyRequestCode. SMS and delete act at once, and the e-mail id returns without doing
     * anything.
     */
    private void handleAllAppointmentsAction(int id, int year2, int month2, int day2) {
        Intent intent;
        int activityId;
        if (R.id.move_all_btn == id) {
            intent = new Intent(hostActivity, DatePickerAct.class);
            // svi tells DatePickerAct which button opened it. The source date goes in y, m and d;
            // the move and copy branches of onActivityResult read the picked target date from y, m
            // and d and the source date from fy, fm and fd.
            intent.putExtra("svi", R.id.move_all_btn);
            intent.putExtra("y", year2);
            intent.putExtra("m", month2);
            intent.putExtra("d", day2);
            activityId = moveRequestCode;
            startActivityForResult(intent, activityId);

        } else if (R.id.copy_all_btn == id) {
            intent = new Intent(hostActivity, DatePickerAct.class);
            intent.putExtra("svi", R.id.copy_all_btn);
            intent.putExtra("y", year2);
            intent.putExtra("m", month2);
            intent.putExtra("d", day2);
            activityId = copyRequestCode;
            startActivityForResult(intent, activityId);

        } else if (R.id.email_all_btn == id) {
            return;

        } else if (R.id.sms_all_btn == id) {
            // A null contact list ends the action silently, with no dialog.
            ContactList cList = AppointmentDb.getContactsForDay(activity, dbHelper, year2, month2, day2);
            if (cList == null) {
                return;
            }
            sendSmsToAllOnDate(cList, year2, month2, day2);


        } else if (R.id.delete_all_btn == id) {
            // delete all ...
            DeleteConfirmDialog.showDeleteDialog((Button) findViewById(R.id.date_buttonH), "?", "", new Handler.Callback() {
                // Only ok_btn deletes; any other button closes the dialog with no change.
                // Afterwards the redraw uses the shown date fields, not the deleted day, so the
                // screen stays where it was.
                public boolean handleMessage(Message msg) {
                    // call DELETE
                    switch (msg.arg1) {
                        case R.id.ok_btn:
                            AppointmentDb.deleteAppointmentsForDay(CsAppMl21Activity.this.getApplicationContext(), dbHelper, year2, month2, day2);
                            // Alarms are rebuilt after the delete so that no reminder fires for a
                            // removed row.
                            new ReminderScheduler().refreshAlarms(CsAppMl21Activity.this.hostActivity, dbHelper);

                            new WebCalSyncHelper().saveLastUpdate(CsAppMl21Activity.this.activity, System.currentTimeMillis(), 2);

                            // reload hours ...
                            HourRowBuilder.reloadHours(hostActivity, dbHelper, settings, handler, year, month, day, viewDays);
                            break;
                    }
                    return false;
                }
            }, false);
        }
    }

    /**
     * Deletes one appointment row by _id. CacheCounter.update is called first, while the row still
     * exists. Afterwards reminder alarms are rebuilt and a last-update time is saved.
     */
    private void deleteAppointment(long appointmentId) {
        CacheCounter.update(appointmentId, 2, hostActivity, dbHelper);

        String rsvTbl = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
        new ContentValues();
        // Sets version, locale and locking on the writable database before the delete; each
        // getWritableDatabase call goes through the same helper.
        dbHelper.getWritableDatabase().setVersion(1);
        dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
        dbHelper.getWritableDatabase().setLockingEnabled(true);
        String where = "_id = ?";
        String[] param = new String[]{appointmentId + ""};
        dbHelper.getWritableDatabase().delete(rsvTbl, where, param);
        // Without this the scheduler could still hold an alarm for the deleted row.
        new ReminderScheduler().refreshAlarms(hostActivity, dbHelper);

        new WebCalSyncHelper().saveLastUpdate(activity, System.currentTimeMillis(), 2);


    }

    /**
     * Deletes every appointment whose start matches the given date and minute exactly, so several
     * appointments at one slot are all removed. Alarms are then rebuilt and a last-update time
     * saved. It always returns true.
     */
    private boolean deleteAppointmentsAt(int year2, int month2, int day2, int hr, int minute) {
        String tc_rsv_year = getApplicationContext().getResources().getString(R.string.tc_rsv_year);
        String tc_rsv_month = getApplicationContext().getResources().getString(R.string.tc_rsv_month);
        String tc_rsv_day = getApplicationContext().getResources().getString(R.string.tc_rsv_day);
        String tc_rsv_hour = getApplicationContext().getResources().getString(R.string.tc_rsv_hour);
        String tc_rsv_minute = getApplicationContext().getResources().getString(R.string.tc_rsv_minute);

        // Five equality tests joined by AND; the values are bound as strings in the same order as
        // param below.
        String where = tc_rsv_year + " = ? AND " + tc_rsv_month + " = ? AND " + tc_rsv_day + " = ? AND "
                + tc_rsv_hour + " = ? AND " + tc_rsv_minute + " = ?";


        String year_text = year2 + "";
        String month_text = month2 + "";
        String day_text = day2 + "";

        String hour_text = hr + "";
        String minute_text = minute + "";
        String[] param = new String[]{year_text, month_text, day_text, hour_text, minute_text};
        String rsvTbl = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);
        dbHelper.getWritableDatabase().delete(rsvTbl, where, param);

        new ReminderScheduler().refreshAlarms(hostActivity, dbHelper);

        new WebCalSyncHelper().saveLastUpdate(activity, System.currentTimeMillis(), 2);
        return true;
    }

    /**
     * Static, so it is shared by all instances. The popup methods set it to the hour or
     * appointment button a menu is for. The menu handlers cast it back, so a handler must run
     * while it still points at that button.
     */
    static View contextView;
    /**
     * Bound to the delete confirm dialog for an hour-view appointment. ok_btn deletes the row
     * behind contextView and redraws the hours; other buttons do nothing.
     */
    Handler.Callback deleteAppointmentCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.ok_btn:
                    deleteAppointment(((AppointmentButton) contextView).getAppointmentId());
                    HourRowBuilder.reloadHours(hostActivity, dbHelper, settings, handler, year, month, day, viewDays);
                    break;
            }
            return false;
        }
    };

    /**
     * Like deleteAppointmentCallback, but for a cache item. The button is removed from the cache
     * strip directly instead of rebuilding the strip.
     */
    Handler.Callback deleteCacheItemCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case R.id.ok_btn:
                    deleteAppointment(((AppointmentButton) contextView).getAppointmentId());
                    ((LinearLayout) findViewById(R.id.cache_layout)).removeView((AppointmentButton) contextView);

                    break;
            }
            return false;
        }
    };

    /**
     * Only records the picked time in the static fields; nothing is saved or redrawn.
     */
    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
            pickedHour = hourOfDay;
            pickedMinute = minute;
        }
    };

    /**
     * Years outside 1971–2100 are ignored. Otherwise the picked date becomes the shown date and
     * the hours are redrawn.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
            if (selectedYear >= 1971 && selectedYear <= 2100) {
                year = selectedYear;
                month = selectedMonth;
                day = selectedDay;
                HourRowBuilder.reloadHours(hostActivity, dbHelper, settings, handler, year, month, day, viewDays);
                resetFooter();
            }
        }
    };

    /**
     * Returns the stored view length, or 7 when the config has no view-days entry. In that case it
     * also inserts the entry with value 7, so saveViewDays can later update it. configValues is
     * not re-read here, so the new row is only seen after the next readConfig.
     */
    private int loadViewDays() {
        boolean defaultParamOK = (configValues.containsKey(getResources().getString(R.string.app_cfg_param_view_days)));
        int displayDays = 7;
        if (defaultParamOK) {
            displayDays = configValues.getAsInteger(getResources().getString(R.string.app_cfg_param_view_days));
        } else {
            String tbl = getResources().getString(R.string.db_tbl_config);
            ContentValues vals = new ContentValues();
            vals.clear();
            vals.put(getResources().getString(R.string.tc_cfg_param_name),
                    getResources().getString(R.string.app_cfg_param_view_days));
            vals.put(getResources().getString(R.string.tc_cfg_param_value), "" + 7);
            // insertOrThrow raises an exception instead of returning -1 if the insert fails.
            dbHelper.getWritableDatabase().insertOrThrow(tbl, null, vals);
        }
        return displayDays;
    }


    /**
     * Rebuilds the cache strip: it clears it, queries every appointment in the IN_CACHE state and
     * adds one AppointmentButton per row. Each button shows a label, a group background and the
     * duration from start to end. Clicking a button marks it as the selected cache item by its
     * yellow text; a long click opens the cache menu. It always returns true.
     */
    @SuppressLint("Range")
    private boolean loadCacheItems(Activity activity) {
        long appointmentId = 0;
        int minDuration = 0;
        // group ids (they pick the colors)
        long groupId = 0;

        LinearLayout cache_layout = activity.findViewById(R.id.cache_layout);
        // The strip is cleared first, so calling this again after a change never leaves duplicate
        // buttons.
        cache_layout.removeAllViews();

        Cursor dbCursor = null;
        String rsvTbl = activity.getString(R.string.db_tbl_appointment);
        String cols[] = {"_id",
                activity.getString(R.string.tc_rsv_hour),
                activity.getString(R.string.tc_rsv_minute),
                activity.getString(R.string.tc_rsv_end_hour),
                activity.getString(R.string.tc_rsv_end_minute),
                activity.getString(R.string.tc_rsv_duration),
                activity.getString(R.string.tc_rsv_grp_id),
                activity.getString(R.string.tc_rsv_state),
                activity.getString(R.string.tc_rsv_title),
                activity.getString(R.string.tc_rsv_persons_list)
        };
        // Cache rows are found only by state; their date and time columns play no part in the
        // query.
        String where = "" + getApplicationContext().getString(R.string.tc_rsv_state) + " = ?";
        String wp[] = new String[]{activity.getResources().
                getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + ""};

        dbCursor = dbHelper.getReadableDatabase().query(rsvTbl, cols, where, wp, null, null, null, null);

        // load group icons ...
        HashMap<Long, Integer> groupIconResIdMap = ServantIds.getServantIconMap(activity, dbHelper);

        // With no rows the strip stays empty; the cursor is closed either way below.
        if (dbCursor != null && dbCursor.moveToFirst()) {
            do {
                // The id is read with getInt and widened to long.
                appointmentId = dbCursor.getInt(dbCursor.getColumnIndex("_id"));

                // Duration in minutes from the stored start and end, e.g. 9:15 to 10:45 gives 90
                // if minutesBetween returns the plain difference.
                minDuration = DateTimeUtils.minutesBetween(
                        dbCursor.getInt(dbCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_hour))),
                        dbCursor.getInt(dbCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_minute))),
                        dbCursor.getInt(dbCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_end_hour))),
                        dbCursor.getInt(dbCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_end_minute))));

                groupId = dbCursor.getLong(dbCursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id)));

                final long idValue = appointmentId;
                // The button keeps the appointment id and group id, which the menu handlers read
                // back later.
                AppointmentButton newItemButton = new AppointmentButton(getApplicationContext(), appointmentId, groupId);

                // The background comes from the group icon map built before the loop, keyed by the
                // row's group id.
                newItemButton.setDuration(minDuration);

                // background depends on the group
                newItemButton.setBackgroundResource(groupIconResIdMap.get(groupId));

                newItemButton.setPadding(3 * activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1,
                        3 * activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft), 1);

                ThemeUtils.setTextViewStyle(activity, newItemButton, R.style.cache_queue_item_style);

                // The content description holds the cursor position, e.g. cacheApptBtn0 for the
                // first row.
                newItemButton.setContentDescription("cacheApptBtn" + dbCursor.getPosition());
                newItemButton.setMaxLines(1);
                newItemButton.setSingleLine();
                newItemButton.setGravity(Gravity.CENTER);
                newItemButton.setEllipsize(TextUtils.TruncateAt.END);

                // Resets every button in the strip to the normal style, then paints the clicked
                // one yellow. onHourMenuClick finds the source item by that yellow text colour.
                // The footer is then filled for this appointment.
                newItemButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View arg0) {
                        int i = 0;
                        while (i < cache_layout.getChildCount()) {
                            ThemeUtils.setTextViewStyle(getApplicationContext(), ((AppointmentButton) cache_layout.getChildAt(i)), R.style.cache_queue_item_style);

                            i++;
                        }
                        ((AppointmentButton) arg0).setTextColor(Color.YELLOW);

                        AppointmentDb.fillFooterInfo(idValue, hostActivity, dbHelper, true);
                    }
                });

                // A long click opens the cache item menu for this button and consumes the event.
                newItemButton.setOnLongClickListener(new OnLongClickListener() {
                    public boolean onLongClick(View arg0) {
                        showAppointmentCacheSimpleMenuPopup(arg0);


                        return true;
                    }
                });
                String label;
                String customerNames = "";

                // Builds the customer list from the ids in the persons column. Each entry is
                // surname and first name with a space only when both are present, and entries are
                // joined with ", ". Example: (A, B) and ("", C) give "A B, C". Ids whose names
                // cannot be loaded are skipped.
                ArrayList<Long> parsedCustomerIds = AppointmentDb.parsePersonIds(

                        dbCursor.getString(dbCursor.getColumnIndex(getResources().getString(R.string.tc_rsv_persons_list)))
                );
                ContentValues cnv = null;

                for (Long customerId : parsedCustomerIds) {
                    cnv = ContactHelper.loadNameValues(customerId, activity, dbHelper);
                    if (cnv == null) continue;
                    if (customerNames.length() > 0) {
                        customerNames += ", ";
                    }
                    if (cnv.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0) {
                        customerNames += cnv.getAsString(activity.getString(R.string.tc_user_surname));
                        if (cnv.getAsString(activity.getString(R.string.tc_user_name)).length() > 0) {
                            customerNames += ' ';
                        }
                    }
                    if (cnv.getAsString(activity.getString(R.string.tc_user_name)).length() > 0) {
                        customerNames += cnv.getAsString(activity.getString(R.string.tc_user_name));
                    }
                }
                // The group owner's name is surname and name joined without a separator.
                ContentValues sValues
                        = ServantDao.getServantValues(CsAppMl21Activity.this.getApplicationContext(),
                        groupId);
                String servantName
                        = sValues.getAsString(getResources().getString(R.string.tc_servant_surname))
                        + sValues.getAsString(getResources().getString(R.string.tc_servant_name)
                );

                // Label choice: with the title option, the order is title, then customer names,
                // then owner name, each used if the one before is empty. With the name option it
                // is customer names, then owner name. Any other option uses the owner name alone.
                int labelOption
                        = configValues.getAsInteger(getResources().getString(R.string.app_cfg_param_use_as_label));
                int labelOptTitle = getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE);
                int labelOptName = getResources().getInteger(R.integer.OPT_LABEL_USE_NAME);

                if (labelOption == labelOptTitle) {
                    label = dbCursor.getString(dbCursor.getColumnIndex(getResources().getString(R.string.tc_rsv_title)));
                    if (label.length() == 0) {
                        label = customerNames;
                    }
                    if (label.length() == 0) {
                        label = servantName;
                    }
                } else if (labelOption == labelOptName) {
                    label = customerNames;
                    if (label.length() == 0) {
                        label = servantName;
                    }

                } else {
                    label = servantName;
                }
                if (label == null) {
                    label = "";
                }
                // Labels longer than 20 characters are cut to 18 and get "..": a 25-character
                // label becomes 18 characters plus "..", 20 in all.
                if (label.length() > 20) {
                    label = label.substring(0, 18) + "..";
                }
                newItemButton.setText(label);


                // Each button is 60 percent of the appointment button minimum width and has the
                // standard minimum height.
                LinearLayout.LayoutParams params
                        = new LinearLayout.LayoutParams(
                        (int) (0.60F * this.activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth)),
                        getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));

                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);

                cache_layout.addView(newItemButton, params);
            } while (dbCursor.moveToNext());
        }
        // close the cursor
        if (dbCursor != null)
            dbCursor.close();
        return true;
    }

    /**
     * Sends one SMS text to every contact with an appointment on the given day. If the SMS helper
     * library is missing, it shows the install dialog and stops. Otherwise it opens a compose
     * dialog with a default text. On send, it starts an external SMS service by explicit class
     * name with the numbers, names and texts from cList.
     */
    private void sendSmsToAllOnDate(ContactList cList, int year, int month, int day) {
        new SmsReminderSender();
        if (!SmsReminderSender.canSmsLib(activity)) {
            SmsReminderSender.showSmsLibRequiredDialog(activity);
            return;
        }

        Calendar repCal = Calendar.getInstance();
        // Time is set to 0:00:01 on the given day; only the date part is formatted below.
        repCal.set(year, month, day, 0, 0, 1);
        // Default text: a fixed heading, the formatted date, " ... ", a newline and the SMS
        // signature from config.
        String defText = getString(R.string.text_AllAppontmentsOnDate) + " "
                + DateTimeUtils.formatDayMonthYear(activity, repCal) + " ... \n"
                + AppConfig.getConfigValue(activity, getString(R.string.app_cfg_param_sms_sign));

        // The dialog's callback gets the edited text in msg.obj; anything other than a String is
        // ignored.
        SmsComposeDialog.showSmsDialog(
                activity, getString(R.string.text_sms2all) + ":  " + DateTimeUtils.formatDayMonthYear(activity, repCal), defText,
                new Handler.Callback() {
                    public boolean handleMessage(Message msg) {
                        // msg.obj carries the message text
                        if (msg.obj != null && msg.obj instanceof String) {
                            switch (msg.arg1) {
                                case R.id.send_msg_btn:
                                    // SEND
                                    String defaultMsgText = (String) msg.obj;
                                    // same text for every recipient
                                    int maxIndex = cList.getTexts().size();
                                    // The text list is overwritten entry by entry, so every
                                    // recipient gets the same edited text.
                                    for (int i = 0; i < maxIndex; i++) {
                                        cList.getTexts().set(i, defaultMsgText);
                                    }

                                    // Analytics logging runs only when FeatureGate allows it. Any
                                    // exception is swallowed, so logging can never stop the send.
                                    if (FeatureGate.isEnabled(activity)) {
                                        try {
                                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                                            Bundle bundle = new Bundle();
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SMS-C-hr2-free");
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "SMS_c_hr2_free");
                                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "sms_c_cnt");
                                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                        } catch (Exception ex) {
                                        }
                                    }
                                    // The service is addressed by explicit package and class, with
                                    // the an, cn, tn and ts extras and the action RUN.
                                    Intent smsIntent = new Intent();
                                    smsIntent.setClassName("gmin.app.libsms",
                                            "gmin.app.libsms.CsLibSmsSrvc");
                                    smsIntent.putExtra("an", activity.getString(R.string.app_name));
                                    smsIntent.putExtra("cn", cList.getNumbers());
                                    smsIntent.putExtra("tn", cList.getNames());
                                    smsIntent.putExtra("ts", cList.getTexts());
                                    smsIntent.setAction("RUN");

                                    // From API 26 a background app may not start a plain service,
                                    // so startForegroundService is used there.
                                    if (Build.VERSION.SDK_INT >= 26) {
                                        ContextCompat.startForegroundService(activity, smsIntent);
                                    } else {
                                        activity.startService(smsIntent);
                                    }

                                    break;
                            }
                        }
                        return false;
                    }
                }
        );
    }

    /**
     * Re-reads the appointment behind contextView. It returns false when the row no longer exists;
     * otherwise it opens the hour-item menu for it and returns true.
     */
    private boolean showSelectedItemMenu() {
        AppointmentButton selectedItem = (AppointmentButton) contextView;
        ContentValues vals = AppointmentDb.getAppointment(selectedItem.getAppointmentId(), hostActivity, dbHelper);
        if (vals == null) {
            return false;
        }
        showAppointmentSimpleMenuPopup(contextView);
        return true;
    }


    /**
     * Clears the five footer text fields, hides the footer and shows the add button again; it must
     * run on the main thread because it touches views.
     */
    final Runnable clearFooterTask = new Runnable() {
        public void run() {
            ((TextView) findViewById(R.id.fotter_hour_tv)).setText("");
            ((TextView) findViewById(R.id.fotter_dur_tv)).setText("");
            ((TextView) findViewById(R.id.fotter_cu_name)).setText("");
            ((TextView) findViewById(R.id.fotter_text)).setText("");
            ((TextView) findViewById(R.id.fotter_text2)).setText("");
            View fv = findViewById(R.id.listview_footerA);
            fv.setVisibility(View.GONE);
            findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        }
    };
    /**
     * Request codes for the move-all and copy-all date pickers; onActivityResult tells the two
     * apart only by these values.
     */
    private final int moveRequestCode = 12927;
    private final int copyRequestCode = 12928;

    /**
     * Handles the item menus for hour-view and cache appointments, keyed by the tapped view's id.
     * The target day comes from ReservationWriter.getCurrentCalendar, not from the year, month and
     * day fields. It returns false when a cache item cannot be saved or when the item has no
     * location; otherwise true.
     */
    public boolean onItemMenuClick(View clickedView) {
        Calendar c = ReservationWriter.getCurrentCalendar(hostActivity);
        int calendarYear = c.get(Calendar.YEAR);
        int calendarMonth = c.get(Calendar.MONTH);
        int calendarDayOfMonth = c.get(Calendar.DAY_OF_MONTH);


        int activityId;


        switch (clickedView.getId()) {
            case R.id.hour_item_menu_delete:
                if (contextView instanceof AppointmentButton) {
                    // Nothing is deleted here; deleteAppointmentCallback does that on OK and reads
                    // contextView then.
                    DeleteConfirmDialog.showDeleteDialog((Button) findViewById(R.id.date_buttonH), "?", "", deleteAppointmentCallback, false);

                }
                break;
            case R.id.hour_item_menu_move2cache:
                AppointmentButton selItem = (AppointmentButton) contextView;
                // The parent must be a RelativeLayout; the button is removed from it before both
                // views are rebuilt.
                RelativeLayout parentLayout = (RelativeLayout) contextView.getParent();


                if (contextView instanceof Button) {
                    selItem = (AppointmentButton) contextView;

                    CacheCounter.update(selItem.getAppointmentId(), 2, hostActivity, dbHelper);
                    // The row keeps its id; its state becomes IN_CACHE and -1 is passed for the
                    // five date and time values.
                    AppointmentCache.updateAppointmentState(hostActivity, dbHelper,
                            selItem.getAppointmentId(),
                            getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                            -1, -1, -1,
                            -1, -1);

                    // The strip and the hour rows are both rebuilt, so the item moves from one to
                    // the other on screen.
                    parentLayout.removeView(selItem);
                    loadCacheItems(hostActivity);
                    HourRowBuilder.reloadHours(hostActivity, dbHelper, settings, handler, year, month, day, viewDays);
                }
                break;
            case R.id.hour_item_menu_copy2cache:
                if (contextView instanceof AppointmentButton) {
                    AppointmentButton copyItem = (AppointmentButton) contextView;
                    ContentValues copyValues = AppointmentDb.getAppointment(copyItem.getAppointmentId(), getApplicationContext(), dbHelper);
                    // The copy is a new row with IN_CACHE state and every other column of the
                    // source; the original stays on its hour.
                    copyValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));
                    copyValues.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state), getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
                    AppointmentDb.insertAppointment(copyValues, hostActivity, dbHelper);
                    loadCacheItems(hostActivity);
                }
                break;
            case R.id.hour_item_menu_edit:
            // Hour-view and cache items share one edit path. The editor gets the row id under
            // appointment_db_id and answers through the ADD_APPOINTMENT branch of
            // onActivityResult.
            case R.id.cache_item_menu_edit:
                Intent i = new Intent(this, AddAppointmentActivity.class);
                i.putExtra("appointment_db_id", new Long(((AppointmentButton) contextView).getAppointmentId()));
                activityId = getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID);
                startActivityForResult(i, activityId);
                break;

            case R.id.cache_item_menu_move2hr:
            case R.id.cache_item_menu_copy2hr:


                AppointmentButton selectedItem = (AppointmentButton) contextView;
                ViewGroup cache_layout = (LinearLayout) findViewById(R.id.cache_layout);


                HourButton theButton = null;
                boolean hourSelected = false;
                ViewGroup parent = (LinearLayout) findViewById(R.id.hours);
                // Looks for the hour button whose selected flag was set by onHourSelected and
                // stops at the first one. Without a selected hour, the toast below is shown and
                // nothing is placed.
                for (int i_button = 0; i_button < parent.getChildCount(); i_button++) {
                    if (parent.getChildAt(0) instanceof HourButton) {
                        theButton = (HourButton) parent.getChildAt(i_button);
                        hourSelected = theButton.selected;
                        if (hourSelected) {
                            break;
                        }
                    }
                }
                if (hourSelected == true) {
                    if (clickedView.getId() == R.id.cache_item_menu_move2hr) {
                        // The parked row is placed on the calendar's current day at the selected
                        // hour and minute, keeping the duration and group stored on the button. A
                        // true result stops here, with no state change or redraw.
                        boolean saveFailed = AppointmentCache.saveAppointment(hostActivity, dbHelper, calendarYear, calendarMonth, calendarDayOfMonth, theButton.hour, theButton.minute, selectedItem.getDuration(), selectedItem.getGroupId(), selectedItem.getAppointmentId(), configValues);
                        if (saveFailed) {
                            return false;
                        }
                        int appointmentState = getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
                        // The move keeps the row id: state OK plus the new date and start time.
                        AppointmentCache.updateAppointmentState(hostActivity, dbHelper,
                                selectedItem.getAppointmentId(),
                                appointmentState,
                                calendarYear, calendarMonth, calendarDayOfMonth,
                                theButton.hour, theButton.minute);
                        cache_layout.removeView(selectedItem);
                        // Called with the same id after the state change.
                        CacheCounter.update(selectedItem.getAppointmentId(), 1, hostActivity, dbHelper);

                    } else {
                        // COPY ...
                        ContentValues selectedValues = AppointmentDb.getAppointment(selectedItem.getAppointmentId(), getApplicationContext(), dbHelper);
                        // the copy keeps the source's length from the selected hour on
                        int[] copyEnd = DateTimeUtils.addMinutes(theButton.hour, theButton.minute, selectedItem.getDuration());
                        // Date, start and state are removed and put back with the target values;
                        // every other column is copied from the cache row.
                        selectedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_year));
                        selectedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_month));
                        selectedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_day));
                        selectedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_hour));
                        selectedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_minute));
                        selectedValues.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));

                        int rsvState = getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
                        selectedValues.put(getApplicationContext().getResources().getString(R.string.tc_rsv_year), calendarYear);
                        selectedValues.put(getApplicationContext().getResources().getString(R.string.tc_rsv_month), calendarMonth);
                        selectedValues.put(getApplicationContext().getResources().getString(R.string.tc_rsv_day), calendarDayOfMonth);
                        selectedValues.put(getApplicationContext().getResources().getString(R.string.tc_rsv_hour), theButton.hour);
                        selectedValues.put(getApplicationContext().getResources().getString(R.string.tc_rsv_minute), theButton.minute);
                        selectedValues.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state), rsvState);
                        // The end is the selected start plus the item's duration. The hour is
                        // taken modulo 24, so if addMinutes gives {25, 0} the row stores an end of
                        // 1:00.
                        selectedValues.put(getString(R.string.tc_rsv_end_hour), copyEnd[0] % 24);
                        selectedValues.put(getString(R.string.tc_rsv_end_minute), copyEnd[1]);
                        long addedId
                                = AppointmentDb.insertAppointment(
                                selectedValues
                                ,
                                hostActivity, dbHelper);

                        // Only the copy path saves a last-update time here; the move path above
                        // does not.
                        new WebCalSyncHelper().saveLastUpdate(hostActivity, System.currentTimeMillis(), 2);
                        CacheCounter.update(addedId, 1, hostActivity, dbHelper);
                    }
                    HourRowBuilder.reloadHours(hostActivity, dbHelper, settings, handler, year, month, day, viewDays);
                } else {
                    // Shown when no hour is selected; the cache item stays where it is.
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.alert_none_hour_selected), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
                break;
            case R.id.whatsapp_btn:
            case R.id.whatsapp_ll:
                showSelectedItemMenu();
                break;
            case R.id.hour_item_menu_gps:
                if (contextView instanceof AppointmentButton) {
                    ContentValues gpsVals = AppointmentDb.getAppointmentLocation(
                            ((AppointmentButton) contextView).getAppointmentId(), hostActivity, dbHelper);
                    // A location of exactly -1, -1 means the appointment has none; the method then
                    // returns false without opening the map.
                    if (gpsVals.getAsDouble("lat") == -1.0D && gpsVals.getAsDouble("lng") == -1.0D) {
                        return false;
                    }
                    // The overlay stays visible until onActivityResult hides it when the map
                    // returns.
                    if (loading == false) {
                        (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                    }
                    Intent mapIntent = new Intent(getApplicationContext(), MapItemLocationAct.class);

                    mapIntent.putExtra("lat", gpsVals.getAsDouble("lat"));
                    mapIntent.putExtra("lng", gpsVals.getAsDouble("lng"));

                    // The map answers under gpsRequestCode, whose branch in onActivityResult does
                    // nothing further.
                    startActivityForResult(mapIntent, gpsRequestCode);
                }

                break;

            case R.id.cache_item_menu_gps:
                if (contextView instanceof AppointmentButton) {
                    ContentValues gpsVals = AppointmentDb.getAppointmentLocation(
                            ((AppointmentButton) contextView).getAppointmentId(), hostActivity, dbHelper);
                    if (gpsVals.getAsDouble("lat") == -1.0D && gpsVals.getAsDouble("lng") == -1.0D) {
                        return false;
                    }
                    if (loading == false) {
                        (findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                    }
                    Intent mapIntent = new Intent(getApplicationContext(), MapItemLocationAct.class);

                    mapIntent.putExtra("lat", gpsVals.getAsDouble("lat"));
                    mapIntent.putExtra("lng", gpsVals.getAsDouble("lng"));

                    startActivityForResult(mapIntent, gpsRequestCode);
                }

                break;
            // As for hour items, the delete waits for confirmation; deleteCacheItemCallback then
            // removes the row and its button.
            case R.id.cache_item_menu_delete:
                if (contextView instanceof AppointmentButton) {
                    DeleteConfirmDialog.showDeleteDialog(
                            (Button) findViewById(R.id.date_buttonH), "?",
                            "", deleteCacheItemCallback, false);
                }
                break;
        }
        return true;
    }

    /**
     * Moves the shown date back with the left arrow and forward with any other view. Views shorter
     * than 7 days step a day at a time, skipping weekdays absent from the show-days setting.
     * Longer views jump by the whole view length. Dates outside 1971–2100 are refused with false;
     * otherwise the date button and hours are redrawn.
     */
    public boolean onDateArrowClick(View clickedView) {
        this.setTitle(getApplicationContext().getResources().getString(R.string.app_name));
        this.resetFooter();

        int addDays = 0;
        if (clickedView.getId() == R.id.date_arr_left) {
            addDays = -1;
        } else {
            addDays = 1;
        }
        // The calendar starts from now, and only year, month and day are replaced, so the time of
        // day is the current one.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // check which days to show ...
        int dayTag = 0;

        String showDays = configValues.getAsString(getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days));
        String dayInputDigit = "";
        // digits 1..7 stand for Monday..Sunday
        if (viewDays < 7) {
            // Steps one day at a time until the weekday's digit is in showDays, for at most 9
            // steps. dayTag only counts when the day was skipped. Example: showDays "12345" and a
            // Friday shown, right arrow: Saturday 6 and Sunday 7 are skipped and Monday 1 stops
            // the loop, three days ahead.
            do {
                calendar.add(Calendar.DAY_OF_MONTH, addDays);
                switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.MONDAY:
                        dayInputDigit = "1";
                        break;
                    case Calendar.TUESDAY:
                        dayInputDigit = "2";
                        break;
                    case Calendar.WEDNESDAY:
                        dayInputDigit = "3";
                        break;
                    case Calendar.THURSDAY:
                        dayInputDigit = "4";
                        break;
                    case Calendar.FRIDAY:
                        dayInputDigit = "5";
                        break;
                    case Calendar.SATURDAY:
                        dayInputDigit = "6";
                        break;
                    case Calendar.SUNDAY:
                        dayInputDigit = "7";
                        break;
                }
            } while (!showDays.contains(dayInputDigit) && dayTag++ < 8);
        } else {
            // E.g. a 14-day view moved left goes back 14 days.
            calendar.add(Calendar.DAY_OF_MONTH, (addDays * viewDays));
        }

        // The range check runs after the step, so the date fields keep their old value when it
        // fails.
        if (calendar.get(Calendar.YEAR) >= 1971
                && calendar.get(Calendar.YEAR) <= 2100) {
            this.setDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            updateDateButton();
            HourRowBuilder.reloadHours(hostActivity, dbHelper, settings, handler, year, month, day, viewDays);

        } else {
            return false;
        }

        return true;
    }

    /**
     * Hides the footer bar, shows the add button and stops the duration refresh. It is called
     * after date changes, hour selection and in onResume.
     */
    void resetFooter() {
        (new FooterAnimator()).hideFooterInfoBarIfShown(activity);
        findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        if (refreshListener != null) {
            refreshListener.stopRefresh();
        }
    }

    /**
     * Handles answers from the screens this activity starts. The config branch runs for any result
     * code; all later branches only for RESULT_OK. Most branches only set year, month, day and
     * pendingTime. onResume runs after this method and redraws with the new values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Hides the overlay shown before starting the map screens. Any exception from a missing
        // view is swallowed.
        try {
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        } catch (Exception ex) {
        }

        // Runs before the result-code check, so leaving settings by back still hides the ad view
        // once ads are turned off.
        if (requestCode == getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)) {
            if (AdPolicy.isAdFree(activity)) {
                (findViewById(R.id.adView)).setVisibility(View.GONE);
            }
            // A changed theme restarts this screen with a fade; the new instance applies the theme
            // in onCreate.
            if (themeIndex != ThemeUtils.getUiTheme(activity)) {
                this.activity.finish();
                this.activity.startActivity(new Intent(activity, activity.getClass()));
                this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }

        // From here on, a cancelled or failed screen changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }


        if (requestCode == getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID)) {
            // All three values must be 0 or more; month 0 is January, so > -1 is the test.
            if (intent != null && intent.getIntExtra("y", -1) > -1 && intent.getIntExtra("m", -1) > -1 && intent.getIntExtra("d", -1) > -1) {
                this.year = intent.getIntExtra("y", -1);
                this.month = intent.getIntExtra("m", -1);
                this.day = intent.getIntExtra("d", -1);
                ((HorizontalScrollView) findViewById(R.id.center_appointments_vs)).scrollTo(0, 0);
            }

        } else if (requestCode == getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID)) {
            // The month view answers with upper-case keys Y/M/D, unlike the lower-case y/m/d used
            // by the other screens. A year of 0 or less is treated as no choice.
            if (intent == null || intent.getIntExtra("Y", -1) <= 0) {
                return;
            }
            this.year = intent.getIntExtra("Y", -1);
            this.month = intent.getIntExtra("M", -1);
            this.day = intent.getIntExtra("D", -1);
            ((HorizontalScrollView) findViewById(R.id.center_appointments_vs)).scrollTo(0, 0);

        } else if (requestCode == getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID)) {
            // Also reached from the date button, which starts DatePickerAct with this request
            // code. A year of 0 or less keeps the shown date, but the scroll reset still happens.
            if (intent != null && intent.getIntExtra("y", -1) > 0) {
                this.year = intent.getIntExtra("y", -1);
                this.month = intent.getIntExtra("m", -1);
                this.day = intent.getIntExtra("d", -1);
            }
            (findViewById(R.id.center_appointments_vs)).scrollTo(0, 0);

            // An empty to_time returns early and leaves pendingTime empty; a missing one also
            // leaves it empty.
            pendingTime = "";
            if (intent != null && intent.hasExtra("to_time")) {
                String timeToScroll = intent.getExtras().getString("to_time");
                if (timeToScroll.equals("")) {
                    return;
                }
                pendingTime = intent.getExtras().getString("to_time");
            }
        } else if (requestCode == getResources().getInteger(R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID)) {
            // Reads y with getInt, which defaults to 0, so a missing year fails the > 0 test.
            if (intent != null && intent.getExtras().getInt("y") > 0) {
                this.year = intent.getIntExtra("y", -1);
                this.month = intent.getIntExtra("m", -1);
                this.day = intent.getIntExtra("d", -1);
            }
            (findViewById(R.id.center_appointments_vs)).scrollTo(0, 0);
            pendingTime = "";
            if (intent != null && intent.hasExtra("to_time")) {
                String timeToScroll = intent.getExtras().getString("to_time");
                if (timeToScroll.equals("")) {
                    return;
                }
                pendingTime = intent.getExtras().getString("to_time");
            }
        } else if (requestCode == gpsRequestCode) {
        } else if (requestCode == getResources().getInteger(R.integer.MAINMAP_VIEW_ACT_ID)) {
        } else if (requestCode == moveRequestCode || requestCode == copyRequestCode) {

            // Answers from the move-all and copy-all date pickers. All six values must differ from
            // -1, or nothing happens. y, m and d give the target day; fy, fm and fd give the
            // source day.
            if (intent == null) {
                return;
            }
            int ty = intent.getIntExtra("y", -1);
            int tm = intent.getIntExtra("m", -1);
            int td = intent.getIntExtra("d", -1);
            int fy = intent.getIntExtra("fy", -1);
            int fm = intent.getIntExtra("fm", -1);
            int fd = intent.getIntExtra("fd", -1);

            // dbHelper is checked because the bulk move or copy cannot run without it.
            if (ty != -1 && tm != -1 && td != -1 && fy != -1 && fm != -1 && fd != -1) {
                if (dbHelper == null) {
                    return;
                }
                ((HorizontalScrollView) findViewById(R.id.center_appointments_vs)).scrollTo(0, 0);
                // moveRequestCode and copyRequestCode are the request codes used in
                // handleAllAppointmentsAction.
                if (requestCode == moveRequestCode) {
                    // Moves all appointments from the source day to the target day, or copies them
                    // for copyRequestCode.
                    AppointmentDb.moveAppointments(this.getApplicationContext(), dbHelper, fy, fm, fd, ty, tm, td);
                } else if (requestCode == copyRequestCode) {
                    AppointmentDb.copyAppointmentsToDay(this.getApplicationContext(), dbHelper, fy, fm, fd, ty, tm, td);
                }
                new ReminderScheduler().refreshAlarms(hostActivity, dbHelper);

                new WebCalSyncHelper().saveLastUpdate(activity, System.currentTimeMillis(), 2);

                // The view jumps to the target day, so the moved or copied rows are visible at
                // once.
                year = ty;
                month = tm;
                day = td;
                HourRowBuilder.reloadHours(hostActivity, dbHelper, settings, handler, ty, tm, td, viewDays);
            }


        }
    }

    /**
     * Static, so it outlives the restart. Each onCreate stores the theme in use, and onStart and
     * the config result compare against it to detect a change.
     */
    private static int themeIndex = 0;

    /**
     * Sets up theme, layout, ads, the start date, database helper, config and click handlers. The
     * date comes from the y, m and d extras when the intent has y; otherwise today. Opening this
     * screen also cancels AlarmHelper alarms and stops the alarm sound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated under the chosen theme.
        ThemeUtils.applyUiTheme(activity);
        themeIndex = ThemeUtils.getUiTheme(getApplicationContext());
        launchIntent = getIntent();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // Ads are loaded only when AdPolicy says the app is not ad-free; otherwise the ad view is
        // hidden.
        if (!AdPolicy.isAdFree(this.activity)) {
            adView = findViewById(R.id.adView);
            adLoadTask = new AdLoadTask(hostActivity, handler, (AdView) (findViewById(R.id.adView)));
            adLoadTask.execute();
            (findViewById(R.id.adView)).setVisibility(View.VISIBLE);
        } else {
            (findViewById(R.id.adView)).setVisibility(View.GONE);
        }
        this.pendingTime = "";
        Calendar c = Calendar.getInstance();
        // m and d default to -1 when missing. to_time, if present, becomes pendingTime.
        if (this.getIntent() != null && this.getIntent().hasExtra("y")) {
            year = this.getIntent().getIntExtra("y", -1);
            month = this.getIntent().getIntExtra("m", -1);
            day = this.getIntent().getIntExtra("d", -1);
            if (this.getIntent().hasExtra("to_time")) pendingTime = this.getIntent().getStringExtra("to_time");
        }
        // A missing or -1 year falls back to today; month and day are then replaced too, even if
        // the intent carried them.
        if (year == -1) {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }
        dbHelper = new DatabaseHelper(getApplicationContext());
        settings = new AppConfig(getApplicationContext());
        // A placeholder; onStart runs after onCreate and sets the stored length through
        // loadViewDays.
        viewDays = 1;
        c.set(this.year, this.month, this.day);
        viewDays = 1;
        // Read here for the first time; onStart reads it again before using it.
        configValues = AppConfig.readConfig(hostActivity.getApplicationContext());
        // Reminders are notifications, which Android 13 and later show only with this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionHelper.requestPermissions(activity, handler, 6);
        }
        findViewById(R.id.date_arr_left).setOnClickListener(new OnClickListener() {
            public void onClick(View clickedView) {
                onDateArrowClick(clickedView);
            }
        });

        findViewById(R.id.date_arr_right).setOnClickListener(new OnClickListener() {
            public void onClick(View clickedView) {
                onDateArrowClick(clickedView);
            }
        });

        // Opens DatePickerAct with the shown date. It uses the SEARCH_RESERVATIONS_ACTIVITY_ID
        // request code, so the search branch of onActivityResult reads the picked date.
        findViewById(R.id.date_buttonH).setOnClickListener(new OnClickListener() {
            public void onClick(View clickedView) {
                final Intent intent = new Intent(hostActivity, DatePickerAct.class);
                intent.putExtra("svi", R.id.date_buttonH);
                intent.putExtra("y", year);
                intent.putExtra("m", month);
                intent.putExtra("d", day);
                activity.startActivityForResult(intent, activity.getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
            }
        });
        // A long click opens the month view instead; its answer goes to the DATE_SELECT branch of
        // onActivityResult. Returning true keeps the short click from firing as well.
        findViewById(R.id.date_buttonH).setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View clickedView) {
                final Intent intent = new Intent(hostActivity, MonthViewActivity.class);
                intent.putExtra("y", year);
                intent.putExtra("m", month);
                intent.putExtra("d", day);
                activity.startActivityForResult(intent, activity.getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID));
                return true;
            }
        });

        // The spare area above the hours opens the same options menu as the menu key, reporting to
        // optionsMenuCallback.
        findViewById(R.id.hour_btns_topSpare).setOnClickListener(new OnClickListener() {
                                                                     public void onClick(View clickedView) {
                                                                         (new OptionsMenu()).show(activity, optionsMenuCallback);
                                                                     }
                                                                 }
        );

        (findViewById(R.id.fotter_btn)).setOnClickListener(new OnClickListener() {
            public void onClick(View clickedView) {
                (new FooterAnimator()).hideFooterInfoBarIfShown(activity);
                findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
                if (refreshListener != null) {
                    refreshListener.stopRefresh();
                }
            }
        });

        // Opening the main screen cancels the alarms AlarmHelper manages.
        AlarmHelper.cancelAlarms(hostActivity);


        // The alen flag is stored as false; commit writes synchronously.
        SharedPreferences sharedPreferences = this.getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // store 'alen' preference
        editor.putBoolean("alen", false);
        // Commit the edits!
        editor.commit();

        AlarmAudioService.stopAlarmSound(activity);

        // The round add button opens an empty editor. Its result goes to the ADD_APPOINTMENT
        // branch, which jumps to the saved date.
        findViewById(R.id.main_add_round_btn).setOnClickListener(new OnClickListener() {
            public void onClick(View clickedView) {
                final Intent intent = new Intent(
                        activity,
                        AddAppointmentActivity.class
                );
                activity.startActivityForResult(intent, activity.getResources().getInteger
                        (R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
            }
        });
    }


    /**
     * Id 2 builds a 12-hour time picker seeded with the last picked time. Id 3 builds a date
     * picker on the shown date. Any other id yields null.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                dialog = new TimePickerDialog(this, this.timeSetListener, pickedHour, pickedMinute, false);
                break;
            case 3:
                dialog = new DatePickerDialog(this, this.dateSetListener, this.year, this.month, this.day);
                break;
            case 4:
            default:
                break;
        }
        return dialog;
    }

    /**
     * Returns false, so no platform menu is shown; the options popup appears instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        (new OptionsMenu()).show(activity, optionsMenuCallback);
        return false;
    }

    /**
     * Stops the duration refresh and destroys the ad view. It then prunes expired cache rows and
     * closes the database helper, so nothing may use dbHelper after this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refreshListener != null) {
            refreshListener.stopRefresh();
        }
        if (adView != null) {
            adView.destroy();
        }

        // remove expired cached items
        if (dbHelper != null) {
            // getKeepDays gives 1, 7, 31, 365, -1 or 0, passed on to deleteExpiredCache as it is.
            int cacheKeepDays = getKeepDays();


            AppointmentCache.deleteExpiredCache(hostActivity, dbHelper, cacheKeepDays);
            dbHelper.close();
        }
    }

    /**
     * Only the back key is handled. Other keys just go to super.onKeyDown, with false returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean quitAct = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back has three outcomes, tested in order. An open footer is closed, and the
                // method returns before super.onKeyDown, so the screen stays. A screen opened with
                // y, m and d extras returns RESULT_CANCELED to its caller. Otherwise the app is
                // being left.
                if (findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE) {
                    // HIDE FOOTER SECTION
                    (new FooterAnimator()).hideFooterInfoBarIfShown(activity);
                    findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
                    if (refreshListener != null) {
                        refreshListener.stopRefresh();
                    }
                    return false;
                } else if (-1 != getIntent().getIntExtra("y", -1)
                        && -1 != getIntent().getIntExtra("m", -1)
                        && -1 != getIntent().getIntExtra("d", -1)) {
                    // back to main activity
                    setResult(Activity.RESULT_CANCELED);
                    this.finish();
                    return true;
                } else {
                    // Leaving shows the progress overlay. NtbcpSync runs only when an upload is
                    // pending and the ntbcp preference is true.
                    quitAct = true;
                    findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
                    SharedPreferences sharedPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    boolean uploadPending = SyncTriggers.hasPendingUpload(activity, dbHelper);
                    boolean isEnabled = sharedPref.getBoolean("ntbcp", false);
                    if (uploadPending == true && isEnabled == true) {
                        (new NtbcpSync()).run(activity);
                    }
                }

                // Only the leaving path reaches here, since both earlier branches return.
                if (!AdPolicy.isAdFree(activity)) {
                    if (adLoadTask != null) {
                        // When showInterstitial returns 0, the method returns before
                        // super.onKeyDown and finish, so the screen stays open. Any other value, a
                        // missing task or the ad-free state lets it close.
                        if (adLoadTask.showInterstitial() == 0) {
                            return false;
                        } else {
                            quitAct = true;
                        }
                    } else {
                        quitAct = true;
                    }
                } else {
                    quitAct = true;
                }
                break;
        }
        // super.onKeyDown still runs for the leaving path and for non-back keys.
        super.onKeyDown(keyCode, event);
        if (quitAct == true) {
            this.activity.finish();
        }
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Stops the duration refresh, the ad loader and the ad view while the screen is not in front.
     */
    @Override
    protected void onPause() {
        if (refreshListener != null) {
            refreshListener.stopRefresh();
        }
        if (adLoadTask != null) {
            adLoadTask.stop();
        }
        if (adView != null) {
            adView.pause();
        }
        // Refreshes the home-screen widgets each time the screen leaves the foreground, so changes
        // made here appear there.
        WidgetService.refreshWidgets(activity.getApplicationContext());
        super.onPause();
    }

    /**
     * PermissionHelper evaluates the answer first. For request code 3893 a result of 0 opens the
     * appointment menu for contextView again. For any other code a result of 1 closes the screen
     * after 4000 ms.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int result = PermissionHelper.onRequestPermissionsResult(activity, handler, requestCode, permissions, grantResults);
        if (requestCode == 3893 && result == 0) {
            showSelectedItemMenu();
        } else if (requestCode != 3893
                && result == 1) {
            try {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 4000);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Runs after onActivityResult, so date changes made there are drawn here. The hour rows and
     * cache strip are both rebuilt, and the footer is reset.
     */
    @Override
    protected void onResume() {
        super.onResume();
        HourRowBuilder.reloadHours(hostActivity, dbHelper, settings, handler, year, month, day, viewDays);
        loadCacheItems(hostActivity);

        this.resetFooter();

        if (adView != null) {
            adView.resume();
        }
        // When ads may not load and no task exists yet, a task without an AdView is created, so
        // start() below then has a task to call.
        if (!AdPolicy.canLoadAds(getApplicationContext()) && adLoadTask == null) {
            adLoadTask = new AdLoadTask(activity, handler, null);
        }

        if (adLoadTask != null) {
            adLoadTask.start();
        }
    }

    /**
     * Runs after onCreate and when the screen returns from the background. It schedules the
     * calendar sync if needed, restarts on a theme change and refreshes contacts and config. It
     * also sets the menu icon, hides the footer and loads the view length.
     */
    @Override
    protected void onStart() {
        super.onStart();
        WebCalSyncHelper.scheduleSyncIfNeeded(getApplicationContext());
        SharedPreferences sharedPref = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        // The restarted instance records its theme in onCreate, so its own onStart finds a match
        // and does not restart again.
        if (themeIndex != ThemeUtils.getUiTheme(getApplicationContext()))
        {
            this.finish();
            this.startActivity(new Intent(activity, activity.getClass()));
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        ContactHelper.refresh(hostActivity, dbHelper);
        String startLang = launchIntent.getStringExtra("start_lang");
        // Re-read before loadViewDays below, which reads the view-days entry from configValues.
        configValues = AppConfig.readConfig(hostActivity.getApplicationContext());
        hostActivity.setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));

        // Theme values below 4 get the white menu icon, all others the dark one.
        if (ThemeUtils.getUiTheme(hostActivity) < 4) {
            ((ImageView) (hostActivity.findViewById(R.id.hour_btns_topSpare))).setImageResource(R.drawable.ic_menu2_white);
        } else {
            ((ImageView) (hostActivity.findViewById(R.id.hour_btns_topSpare))).setImageResource(R.drawable.ic_menu2_dark);
        }
        (new FooterAnimator()).hideFooterInfoBarIfShown(activity);
        findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        if (refreshListener != null) {
            refreshListener.stopRefresh();
        }
        // Must come after configValues is refreshed above.
        viewDays = loadViewDays();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected DurationLabel getRefreshListener() {
        return refreshListener;
    }

    /**
     * Handles the hour menus, with contextView as the HourButton they were opened for. The target
     * date comes from ReservationWriter.getCurrentCalendar and the time from that button. It adds
     * a new appointment, places or copies a cache item there, or deletes what starts at that slot.
     * It always returns true.
     */
    public boolean onHourMenuClick(View clickedView) {

        // The hour, minute and date passed to the editor use the long keys year, month, day, hour
        // and minute, not y, m and d.
        Calendar cc = ReservationWriter.getCurrentCalendar(hostActivity);

        int calendarYear = cc.get(Calendar.YEAR);
        int calendarMonth = cc.get(Calendar.MONTH);
        int calendarDayOfMonth = cc.get(Calendar.DAY_OF_MONTH);

        HourButton selectedHour = (HourButton) contextView;

        LinearLayout cache_layout = null;
        AppointmentButton selectedItem = null;
        int boxCurrentPosition = 0;

        long addedId = 0;

        switch (clickedView.getId()) {
            case R.id.hour_menu_add:

                Intent intent = new Intent(this, AddAppointmentActivity.class);
                intent.putExtra("year", calendarYear);
                intent.putExtra("month", calendarMonth);
                intent.putExtra("day", calendarDayOfMonth);
                intent.putExtra("hour", selectedHour.hour);
                intent.putExtra("minute", selectedHour.minute);

                int requestCode = getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID);
                startActivityForResult(intent, requestCode);
                break;

            case R.id.hour_item_menu_copy_from_cache:
            case R.id.hour_menu_put_from_cache:
            case R.id.hour_menu_copyFromCache:

                // the selected cache item is the one with yellow text
                cache_layout = findViewById(R.id.cache_layout);

                // An empty cache strip leaves nothing to place.
                if (cache_layout.getChildCount() == 0) {
                    return true;
                }

                boxCurrentPosition = 0;
                // The source is the cache button whose text is yellow, set by the click listener
                // in loadCacheItems. If none is yellow, index 0 is used, so the first parked item
                // is placed.
                for (int n = 0; n < cache_layout.getChildCount(); n++) {
                    AppointmentButton b = (AppointmentButton) cache_layout.getChildAt(n);
                    int textColor = b.getTextColors().getDefaultColor();

                    if (textColor == Color.YELLOW) {
                        boxCurrentPosition = n;
                        break;
                    }
                }
                selectedItem = (AppointmentButton) cache_layout.getChildAt(boxCurrentPosition);

                boolean saveFailed = false;

                // A true result from saveAppointment stops here: no state change and no redraw.
                saveFailed = AppointmentCache.saveAppointment(hostActivity, dbHelper, cc.get(Calendar.YEAR),
                        cc.get(Calendar.MONTH),
                        (cc.get(Calendar.DAY_OF_MONTH)
                                + 0 * 0)
                                + 0,
                        selectedHour.hour,
                        selectedHour.minute,
                        selectedItem.getDuration(),
                        selectedItem.getGroupId(),
                        selectedItem.getAppointmentId(),
                        configValues
                );


                if (!saveFailed) {
                    // Only hour_menu_put_from_cache moves the parked row, with state OK and the
                    // new date and time, and removes it from the strip. The other two ids take the
                    // copy branch, which inserts a new row and leaves the parked item in place.
                    if (clickedView.getId() == R.id.hour_menu_put_from_cache) {
                        AppointmentCache.updateAppointmentState(hostActivity, dbHelper,
                                selectedItem.getAppointmentId(),
                                getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                                calendarYear, calendarMonth, calendarDayOfMonth,
                                selectedHour.hour, selectedHour.minute);


                        cache_layout.removeViewAt(boxCurrentPosition);

                        CacheCounter.update(selectedItem.getAppointmentId(), 1, hostActivity, dbHelper);


                    } else {
                        // copy the selected item to the chosen hour, keeping its duration
                        ContentValues selectedValues
                                = AppointmentDb.getAppointment(selectedItem.getAppointmentId(),
                                hostActivity, dbHelper);


                        // The copy keeps the stored length: minutes from the stored start to the
                        // stored end.
                        int minutes = DateTimeUtils.minutesBetween(
                                selectedValues.getAsInteger(getString(R.string.tc_rsv_hour)),
                                selectedValues.getAsInteger(getString(R.string.tc_rsv_minute)),
                                selectedValues.getAsInteger(getString(R.string.tc_rsv_end_hour)),
                                selectedValues.getAsInteger(getString(R.string.tc_rsv_end_minute))
                        );

                        // The end is the stored date at the chosen hour plus that length. Example:
                        // a stored 10:00–11:30 item placed at 16:45 ends at 18:15. Placed at
                        // 23:30, it ends at 01:00, and only the hour and minute are kept.
                        Calendar endCalendar = Calendar.getInstance();
                        endCalendar.set(Calendar.SECOND, 0);
                        endCalendar.set(selectedValues.getAsInteger(getString(R.string.tc_rsv_year)),
                                selectedValues.getAsInteger(getString(R.string.tc_rsv_month)),
                                selectedValues.getAsInteger(getString(R.string.tc_rsv_day)),
                                selectedHour.hour, selectedHour.minute
                        );

                        endCalendar.add(Calendar.MINUTE, minutes);


                        selectedValues.put(getString(R.string.tc_rsv_year), calendarYear);
                        selectedValues.put(getString(R.string.tc_rsv_month), calendarMonth);
                        selectedValues.put(getString(R.string.tc_rsv_day), calendarDayOfMonth);
                        selectedValues.put(getString(R.string.tc_rsv_hour), selectedHour.hour);
                        selectedValues.put(getString(R.string.tc_rsv_minute), selectedHour.minute);
                        selectedValues.put(getString(R.string.tc_rsv_end_hour), endCalendar.get(Calendar.HOUR_OF_DAY));
                        selectedValues.put(getString(R.string.tc_rsv_end_minute), endCalendar.get(Calendar.MINUTE));
                        selectedValues.put(getString(R.string.tc_rsv_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));

                        addedId = AppointmentDb.insertAppointment(selectedValues, hostActivity, dbHelper);

                        new WebCalSyncHelper().saveLastUpdate(hostActivity, System.currentTimeMillis(), 2);
                        CacheCounter.update(addedId, 1, hostActivity, dbHelper);

                    }
                    HourRowBuilder.reloadHours(hostActivity, dbHelper, settings, handler, year, month, day, viewDays);
                }
                break;

            // Deletes every appointment starting at this date and minute, not only one.
            case R.id.hour_menu_delete:
                deleteAppointmentsAt(calendarYear, calendarMonth, calendarDayOfMonth, selectedHour.hour, selectedHour.minute);

                HourRowBuilder.reloadHours(hostActivity, dbHelper, settings, handler, year, month, day, viewDays);
                break;
        }
        return true;
    }

    /**
     * Resets every button in the hours column to the unselected look and clears its selected flag.
     * It then marks the clicked button: selected background, pressed text colour, bold and
     * slightly narrowed. The flag is what onItemMenuClick and showFreePlacePopup look for.
     */
    public boolean onHourSelected(View clickedView) {
        ViewGroup parent = (LinearLayout) findViewById(R.id.hours);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(0) instanceof Button) {
                HourButton btn = ((HourButton) parent.getChildAt(i));
                btn.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        null, null);
                btn.setBackgroundResource(R.drawable.day_hour_selector);
                btn.setTextColor(ThemeUtils.getThemeAttrColor(
                        activity, R.attr.mainCalHourBtnTextColor));
                btn.selected = false;
                btn.setTypeface(null, Typeface.NORMAL);
                btn.setTextScaleX(1.0f);
                btn.invalidate();
            }
        }

        HourButton clickedButton = (HourButton) clickedView;
        clickedButton.setBackgroundResource(R.drawable.day_selected_hour_selector);
        clickedButton.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.mainCalHourBtnPressedTextColor));
        clickedButton.selected = true;
        clickedButton.setTypeface(null, Typeface.BOLD);
        // The 0.942 scale narrows the bold text.
        clickedButton.setTextScaleX(0.942f);
        clickedButton.invalidate();
        this.resetFooter();

        return true;
    }

    public void showAppointmentAdvancedMenuPopup(View clickedView) {
    }

    /**
     * Builds the popup for a cache item. It shows a header with the stored date and time, then
     * edit, place and copy to the selected hour, delete and, when possible, e-mail, SMS, call, the
     * whatsapp_btn item and map. Each item calls onItemMenuClick or MessageDialogs and then
     * dismisses the popup.
     */
    public void showAppointmentCacheSimpleMenuPopup(View clickedView) {
        contextView = (AppointmentButton) clickedView;

        PopupDialog pd = new PopupDialog();

        pd.init(activity, R.layout.cache_item_click_simple_dialog_hr2g);
        View dv = pd.getView();
        final PopupWindow w = pd.getPopupWindow();


        ContentValues rsvVals =
                AppointmentDb.getAppointment(
                        ((AppointmentButton) contextView).getAppointmentId(),
                        hostActivity,
                        dbHelper);
        // If the row no longer exists, no popup is shown.
        if (rsvVals == null) {
            return;
        }

        Calendar c = Calendar.getInstance();
        c.set(rsvVals.getAsInteger(hostActivity.getString(R.string.tc_rsv_year)),
                rsvVals.getAsInteger(hostActivity.getString(R.string.tc_rsv_month)),
                rsvVals.getAsInteger(hostActivity.getString(R.string.tc_rsv_day)),
                rsvVals.getAsInteger(hostActivity.getString(R.string.tc_rsv_hour)),
                rsvVals.getAsInteger(hostActivity.getString(R.string.tc_rsv_minute))
        );

        // The header is weekday, date and time framed by "**".
        String hdrText
                = "** " + DateTimeUtils.formatWeekday(getApplicationContext(), c)
                + " - " + DateTimeUtils.formatDayMonthYear(getApplicationContext(), c)
                + " - " + DateTimeUtils.formatTime(getApplicationContext(), c)
                + " **";

        pd.setTitle(hdrText);
        (dv.findViewById(R.id.cache_item_menu_edit)).setOnClickListener(new OnClickListener() {
            public void onClick(View v_a) {
                onItemMenuClick(v_a);
                w.dismiss();
            }
        });
        (dv.findViewById(R.id.cache_item_menu_move2hr)).setOnClickListener(new OnClickListener() {
            public void onClick(View v_a) {
                onItemMenuClick(v_a);
                w.dismiss();
            }
        });

        (dv.findViewById(R.id.cache_item_menu_copy2hr)).setOnClickListener(new OnClickListener() {
            public void onClick(View v_a) {
                onItemMenuClick(v_a);
                w.dismiss();
            }
        });


        // COMMUNICATION menu-items ..
        String personsList = rsvVals.getAsString(getString(R.string.tc_rsv_persons_list));
        // The contact flags are tested bitwise below: bit value 2 gates the e-mail item, and bit
        // value 1 gates SMS, call and the whatsapp_btn item.
        int intFlags = AppointmentDb.countContactFlags(personsList, getApplicationContext(), dbHelper);

        // Send EMAIL --------
        if ((intFlags & 2) != 0) {
            // at least one person with an e-mail address
            ((Button) dv.findViewById(R.id.cache_item_menu_send_email)).setOnClickListener(new OnClickListener() {
                public void onClick(View v_a) {
                    // send EMAIL
                    MessageDialogs.showMessageDialog(hostActivity, dbHelper, settings,
                            2,
                            3,
                            ((AppointmentButton) contextView).getAppointmentId(), null, v_a.getId(),
                            contextView
                    );

                    w.dismiss();
                }
            });
        } else {
            // no person with an e-mail address
            dv.findViewById(R.id.cache_item_menu_send_email_ll).setVisibility(View.GONE);
        }
        // Send SMS / CALL -------------
        String useGsmVal = AppConfig.getConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm));
        // Only a config value of Y, after trimming, permits SMS and calls.
        boolean gsmAllowed = useGsmVal.trim().equals("Y") ? true : false;
        // Call and SMS rows are hidden in two stages: first if not permitted or the device cannot
        // call or send SMS, then below if no listed person has bit value 1.
        if (gsmAllowed == false || PhoneCapabilities.canCall(activity) == false) {
            dv.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
        }
        if (gsmAllowed == false || PhoneCapabilities.canSendSms(activity) == false) {
            dv.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
        }
        // --- visible IF PERMITTED ...
        if (true == gsmAllowed && (intFlags & 1) != 0) {

            ((Button) dv.findViewById(R.id.cache_item_menu_send_sms)).setOnClickListener(new OnClickListener() {
                public void onClick(View v_a) {
                    // send SMS
                    MessageDialogs.showMessageDialog(hostActivity, dbHelper, settings,
                            2,
                            4,
                            ((AppointmentButton) contextView).getAppointmentId(), null, v_a.getId(),
                            contextView
                    );

                    w.dismiss();
                }
            });
            ((Button) dv.findViewById(R.id.cache_item_menu_call)).setOnClickListener(new OnClickListener() {
                public void onClick(View v_a) {
                    // call
                    MessageDialogs.showMessageDialog(hostActivity, dbHelper, settings,
                            1,
                            4,
                            ((AppointmentButton) contextView).getAppointmentId(), null, v_a.getId(),
                            contextView
                    );

                    w.dismiss();
                }
            });
        } else {
            dv.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
            dv.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);

        }

        // WhatsApp --------------------------
        boolean whatsAppInstalled = WhatsAppDialogs.isWhatsAppInstalled(activity);

        // The whatsapp_ll row is shown only when WhatsAppDialogs reports the app installed and bit
        // value 1 is set.
        if (whatsAppInstalled == true && (intFlags & 1) != 0) {
            // .. display WhatsApp menu-item
            dv.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            dv.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener() {
                public void onClick(View v_a) {
                    // WhatsApp
                    MessageDialogs.showMessageDialog(hostActivity, dbHelper, settings,
                            1,
                            4,
                            ((AppointmentButton) contextView).getAppointmentId(), null, v_a.getId(),
                            contextView
                    );

                    w.dismiss();
                }
            });
        } else {
            dv.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }

        Button gpsBtn = dv.findViewById(R.id.cache_item_menu_gps);
        ContentValues gpsVals = AppointmentDb.getAppointmentLocation(
                ((AppointmentButton) contextView).getAppointmentId(), hostActivity, dbHelper);
        // A location of -1, -1 hides the map row; any other value enables the button and routes it
        // to onItemMenuClick.
        if (gpsVals.getAsDouble("lat") == -1.0D && gpsVals.getAsDouble("lng") == -1.0D) {
            dv.findViewById(R.id.cache_item_menu_gps_ll).setVisibility(View.GONE);
        } else {
            gpsBtn.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
            gpsBtn.setEnabled(true);
            // OK ... display GPS Button
            gpsBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v_a) {
                    onItemMenuClick(v_a);
                    w.dismiss();
                }
            });
            dv.findViewById(R.id.cache_item_menu_gps_ll).setVisibility(View.VISIBLE);
        }

        (dv.findViewById(R.id.cache_item_menu_delete)).setOnClickListener(new OnClickListener() {
            public void onClick(View v_a) {
                onItemMenuClick(v_a);
                w.dismiss();
            }
        });

        // Shown anchored at the tapped button, styled for the current theme.
        pd.show(activity, clickedView, ThemeUtils.getUiTheme(activity));
    }

    /**
     * Builds the popup for an appointment on the hour view. It has the same structure as the cache
     * popup, but with move and copy to the cache and a contact-history row. That row is shown when
     * the persons column is neither null nor empty.
     */
    public void showAppointmentSimpleMenuPopup(View clickedView) {
        contextView = (AppointmentButton) clickedView;
        PopupDialog pd = new PopupDialog();

        pd.init(activity, R.layout.hour_item_click_simple_dialog_hr2g);
        View dv = pd.getView();
        final PopupWindow w = pd.getPopupWindow();


        ContentValues rsvVals =
                AppointmentDb.getAppointment(
                        ((AppointmentButton) contextView).getAppointmentId(),
                        hostActivity,
                        dbHelper);
        if (rsvVals == null) {
            return;
        }

        Calendar c = Calendar.getInstance();
        c.set(rsvVals.getAsInteger(hostActivity.getString(R.string.tc_rsv_year)),
                rsvVals.getAsInteger(hostActivity.getString(R.string.tc_rsv_month)),
                rsvVals.getAsInteger(hostActivity.getString(R.string.tc_rsv_day)),
                rsvVals.getAsInteger(hostActivity.getString(R.string.tc_rsv_hour)),
                rsvVals.getAsInteger(hostActivity.getString(R.string.tc_rsv_minute))
        );

        String hdrText
                = DateTimeUtils.formatWeekday(getApplicationContext(), c)
                + " - " + DateTimeUtils.formatDayMonthYear(getApplicationContext(), c)
                + " - " + DateTimeUtils.formatTime(getApplicationContext(), c);


        pd.setTitle(hdrText);

        (dv.findViewById(R.id.hour_item_menu_edit)).setOnClickListener(new OnClickListener() {
            public void onClick(View v_a) {
                onItemMenuClick(v_a);
                w.dismiss();
            }
        });
        (dv.findViewById(R.id.hour_item_menu_move2cache)).setOnClickListener(new OnClickListener() {
            public void onClick(View v_a) {
                onItemMenuClick(v_a);
                w.dismiss();
            }
        });

        (dv.findViewById(R.id.hour_item_menu_copy2cache)).setOnClickListener(new OnClickListener() {
            public void onClick(View v_a) {
                onItemMenuClick(v_a);
                w.dismiss();
            }
        });


        // COMMUNICATION menu-items ..
        String personsList = rsvVals.getAsString(getString(R.string.tc_rsv_persons_list));
        int intFlags = AppointmentDb.countContactFlags(personsList, getApplicationContext(), dbHelper);

        if ((intFlags & 2) != 0) {
            // at least one person with an e-mail address
            ((Button) dv.findViewById(R.id.hour_item_menu_send_email)).setOnClickListener(new OnClickListener() {
                public void onClick(View v_a) {
                    // send EMAIL
                    MessageDialogs.showMessageDialog(hostActivity, dbHelper, settings,
                            2,
                            3,
                            ((AppointmentButton) contextView).getAppointmentId(), null, v_a.getId(),
                            contextView
                    );

                    w.dismiss();
                }
            });
        } else {
            // no person with an e-mail address
            dv.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
        }
        // Send SMS / CALL -------------
        String useGsmVal = AppConfig.getConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm));
        boolean gsmAllowed = useGsmVal.trim().equals("Y") ? true : false;
        if (gsmAllowed == false || PhoneCapabilities.canCall(activity) == false) {
            dv.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
        }
        if (gsmAllowed == false || PhoneCapabilities.canSendSms(activity) == false) {
            dv.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
        }
        // --- visible IF PERMITTED ...
        if (true == gsmAllowed && (intFlags & 1) != 0) {

            ((Button) dv.findViewById(R.id.hour_item_menu_send_sms)).setOnClickListener(new OnClickListener() {
                public void onClick(View v_a) {
                    // send SMS
                    MessageDialogs.showMessageDialog(hostActivity, dbHelper, settings,
                            2,
                            4,
                            ((AppointmentButton) contextView).getAppointmentId(), null, v_a.getId(),
                            contextView
                    );

                    w.dismiss();
                }
            });
            ((Button) dv.findViewById(R.id.hour_item_menu_call)).setOnClickListener(new OnClickListener() {
                public void onClick(View v_a) {
                    // call
                    MessageDialogs.showMessageDialog(hostActivity, dbHelper, settings,
                            1,
                            4,
                            ((AppointmentButton) contextView).getAppointmentId(), null, v_a.getId(),
                            contextView
                    );

                    w.dismiss();
                }
            });
        } else {
            dv.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
            dv.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);

        }

        // WhatsApp --------------------------
        boolean whatsAppInstalled = WhatsAppDialogs.isWhatsAppInstalled(activity);

        if (whatsAppInstalled == true && (intFlags & 1) != 0) {
            // .. display WhatsApp menu-item
            dv.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            dv.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener() {
                public void onClick(View v_a) {
                    // WhatsApp
                    MessageDialogs.showMessageDialog(hostActivity, dbHelper, settings,
                            1,
                            4,
                            ((AppointmentButton) contextView).getAppointmentId(), null, v_a.getId(),
                            contextView
                    );

                    w.dismiss();
                }
            });
        } else {
            dv.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }

        // Timeline CONTACT HISTORY --------------------------
        if (rsvVals.getAsString(getString(R.string.tc_rsv_persons_list)) != null && !rsvVals.getAsString(getString(R.string.tc_rsv_persons_list)).isEmpty()) {
            // Shown only for appointments with at least one listed person.
            dv.findViewById(R.id.timeline_btn_ll).setVisibility(View.VISIBLE);
            dv.findViewById(R.id.timeline_btn).setOnClickListener(new OnClickListener() {
                public void onClick(View v_a) {
                    // contact history
                    MessageDialogs.showMessageDialog(hostActivity, dbHelper, settings,
                            1,
                            5,
                            ((AppointmentButton) contextView).getAppointmentId(), null, v_a.getId(),
                            contextView
                    );

                    w.dismiss();
                }
            });
        } else {
            dv.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);
        }


        Button gpsBtn = dv.findViewById(R.id.hour_item_menu_gps);

        ContentValues gpsVals = AppointmentDb.getAppointmentLocation(
                ((AppointmentButton) contextView).getAppointmentId(), hostActivity, dbHelper);
        if (gpsVals.getAsDouble("lat") == -1.0D && gpsVals.getAsDouble("lng") == -1.0D) {
            dv.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.GONE);
        } else {
            gpsBtn.setTextColor(ThemeUtils.getThemeAttrColor(activity, R.attr.textWhiteColor));
            gpsBtn.setEnabled(true);
            // OK ... display GPS Button
            gpsBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v_a) {
                    onItemMenuClick(v_a);
                    w.dismiss();
                }
            });
            dv.findViewById(R.id.hour_item_menu_gps_ll).setVisibility(View.VISIBLE);
        }

        (dv.findViewById(R.id.hour_item_menu_delete)).setOnClickListener(new OnClickListener() {
            public void onClick(View v_a) {
                onItemMenuClick(v_a);
                w.dismiss();
            }
        });

        pd.show(activity, clickedView, ThemeUtils.getUiTheme(activity));
    }

    /**
     * Opens the menu for an empty slot. The slot is the hour button whose selected flag is set,
     * and it becomes contextView. Nothing opens when no such button has text of at least 4
     * characters, e.g. 9:00, or when the slot is disabled. The put and copy rows appear only when
     * the cache strip holds an AppointmentButton.
     */
    public void showFreePlacePopup(View clickedView) {
        Calendar c = ReservationWriter.getCurrentCalendar(hostActivity);
        String hourText = "";

        ViewGroup parent = (LinearLayout) findViewById(R.id.hours);
        // The whole column is scanned without breaking, so if several buttons are flagged the last
        // one wins.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof Button) {
                if (((HourButton) parent.getChildAt(i)).selected) {
                    hourText = ((Button) parent.getChildAt(i)).getText().toString();
                    contextView = (Button) parent.getChildAt(i);
                }
            }
        }

        // contextView may still hold an earlier button if none is selected, so its type is checked
        // as well.
        if (hourText.length() < 4 || !(contextView instanceof HourButton)) {
            return;
        }
        if (((HourButton) contextView).disabled) {
            return;
        }
        ViewGroup cache_layout = (LinearLayout) findViewById(R.id.cache_layout);

        // The strip counts as non-empty only if it holds at least one AppointmentButton.
        boolean cache_box_empty = true;
        if (cache_layout.getChildCount() == 0) {
        } else {
            for (int i = 0; i < cache_layout.getChildCount(); i++) {
                if (cache_layout.getChildAt(i) instanceof AppointmentButton) {
                    cache_box_empty = false;
                    break;
                }
            }
        }
        PopupDialog pd = new PopupDialog();

        pd.init(activity, R.layout.free_place_click_dialog);
        View dv = pd.getView();
        final PopupWindow w = pd.getPopupWindow();

        pd.setTitle(DateTimeUtils.formatWeekday(getApplicationContext(), c)
                + " - " + DateTimeUtils.formatDayMonthYear(getApplicationContext(), c)
                + " - " + hourText);

        dv.findViewById(R.id.hour_menu_add).setOnClickListener(new OnClickListener() {
            public void onClick(View pasteFromCacheButton) {
                onHourMenuClick(pasteFromCacheButton);
                w.dismiss();
            }
        });

        // These items go to onHourMenuClick, which reads contextView as the HourButton set above.
        if (!cache_box_empty) {
            dv.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(
                    new OnClickListener() {
                        public void onClick(View pasteFromCacheButton) {
                            onHourMenuClick(pasteFromCacheButton);
                            w.dismiss();
                        }
                    });

            dv.findViewById(R.id.hour_item_menu_copy_from_cache).setOnClickListener(
                    new OnClickListener() {
                        public void onClick(View pasteFromCacheButton) {
                            onHourMenuClick(pasteFromCacheButton);
                            w.dismiss();
                        }
                    });
        } else {
            dv.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
            dv.findViewById(R.id.hour_item_menu_copy_from_cache_ll).setVisibility(View.GONE);
        }
        pd.show(activity, clickedView, ThemeUtils.getUiTheme(activity));
    }


    /**
     * Like showFreePlacePopup, but the hour is the tapped button itself, not the selected one. It
     * sets contextView first and returns at once for a non-HourButton or a disabled slot.
     */
    public void showHourPopup(View clickedView) {
        final View hButtonView = (Button) clickedView;
        contextView = hButtonView;
        if (!(hButtonView instanceof HourButton)) {
            return;
        }
        if (((HourButton) hButtonView).disabled) {
            return;
        }
        ViewGroup cache_layout = (LinearLayout) findViewById(R.id.cache_layout);

        boolean cache_box_empty = true;
        if (cache_layout.getChildCount() == 0) {
        } else {
            for (int i = 0; i < cache_layout.getChildCount(); i++) {
                if (cache_layout.getChildAt(i) instanceof AppointmentButton) {
                    cache_box_empty = false;
                    break;
                }
            }
        }

        contextView = hButtonView;
        Calendar c = ReservationWriter.getCurrentCalendar(hostActivity);

        PopupDialog pd = new PopupDialog();

        pd.init(activity, R.layout.hour_click_dialog);
        View dv = pd.getView();
        final PopupWindow w = pd.getPopupWindow();

        pd.setTitle(DateTimeUtils.formatWeekday(getApplicationContext(), c)
                + " - " + DateTimeUtils.formatDayMonthYear(getApplicationContext(), c)
                + " - " + ((Button) hButtonView).getText().toString()
        );


        dv.findViewById(R.id.hour_menu_add).setOnClickListener(new OnClickListener() {
            public void onClick(View pasteFromCacheButton) {
                onHourMenuClick(pasteFromCacheButton);
                w.dismiss();
            }
        });

        if (!cache_box_empty) {
            dv.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(
                    new OnClickListener() {
                        public void onClick(View pasteFromCacheButton) {
                            onHourMenuClick(pasteFromCacheButton);
                            w.dismiss();
                        }
                    });

            dv.findViewById(R.id.hour_menu_copyFromCache).setOnClickListener(
                    new OnClickListener() {
                        public void onClick(View pasteFromCacheButton) {
                            onHourMenuClick(pasteFromCacheButton);
                            w.dismiss();
                        }
                    });
        } else {
            // With an empty cache strip the put row, the copy item and the delete item are hidden.
            // The delete row below is hidden in every case.
            dv.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
            dv.findViewById(R.id.hour_menu_copyFromCache).setVisibility(View.GONE);
            dv.findViewById(R.id.hour_menu_delete).setVisibility(View.GONE);
        }

        (dv.findViewById(R.id.hour_menu_delete_ll)).setVisibility(View.GONE);

        pd.show(activity, clickedView, ThemeUtils.getUiTheme(activity));
        return;
    }

    public void showSmsQueueItemMenuPopup(View clickedView) {
        return;
    }

    /**
     * Only sets the three fields. Callers redraw afterwards, as onDateArrowClick does.
     */
    void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    protected void setRefreshListener(DurationLabel listener) {
        refreshListener = listener;
    }

    /**
     * Shows the weekday and date of the shown day on the date button, built on a calendar set to
     * that day at hour 1.
     */
    void updateDateButton() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 1);

        Button dateButton = findViewById(R.id.date_buttonH);

        dateButton.setText(
                DateTimeUtils.formatWeekday(getApplicationContext(), c)
                + " - "
                + DateTimeUtils.formatDayMonthYear(getApplicationContext(), c)
        );
    }

    /**
     * Builds the popup for the date label, with move, copy, e-mail, SMS and delete for every
     * appointment of the given day, each routed to handleAllAppointmentsAction. Without dbHelper
     * the popup is never shown. An empty day has all five items disabled and dimmed. Otherwise
     * only SMS is disabled when the day has no contacts.
     */
    public void showDateMenuPopup(final int year, final int month, final int day, View clickedView, Activity act) {
        PopupDialog pd = new PopupDialog();

        pd.init(activity, R.layout.date_label_lclick_menu);
        View dv = pd.getView();
        final PopupWindow w = pd.getPopupWindow();

        Calendar c = Calendar.getInstance();
        c.set(year, month, day, 0, 0, 1);

        // %ta gives the locale's short weekday name. The title keeps its first two letters, first
        // upper-case and second lower-case, so Mon becomes Mo, followed by three spaces and the
        // day, short month and year.
        String weekdayName = String.format(Locale.getDefault(), "%ta", c);
        String dateText = String.format(Locale.getDefault(), "%te %tb %tY", c, c, c);

        pd.setTitle(weekdayName.substring(0, 1).toUpperCase()
                + (weekdayName.length() > 1 ? weekdayName.substring(1, 2).toLowerCase() : "")
                + "   " + dateText);

        dv.findViewById(R.id.move_all_btn).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        handleAllAppointmentsAction(v.getId(), year, month, day);
                        w.dismiss();
                    }
                });
        dv.findViewById(R.id.copy_all_btn).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        handleAllAppointmentsAction(v.getId(), year, month, day);
                        w.dismiss();
                    }
                });
        dv.findViewById(R.id.email_all_btn).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        handleAllAppointmentsAction(v.getId(), year, month, day);
                        w.dismiss();
                    }
                });

        dv.findViewById(R.id.sms_all_btn).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        handleAllAppointmentsAction(v.getId(), year, month, day);
                        w.dismiss();
                    }
                });

        dv.findViewById(R.id.delete_all_btn).setOnClickListener(
                new OnClickListener() {
                    public void onClick(View v) {
                        handleAllAppointmentsAction(v.getId(), year, month, day);
                        w.dismiss();
                    }
                });
        // The listeners are already wired, but returning here means the popup is not shown.
        if (dbHelper == null) {
            return;
        }
        // Disabled items are also dimmed to 40 percent opacity.
        if (true == AppointmentDb.isDayEmpty(activity, dbHelper, year, month, day)) {
            dv.findViewById(R.id.move_all_btn).setEnabled(false);
            dv.findViewById(R.id.move_all_btn).setAlpha(0.40F);
            dv.findViewById(R.id.copy_all_btn).setEnabled(false);
            dv.findViewById(R.id.copy_all_btn).setAlpha(0.40F);
            dv.findViewById(R.id.delete_all_btn).setEnabled(false);
            dv.findViewById(R.id.delete_all_btn).setAlpha(0.40F);
            dv.findViewById(R.id.sms_all_btn).setEnabled(false);
            dv.findViewById(R.id.sms_all_btn).setAlpha(0.40F);
            dv.findViewById(R.id.email_all_btn).setEnabled(false);
            dv.findViewById(R.id.email_all_btn).setAlpha(0.40F);
        } else {

            // Only the name list size is checked; SMS stays enabled when at least one contact is
            // found.
            ContactList cList = AppointmentDb.getContactsForDay(activity, dbHelper, year, month, day);
            if (cList.getNames().size() == 0) {
                dv.findViewById(R.id.sms_all_btn).setEnabled(false);
                dv.findViewById(R.id.sms_all_btn).setAlpha(0.40F);
            }
        }
        pd.show(activity, clickedView, ThemeUtils.getUiTheme(activity));
    }

}
