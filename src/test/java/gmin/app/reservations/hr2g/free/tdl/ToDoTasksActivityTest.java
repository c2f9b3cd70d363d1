/*
 * Robolectric tests of the to-do list screen and the screens it opens. setUp seeds the database
 * and makes AsyncTask work run inline; list then idles the main looper and lays out the recycler
 * so its rows exist as child views. The first test checks the count of seeded tasks plus
 * reservation tasks, and that the menu filters narrow it step by step. The second creates a task
 * through CreateTaskActivity, ticks it done and checks the rows it writes and the history log.
 */
package gmin.app.reservations.hr2g.free.tdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.history.ActHistoryLog;

import app.backup.DatabaseHelper;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class ToDoTasksActivityTest {

    private Context context;

    @Before
    public void setUp() {
        TestDb.seed();
        context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static RecyclerView list(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(R.id.rows_recycler_view);
        // measure(0, 0) passes UNSPECIFIED specs; the 100000-pixel-tall layout then gives every
        // row a child view, so loops over getChildCount see the whole list.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 100000);
        return recycler;
    }

    /** Taps an item of the popup opened last. */
    static void pick(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        // Idling after the click lets any list update the pick posted run before the caller reads
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the list menu, a filter popup and picks one of its items. */
    static int filter(Activity activity, int menuItem, int item) {
        activity.findViewById(R.id.menu_btn).performClick();
        pick(menuItem);
        pick(item);
        // The count is read through list, so posted updates are applied and the rows laid out
        // first.
        return list(activity).getAdapter().getItemCount();
    }

    static long count(String sql) {
        // A fresh DatabaseHelper on the application reads the seeded database; count expects a
        // one-row result, which SELECT COUNT(*) always gives.
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    /** Seeded tasks plus one synced task per confirmed reservation; each filter narrows the list. */
    @Test
    public void listShowsSeededAndSyncedTasksAndTheFiltersNarrowIt() {
        Activity activity = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        int all = list(activity).getAdapter().getItemCount();
        long reservationTasks = count("SELECT COUNT(*) FROM todotask WHERE todotask_rsv_id <> -1");
        assertTrue(reservationTasks > 0);
        assertEquals(5 + reservationTasks, all);

        // The filters stack: tasks only gives the 5 seeded tasks, and open only then drops one
        // done task to leave 4. Calendar only switches to the reservation tasks, all open since
        // the count stays reservationTasks, and the today limit keeps some but not all of them.
        assertEquals(5, filter(activity, R.id.act_opt_what2show, R.id.what_tasks_only));
        assertEquals(4, filter(activity, R.id.act_opt_showDone, R.id.what_open_only));
        assertEquals(reservationTasks, filter(activity, R.id.act_opt_what2show, R.id.what_cal_only));
        int today = filter(activity, R.id.act_opt_listLength, R.id.limit_today);
        assertTrue(today > 0 && today < reservationTasks);
        // After these picks the "vc" value in the "tdp" preferences is expected to be 0.
        assertEquals(0, context.getSharedPreferences("tdp", Context.MODE_PRIVATE).getInt("vc", -1));
    }

    /** A new task shows in the list; ticking it done writes the history row the history log lists. */
    @Test
    public void createdTaskCanBeDoneAndItsHistoryIsListed() {
        ActivityController<ToDoTasksActivity> controller = Robolectric.buildActivity(ToDoTasksActivity.class).setup();
        ToDoTasksActivity todo = controller.get();
        int before = list(todo).getAdapter().getItemCount();

        todo.findViewById(R.id.create_btn).performClick();
        // The create button starts CreateTaskActivity for result; the captured intent builds the
        // editor, and receiveResult hands RESULT_OK back to the list screen.
        Intent create = shadowOf(todo).getNextStartedActivityForResult().intent;
        Activity editor = Robolectric.buildActivity(CreateTaskActivity.class, create).setup().get();
        ((EditText) editor.findViewById(R.id.task_title_et)).setText("Call the plumber");
        editor.findViewById(R.id.ok_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        shadowOf(todo).receiveResult(create, Activity.RESULT_OK, null);
        controller.pause().resume();

        RecyclerView recycler = list(todo);
        // The new task is expected after the screen resumes, one row more than before.
        assertEquals(before + 1, recycler.getAdapter().getItemCount());
        View row = null;
        for (int i = 0; i < recycler.getChildCount(); i++)
            if ("Call the plumber".equals(((TextView) recycler.getChildAt(i).findViewById(R.id.title_tv)).getText().toString()))
                row = recycler.getChildAt(i);
        assertNotNull(row);
        row.findViewById(R.id.row_cb).performClick();
        assertEquals(1, count("SELECT COUNT(*) FROM todotask WHERE todotask_title = 'Call the plumber' AND todotask_done = 1"));
        assertEquals(1, count("SELECT COUNT(*) FROM history WHERE hist_title = 'Call the plumber' AND hist_td_due_ts > 0"));

        todo.findViewById(R.id.menu_btn).performClick();
        pick(R.id.act_opt_history);
        Intent history = shadowOf(todo).getNextStartedActivityForResult().intent;
        assertEquals(ActHistoryLog.class.getName(), history.getComponent().getClassName());
        Activity log = Robolectric.buildActivity(ActHistoryLog.class, history).setup().get();
        RecyclerView logList = list(log);
        // Exactly one history entry is expected, the one the tick wrote.
        assertEquals(1, logList.getAdapter().getItemCount());
        assertEquals("Call the plumber", ((TextView) logList.getChildAt(0).findViewById(R.id.title_tv)).getText().toString());
    }
}
