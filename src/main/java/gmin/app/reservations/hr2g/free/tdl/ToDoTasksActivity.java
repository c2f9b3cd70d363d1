/*
 * Shows a filtered to-do list that mixes standalone tasks with tasks tied to confirmed
 * reservations. Three filters control the list: showMode (1 reservation items, 2 standalone tasks,
 * 3 both), limitMode (1 today, 2 two days, 3 seven days, 4 a month, 5 all) and showDone (1 include
 * done, 0 hide done). They are restored from SharedPreferences in onCreate, changed through
 * menuCallback, and saved by refresh. refresh computes limitMillis and starts a LoadTasksTask. On
 * a background thread that task first syncs task rows with nearby appointments, then builds the
 * adapter and posts it to the UI thread. runningTasks and destroyed decide whether onDestroy or
 * the last task closes the DatabaseHelper.
 */
package gmin.app.reservations.hr2g.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.history.ActHistoryLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.backup.ContactEntry;
import app.backup.DatabaseHelper;
import app.backup.AppConfig;
import app.backup.FooterAnimator;
import app.backup.TodoTaskDb;
import app.backup.ThemeUtils;

import app.report.HtmlReportBuilder;

import storage.FileAccessHelper;

import todolist.OptionsMenu;
import app.backup.ClickableListPopup;
import todolist.ReservationTitleFormatter;
import todolist.TodoItem;

public class ToDoTasksActivity extends Activity
{

    /**
     * Filled from theme attributes in onCreate; being static, they hold the values read by the
     * most recently created instance.
     */
    static int colorD1, colorD2, colorD4, colorR7, colorOrange, colorLightPurple, colorWhite, colorOrangeAlt;
    static int colorR1, colorR2, colorR3, colorR4, colorR5, colorR6, colorTrd;
/**
 * Set by onActivityResult and read then cleared in onResume, so a true value skips exactly one
 * automatic refresh.
 */
static boolean       resultPending=false;

private Activity activity;
private final boolean stopped   =false;
/**
 * Number of LoadTasksTask instances started by refresh whose onPostExecute has not yet run; both
 * updates happen on the UI thread.
 */
private int                 runningTasks    =0;
private boolean             destroyed       =false;

private RecyclerView rowsRecycler;
private RecyclerView.LayoutManager   layoutManager;
private FooterAnimator              footerAnimator;
private RecyclerView.Adapter adapter;

AppConfig                       appConfig       =null;
DatabaseHelper                   storage         =null;
Handler                             uiHandler       =null;

/**
 * Filter defaults here match the fallback values used when reading the preferences in onCreate.
 */
int defaultId=-1;
int showMode=3;
int limitMode=5;
int showDone=1;
String prefsName="tdp";
String modeKey="vm";
String limitKey="lm";
String showDoneKey="vc";
/**
 * Upper bound on a task's stored due timestamp, set by computeLimitMillis before each load and
 * also passed to the HTML export.
 */
long limitMillis;



    public ToDoTasksActivity()
    {
        activity=this;
    }


/**
 * Builds the header label as the limit text, a space, then the content text. An unknown limitMode
 * gives an empty string, and an unknown showMode leaves only the limit text plus its trailing
 * space. For example, limitMode 3 with showMode 3 gives the seven-day text, a space, the
 * calendar-items text, " + ", and the tasks-only text.
 */
public  static String buildFilterLabel(int showMode, int limitMode, int  showDone, Activity   context)
{
    String  prefix="";
    int resId;
    if(limitMode==1)
        resId=R.string.text_Today;
    else if(limitMode==2)
        resId=R.string.text_in2days;
    else if(limitMode==3)
        resId=R.string.text_in7days;
    else if(limitMode==4)
        resId=R.string.text_inMonth;
    else if(limitMode==5)
        resId=R.string.text_All;
    else
        return "";
    prefix=context.getString(resId);
    prefix+=" ";

    if(showMode==1)                     //CALITEMS
        prefix+=context.getString(R.string.text_CalendarItems);
    else if(showMode==2)
        prefix+=context.getString(R.string.text_TasksOnly);
    else if(showMode==3)
    {
        prefix+=context.getString(R.string.text_CalendarItems);
        prefix+=" + ";
        prefix+=context.getString(R.string.text_TasksOnly);
    }
    return  prefix;
}


    /**
     * msg.arg1 carries the id of the chosen view. Filter choices set one field and reload. The
     * three option entries open a popup that is given this same callback, so the user's pick comes
     * back here as a filter choice. Export first checks storage permission, and after a grant
     * onActivityResult runs the export. History is started with request code 23037, which
     * onActivityResult treats as a reason to skip the next refresh.
     */
    final Handler.Callback menuCallback=new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.arg1)
            {
                case R.id.limit_today:
                    limitMode=1;
                    refresh();
                    break;
                case R.id.limit_in2days:
                    limitMode=2;
                    refresh();
                    break;
                case R.id.limit_in7days:
                    limitMode=3;
                    refresh();
                    break;
                case R.id.limit_inMonth:
                    limitMode=4;
                    refresh();
                    break;
                case R.id.limit_all:
                    limitMode=5;
                    refresh();
                    break;
                case R.id.what_tasks_only:
                    showMode=2;
                    refresh();
                    break;
                case R.id.what_cal_only:
                    showMode=1;
                    refresh();
                    break;
                case R.id.what_booth:
                    showMode=3;
                    refresh();
                    break;
                case R.id.what_plus_completted:
                    showDone=1;
                    refresh();
                    break;
                case R.id.what_open_only:
                    showDone=0;
                    refresh();
                    break;

                case R.id.act_opt_what2show:
                {
                    ClickableListPopup.showListPopup(activity, menuCallback, R.layout.todo_what_dlg, new int[]{R.id.what_tasks_only, R.id.what_cal_only, R.id.what_booth}, activity.getString(R.string.text_Data), findViewById(R.id.menu_btn));
                    break;
                }
                case R.id.act_opt_showDone:
                {
                    ClickableListPopup.showListPopup(activity, menuCallback, R.layout.todo_show_done_dlg, new int[]{R.id.what_plus_completted, R.id.what_open_only}, activity.getString(R.string.text_Data), findViewById(R.id.menu_btn));
                  break;
                }
                case R.id.act_opt_listLength:
                {
                    ClickableListPopup.showListPopup(activity, menuCallback, R.layout.todo_limit_dlg, new int[]{R.id.limit_today, R.id.limit_in2days, R.id.limit_in7days, R.id.limit_inMonth, R.id.limit_all}, activity.getString(R.string.text_Limit), findViewById(R.id.menu_btn));
                    break;
                }
                case R.id.act_opt_save2file:
                {
                    FileAccessHelper fileAccessHelper = new FileAccessHelper();
                    if (!fileAccessHelper.hasStoragePermission(activity))
                    {
                        fileAccessHelper.requestStoragePermission(activity);
                    } else
                    {
                        HtmlReportBuilder.exportTasksReport(showMode, limitMode, showDone, limitMillis, activity, storage);
                    }
                    break;
                }
                case R.id.act_opt_history:
                {
                    Intent intent=new Intent(activity, ActHistoryLog.class);
                    intent.putExtra("md", showMode);
                    startActivityForResult(intent, 23037);
                    break;
                }
            }
            return true;
        }
    };



/**
 * Runs on the LoadTasksTask background thread and is synchronized on the activity, so overlapping
 * loads run one after another. The window from yesterday 23:59:59 to today 23:59:59 is treated as
 * "today". Each task is measured in whole days from that window, and limitMode then decides how
 * many days either side are kept.
 */
private synchronized void loadTasks()
{
    long t1= System.currentTimeMillis();
    ArrayList<TodoItem> todoTaskList  =new ArrayList<TodoItem>();

    Calendar    calendar   =Calendar.getInstance();
    calendar=Calendar.getInstance();
    calendar.add(Calendar.DATE, -1);
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 59);
    long limitMin=calendar.getTimeInMillis();
    calendar.add(Calendar.DATE, 1);
    long    limitMax=calendar.getTimeInMillis();

    ArrayList<ContactEntry> taskList=TodoTaskDb.loadAllTodoTasks(activity, storage);
    for(ContactEntry entry : taskList)
    {
        // Only the stored due time is tested against limitMillis, so overdue items of any age pass
        // this check and are limited later by daysDiff.
        if(entry.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts))>limitMillis)
            continue;
        if(showMode==2 && entry.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))!=-1)
            continue;//only todo tasks without reservation
        if(showMode==1 && entry.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id))==-1)
            continue;//only items linked to a reservation
        if(entry.getValues().getAsInteger(activity.getString(R.string.tc_todotask_done))!=0 && showDone==0)
            continue;//hide done tasks

        long rsvId=entry.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id));
        long subitemId=entry.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id));
        // A row tied to a reservation with no subitem takes its time from the appointment itself.
        // If the appointment is missing, reservationMillis returns -1 ms, which lies decades
        // before today, so the backward loop reaches the -5370 cap and the row is skipped.
        if(rsvId!=-1  && subitemId==-1)
        {
            calendar.setTimeInMillis(reservationMillis(entry.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)), activity, storage));
        }else
            calendar.setTimeInMillis(entry.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)));

        // count whole days between the item and today
        int daysDiff=0;
        // Each step moves one day toward the window. For example, an item at 10:00 the day after
        // tomorrow is still past limitMax after one step and falls inside after the second, so
        // daysDiff is 2. Past items count down into negative values the same way.
        if(calendar.getTimeInMillis()>limitMax)
        {
            while(calendar.getTimeInMillis()>limitMax)
            {
                calendar.add(Calendar.DATE, -1);
                daysDiff++;
                // Caps the walk at 5370 days in either direction; items farther away are dropped
                // rather than walked day by day.
                if(daysDiff>5370)
                    break;;
            }
            if(daysDiff>5370)
                continue;
        }else if(calendar.getTimeInMillis()<limitMin)
        {
            while(calendar.getTimeInMillis()<limitMin)
            {
                calendar.add(Calendar.DATE, 1);
                daysDiff--;
                if(daysDiff<-5370)
                    break;
            }
            if(daysDiff<-5370)
                continue;
        }

        // limitMode 5, or any other value, applies no day filter here; modes 2 to 4 allow ±1, ±7
        // and ±31 days around today.
        if(limitMode==1)
        {
            if(daysDiff!=0)
                continue;
        }else if(limitMode==2)
        {
            if(daysDiff<-1 || daysDiff>1)
                continue;
        }
        else if(limitMode==3)
        {
            if(daysDiff<-7 || daysDiff>7)
                continue;
        }
        else if(limitMode==4)
        {
            if(daysDiff<-31 || daysDiff>31)
                continue;
        }


        TodoItem    item=new TodoItem(entry.getId(), entry.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id)), entry.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)));
        todoTaskList.add(item);
    }
    // The adapter receives the filter values as well as the filtered item list.
    adapter=new ReservationTitleFormatter(this, storage, todoTaskList, showMode, limitMode, showDone);

    // View access has to happen on the main thread, so the adapter swap and the spinner hide are
    // posted through uiHandler, which onCreate created on the main thread.
    uiHandler.post
    (
            new Runnable()
            {
               public void run()
               {
                   rowsRecycler.setAdapter(adapter);
               }
            }
    );

    uiHandler.post
    (
            new Runnable()
            {
                public void run()
                {
                    ((RelativeLayout)activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.GONE);
                }
            }
    );
}




/**
 * Rebuilds an appointment time from its year, month, day, hour and minute fields with seconds set
 * to 0. The stored month is handed to Calendar.MONTH unchanged, so it is zero-based. Milliseconds
 * keep their value from getInstance. Returns -1 when the appointment is not found.
 */
public static long reservationMillis(long rsvId, Activity activity, DatabaseHelper storage)
{

    ContentValues values=AppointmentDb.getAppointment(rsvId, activity, storage);
    if(values==null)
        return  -1;

    Calendar    calendar   =Calendar.getInstance();
    calendar.set(Calendar.YEAR, values.getAsInteger(activity.getString(R.string.tc_rsv_year)));
    calendar.set(Calendar.MONTH, values.getAsInteger(activity.getString( R.string.tc_rsv_month)));
    calendar.set(Calendar.DATE, values.getAsInteger(activity.getString( R.string.tc_rsv_day)));
    calendar.set(Calendar.HOUR_OF_DAY, values.getAsInteger(activity.getString( R.string.tc_rsv_hour)));
    calendar.set(Calendar.MINUTE, values.getAsInteger(activity.getString( R.string.tc_rsv_minute)));
    calendar.set(Calendar.SECOND, 0);
    return    calendar.getTimeInMillis();

}


/**
 * Order matters: limitMillis must be computed before the task starts because loadTasks reads it.
 * updateFilterIcons also persists the filters. Counting the task before execute keeps onDestroy
 * from closing storage while it runs.
 */
private void    refresh()
{
    computeLimitMillis();
    updateFilterIcons();
    uiHandler.post
        (
                new Runnable()
                {
                    public void run()
                    {
                        ((RelativeLayout)activity.findViewById(R.id.running_circle_progress_rl)).setVisibility(View.VISIBLE);
                    }
                }
        );

    LoadTasksTask loadTask  =new LoadTasksTask();
    runningTasks++;
    loadTask.execute();
}



/**
 * Keeps one task row per confirmed appointment within 33 days either side of now, inserting
 * missing rows and updating existing ones. It then calls deleteExpiredTodoTasks. If the
 * appointment query returns null, nothing is changed.
 */
private void    syncTodoTasks()
{
    long nowMS  =System.currentTimeMillis();
    ContentValues values    =new ContentValues();
    // The L suffixes matter: 33·24·3600·1000 = 2,851,200,000, which is more than int can hold.
    ArrayList<ContactEntry>     rsvList =AppointmentDb.getConfirmedAppointmentsInRange(activity, storage, System.currentTimeMillis()-(33L*24L*3600L*1000L), System.currentTimeMillis()+(33L*24L*3600L*1000L));
    if(rsvList==null)
        return;
    Calendar    calendar   =Calendar.getInstance();
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.SECOND, 1);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.HOUR_OF_DAY, 0);

    // Called before the reservation-to-task map is loaded, so the map reflects its result.
    TodoTaskDb.clearReservationIds(activity, storage);
    // Maps each reservation id to a pair {task id, stored due timestamp}.
    HashMap<Long, long[]>    ids =TodoTaskDb.loadReservationSubitemMap(activity, storage);

    for(ContactEntry entry : rsvList)
    {
        // The ContentValues object is reused across iterations, so it is cleared each time to stop
        // earlier keys from leaking into this write.
        values.clear();
        calendar.set(Calendar.YEAR, entry.getValues().getAsInteger(activity.getString(R.string.tc_rsv_year)));
        calendar.set(Calendar.MONTH, entry.getValues().getAsInteger(activity.getString( R.string.tc_rsv_month)));
        calendar.set(Calendar.DATE, entry.getValues().getAsInteger(activity.getString( R.string.tc_rsv_day)));
        calendar.set(Calendar.HOUR_OF_DAY, entry.getValues().getAsInteger(activity.getString( R.string.tc_rsv_hour)));
        calendar.set(Calendar.MINUTE, entry.getValues().getAsInteger(activity.getString( R.string.tc_rsv_minute)));
        calendar.set(Calendar.SECOND, 0);

        long todoId;
        long    dueTs=-1;
        long[]  taskIdAndDue=ids.get(entry.getId());

        if(taskIdAndDue==null)
        {
            todoId = -1;
        }else
        {
            todoId      =taskIdAndDue[0];
            dueTs =taskIdAndDue[1];
        }


        if(todoId!=-1)  //todo task already existing
        {
            // Milliseconds are never reset on this calendar, so stored due times carry arbitrary
            // milliseconds. Dividing by 60000 compares whole minutes only. For example, a stored
            // 10:00:30 against a new 10:00:00 counts as unchanged, so the done flag is kept.
            if((calendar.getTimeInMillis()/60000)!=(dueTs/60000))    //due time changed then reset done
                values.put(activity.getString(R.string.tc_todotask_done), 0);
            values.put(activity.getString(R.string.tc_rdb_id), 9);
            values.put(activity.getString(R.string.tc_todotask_due_ts), calendar.getTimeInMillis());
            TodoTaskDb.updateTodoTask(todoId, values, activity, storage);
        }

        if(todoId==-1)   //todo task not existing
        {
            values.clear();
            values.put(activity.getString(R.string.tc_todotask_due_ts), calendar.getTimeInMillis());
            // A new row starts with done_ts -1 and the appointment id as its reservation link.
            values.put(activity.getString(R.string.tc_todotask_done_ts), -1);
            values.put(activity.getString(R.string.tc_todotask_rsv_id), entry.getId());
            values.put(activity.getString(R.string.tc_rdb_id), 9);
            TodoTaskDb.insertTodoTask(values, activity, storage);
        }




    }
    long    now=System.currentTimeMillis();
    TodoTaskDb.deleteExpiredTodoTasks(activity, storage);
}


/**
 * Runs the sync and then the load off the UI thread. onPostExecute runs on the UI thread; if the
 * activity was already destroyed and this was the last running task, it closes the storage.
 */
class LoadTasksTask extends AsyncTask<Void, Void, Integer>
{
    public LoadTasksTask()
    {
    }

    @Override
    protected void onPreExecute() {
       }

    @Override
    protected Integer doInBackground(Void... voids)
    {
        syncTodoTasks();
        loadTasks();

        return    1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        runningTasks--;
        if(destroyed && runningTasks==0 && storage!=null)
            storage.close();
    }
}
    @Override
    protected void onStart() {
        super.onStart();
    }

/**
 * Back reports RESULT_OK to the caller and finishes, and the event is consumed.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
    switch (keyCode)
    {
        case KeyEvent.KEYCODE_BACK:
            this.setResult(Activity.RESULT_OK);
            finish();
            return true;
        default:
            return super.onKeyDown(keyCode, event);
    }
}


/**
 * Saves the three filters synchronously with commit, ignoring any failure, then updates the header
 * icons. A showMode outside 1 to 3 hides both content icons, and a limitMode outside 1 to 5 leaves
 * the limit icon unchanged.
 */
private void    updateFilterIcons()
{
    try
    {
        SharedPreferences sharedPreferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor prefEdit = sharedPreferences.edit();
        prefEdit.putInt(modeKey, showMode);
        prefEdit.putInt(limitKey, limitMode);
        prefEdit.putInt(showDoneKey, showDone);
        prefEdit.commit();
    } catch (Exception e)
    {
    }
    if(showDone==0)
        ((ImageView)findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_notdoneonly);
    else
        ((ImageView)findViewById(R.id.hdr_ico_viewdone)).setImageResource(R.drawable.ic_tdl_withdone);

    if(showMode==2)         //TASKS ONLY
    {
        findViewById(R.id.hdr_ico_calitems).setVisibility(View.GONE);
        findViewById(R.id.hdr_ico_taskitems).setVisibility(View.VISIBLE);
    }else if(showMode==1)   //CALITEMS
    {
        findViewById(R.id.hdr_ico_calitems).setVisibility(View.VISIBLE);
        findViewById(R.id.hdr_ico_taskitems).setVisibility(View.GONE);
    }else if(showMode==3)
    {
        findViewById(R.id.hdr_ico_calitems).setVisibility(View.VISIBLE);
        findViewById(R.id.hdr_ico_taskitems).setVisibility(View.VISIBLE);
    }else
    {
        findViewById(R.id.hdr_ico_calitems).setVisibility(View.GONE);
        findViewById(R.id.hdr_ico_taskitems).setVisibility(View.GONE);
    }

    if(limitMode==1)
        ((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(R.drawable.ic_listlen_0d);
    else if(limitMode==2)
        ((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.ic_listlen_2d_drawable));
    else if(limitMode==3)
        ((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.ic_listlen_7d_drawable));
    else if(limitMode==4)
        ((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.ic_listlen_30d_drawable));
    else if(limitMode==5)
        ((ImageView)findViewById(R.id.hdr_ico_limit)).setImageResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.ic_listlen_all_drawable));
}

/**
 * Starts from today at 23:58:00 and moves forward by nothing, 1 day, 7 days, 1 month or 10 years
 * for limitMode 1 to 5. For limitMode 3, the bound is 23:58 seven days from today. Any other mode
 * returns without touching limitMillis, so the previous bound stays in effect.
 */
private void    computeLimitMillis()
{
    Calendar    calendar   =Calendar.getInstance();
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MINUTE, 58);
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    if(limitMode==1 )
    {
        ;
    }else if(limitMode==2)
    {
        calendar.add(Calendar.DATE, 1);
    }else if(limitMode==3)
    {
        calendar.add(Calendar.DATE, 7);
    }else if(limitMode==4)
    {
        calendar.add(Calendar.MONTH, 1);
    }else if(limitMode==5)
    {
        calendar.add(Calendar.YEAR, 10);
    }else
        return;

    limitMillis=calendar.getTimeInMillis();
}

/**
 * This runs before onResume. A non-OK result from any request except 23037 sets resultPending, so
 * the next resume does not reload. After the storage permission flow, the export runs only if
 * permission is now held. Returning from history (23037) also skips one reload, while returns from
 * task screens (23042, 23047) clear the flag so onResume reloads.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
    super.onActivityResult(requestCode, resultCode, data);
    if(resultCode!=Activity.RESULT_OK && requestCode!=23037)
    {
        resultPending=true;
        return;
    }






    if(requestCode==FileAccessHelper.REQUEST_CODE)
    {
        FileAccessHelper fileAccessHelper=new FileAccessHelper();
        fileAccessHelper.handleResult(activity, data);
        if (fileAccessHelper.hasStoragePermission(this.getApplicationContext())) {
            AppConfig.migrateBackupPath(this.getApplicationContext());
            HtmlReportBuilder.exportTasksReport(showMode, limitMode, showDone, limitMillis, activity, storage);
        }
    }else
    {
        if(requestCode==23037)         //view rsv history
            resultPending=true;
        if(requestCode==23042 || requestCode==23047)
        {
            resultPending=false;
        }
    }
}






/**
 * The theme is applied and the title feature requested before setContentView, as Android requires.
 * Filters are read from preferences here, but no load starts; the first refresh comes from
 * onResume.
 */
@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    ThemeUtils.applyUiTheme(activity);

    colorD1=ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_d1);colorD2=ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_d2);colorD4=ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_d4); colorR7  =ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_r7);
    colorOrange=ThemeUtils.getThemeAttrColor(activity,    R.attr.textOrangeColor); colorLightPurple=ThemeUtils.getThemeAttrColor(activity, R.attr.textLightPurpleColor); colorWhite=ThemeUtils.getThemeAttrColor(activity,    R.attr.textWhiteColor); colorOrangeAlt=ThemeUtils.getThemeAttrColor(activity,    R.attr.textOrangeColor);
    colorR1=ThemeUtils.getThemeAttrColor(activity,    R.attr.textColor_r1); colorR2=ThemeUtils.getThemeAttrColor(activity,    R.attr.textColor_r2); colorR3=ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_r3); colorR4  =ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_r4);  colorR5  =ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_r5);  colorR6=ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_r6); colorTrd=ThemeUtils.getThemeAttrColor(activity, R.attr.textColor_trd);


    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.todo_tasks_act);
    appConfig   =new AppConfig(activity.getApplicationContext());
    storage     =new DatabaseHelper(activity.getApplicationContext());
    uiHandler   = new Handler();
    try
    {
        SharedPreferences sharedPreferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        showMode=sharedPreferences.getInt(modeKey, 3);
        limitMode=sharedPreferences.getInt(limitKey, 5);
        showDone=sharedPreferences.getInt(showDoneKey, 1);
    }catch (Exception e)
    {
    }

    // Refresh reloads with the current filters and also re-runs the appointment sync.
    findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            refresh();
        }
    }
    );


    findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent    intent=new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    );



    findViewById(R.id.create_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent    intent=new Intent(activity, CreateTaskActivity.class);
                startActivityForResult(intent, 23042);
            }
        }
    );

    findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new OptionsMenu().show(activity, menuCallback);
            }
        }
    );


    layoutManager=new LinearLayoutManager(activity);
    rowsRecycler= findViewById(R.id.rows_recycler_view);
    rowsRecycler.setLayoutManager(layoutManager);
    footerAnimator=new FooterAnimator();
    footerAnimator.setupFooterMenu(activity);
}

/**
 * Shows the custom options menu and returns false, so the system menu is not displayed.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
    OptionsMenu menu1   =new OptionsMenu();
    menu1.show(activity, menuCallback);

    return  false;
}


@Override
protected void onDestroy()
{
    // The helper is closed here, or by the last LoadTasksTask to finish if any is still running.
    destroyed=true;
    if(runningTasks==0 && storage!=null)
        storage.close();
    super.onDestroy();
}


@Override
public void onConfigurationChanged(Configuration newConfig)
{
    super.onConfigurationChanged(newConfig);
}

@Override
protected void onPause()
{
    super.onPause();
}

/**
 * Reloads on every resume unless a result just asked to skip it. Clearing the flag afterwards
 * means only one resume is skipped.
 */
@Override
protected void onResume()
{
    super.onResume();
    if(!resultPending)
        refresh();
    resultPending=false;
}

}
