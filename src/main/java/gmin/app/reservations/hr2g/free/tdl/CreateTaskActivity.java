/*
 * Creates or edits one to-do task. onCreate fills the form from the row named by the "id" extra,
 * or with defaults for a new task. The date and time pickers and the reminder popup then change
 * the shared due calendar and reminderMode, and every change is redrawn by showDueAndReminder.
 * Saving and deleting both end in finishSaved, which refreshes the alarms before returning
 * RESULT_OK, so reminders follow every stored change. Cancel returns RESULT_CANCELED and writes
 * nothing.
 */
package gmin.app.reservations.hr2g.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.DatePickerAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.TimePickerDlgAct;

import java.util.Calendar;

import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.DeleteConfirmDialog;
import app.backup.ReminderHelper;
import app.backup.ThemeUtils;
import app.backup.TodoTaskDb;

import reminder.ReminderScheduler;

/**
 * Creates a task, or edits and deletes the task whose id comes in the extra "id": due date and
 * time, title, description, progress and reminder. Returns RESULT_OK when something was saved.
 */
public class CreateTaskActivity extends Activity {

    /**
     * These request codes tell the date picker's result apart from the time picker's result in
     * onActivityResult.
     */
    private static final int REQUEST_DATE = 23043;
    private static final int REQUEST_TIME = 23044;

    private Activity activity = this;
    private DatabaseHelper dbHelper;
    /**
     * -1 marks a new task. It is also reset to -1 when the given id has no stored row, so that
     * case behaves as new.
     */
    private long taskId = -1;
    private Calendar due = Calendar.getInstance();
    /**
     * Stays -1 until a stored task or the reminder popup sets it, and ReminderHelper turns the
     * code into the button text.
     */
    private int reminderMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyUiTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_task_act);
        dbHelper = new DatabaseHelper(getApplicationContext());

        // A new task is due at the next full hour.
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        due.set(Calendar.MINUTE, 0);
        // Example: opened at 14:37:12.500, the calendar is first cut to 14:00:00.000 and then
        // moved to 15:00. At 23:20 the hour add carries into the next day at 00:00.
        due.add(Calendar.HOUR_OF_DAY, 1);

        taskId = getIntent().getLongExtra("id", -1);
        // No database read happens for a new task. values stays null both then and when the id is
        // not found.
        ContentValues values = taskId == -1 ? null : TodoTaskDb.loadTodoTaskValues(taskId, activity, dbHelper);
        if (values != null) {
            due.setTimeInMillis(values.getAsLong(getString(R.string.tc_todotask_due_ts)));
            reminderMode = values.getAsInteger(getString(R.string.tc_todotask_reminder_mode));
            ((EditText) findViewById(R.id.task_title_et)).setText(values.getAsString(getString(R.string.tc_todotask_title)));
            ((EditText) findViewById(R.id.task_desc_et)).setText(values.getAsString(getString(R.string.tc_todotask_desc)));
            ((EditText) findViewById(R.id.task_progress_et)).setText(values.getAsString(getString(R.string.tc_todotask_progress)));
        } else {
            // An unknown id is treated as a new task: the delete button is hidden and saveTask
            // inserts a row.
            taskId = -1;
            findViewById(R.id.delete_btn).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.hdr_label)).setText(taskId == -1 ? R.string.tdl_text_new_task : R.string.text_Task);
        showDueAndReminder();

        findViewById(R.id.due_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", 1);
                intent.putExtra("y", due.get(Calendar.YEAR));
                // The month is Calendar's zero-based month, and onActivityResult reads it back
                // into due.set unchanged.
                intent.putExtra("m", due.get(Calendar.MONTH));
                intent.putExtra("d", due.get(Calendar.DAY_OF_MONTH));
                startActivityForResult(intent, REQUEST_DATE);
            }
        });
        findViewById(R.id.due_time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, TimePickerDlgAct.class);
                intent.putExtra("svi", 1);
                intent.putExtra("h", due.get(Calendar.HOUR_OF_DAY));
                intent.putExtra("m", due.get(Calendar.MINUTE));
                intent.putExtra("tt", getString(R.string.text_Due));
                startActivityForResult(intent, REQUEST_TIME);
            }
        });
        findViewById(R.id.reminder_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup gets the layout and the ids of its choices, and the selection returns
                // through reminderCallback.
                ReminderHelper.showReminderPopup(activity, view, getString(R.string.tdl_text_reminder),
                        R.layout.task_reminder_dlg,
                        new int[]{R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h,
                                R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19, R.id.btn_normd},
                        reminderCallback);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTask();
            }
        });
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteConfirmDialog.showDeleteDialog(view, "?", "", deleteCallback, false);
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** The reminder popup posts the chosen reminder code in arg1. */
    final Handler.Callback reminderCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            reminderMode = msg.arg1;
            // Redraws so the reminder button shows the new choice at once.
            showDueAndReminder();
            return true;
        }
    };

    /** Only the OK button of the confirmation deletes. */
    final Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn) {
                // The delete button is hidden for new tasks, so taskId here names a stored row.
                TodoTaskDb.deleteTodoTask(taskId, activity, dbHelper);
                finishSaved();
            }
            return true;
        }
    };

    /**
     * Redraws the date, time and reminder buttons from due and reminderMode. It runs after every
     * change to either.
     */
    private void showDueAndReminder() {
        ((Button) findViewById(R.id.due_date_btn)).setText(DateTimeUtils.formatDayMonthYear(activity, due));
        ((Button) findViewById(R.id.due_time_btn)).setText(DateTimeUtils.formatTime(activity, due));
        ((Button) findViewById(R.id.reminder_btn)).setText(ReminderHelper.getReminderText(activity, reminderMode));
    }

    private void saveTask() {
        ContentValues values = new ContentValues();
        values.put(getString(R.string.tc_todotask_due_ts), due.getTimeInMillis());
        // Only the title is trimmed; the description and progress are stored exactly as typed.
        values.put(getString(R.string.tc_todotask_title), ((EditText) findViewById(R.id.task_title_et)).getText().toString().trim());
        values.put(getString(R.string.tc_todotask_desc), ((EditText) findViewById(R.id.task_desc_et)).getText().toString());
        values.put(getString(R.string.tc_todotask_progress), ((EditText) findViewById(R.id.task_progress_et)).getText().toString());
        values.put(getString(R.string.tc_todotask_reminder_mode), reminderMode);
        // Done state, done time, linked reservation, linked subitem and creation time are set only
        // for a new row, with defaults of not done, -1 links and the current time. An update
        // receives only the five edited columns.
        if (taskId == -1) {
            values.put(getString(R.string.tc_todotask_done), 0);
            values.put(getString(R.string.tc_todotask_done_ts), -1);
            values.put(getString(R.string.tc_todotask_rsv_id), -1);
            values.put(getString(R.string.tc_todotask_subitem_id), -1);
            values.put(getString(R.string.tc_create_ts), System.currentTimeMillis());
            TodoTaskDb.insertTodoTask(values, activity, dbHelper);
        } else {
            TodoTaskDb.updateTodoTask(taskId, values, activity, dbHelper);
        }
        finishSaved();
    }

    /**
     * The alarms are refreshed after every insert, update or delete, so a changed due time or
     * reminder mode takes effect.
     */
    private void finishSaved() {
        new ReminderScheduler().refreshAlarms(activity, dbHelper);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or one that returns no data leaves due unchanged.
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == REQUEST_DATE) {
            // A missing extra falls back to the current field. set(year, month, day) keeps the
            // hour and minute already chosen.
            due.set(data.getIntExtra("y", due.get(Calendar.YEAR)), data.getIntExtra("m", due.get(Calendar.MONTH)),
                    data.getIntExtra("d", due.get(Calendar.DAY_OF_MONTH)));
        } else if (requestCode == REQUEST_TIME) {
            // Only the hour and minute change, so the picked date and the seconds stay as they
            // were.
            due.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", due.get(Calendar.HOUR_OF_DAY)));
            due.set(Calendar.MINUTE, data.getIntExtra("m", due.get(Calendar.MINUTE)));
        }
        showDueAndReminder();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
