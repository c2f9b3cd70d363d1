package todolist;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.tdl.CreateTaskActivity;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.ServantIds;
import app.backup.ThemeUtils;
import app.backup.TodoTaskDb;

import history.HistoryWriter;
import reminder.ReminderScheduler;

/**
 * The to-do list's rows (despite its name, a RecyclerView adapter): due time and title of a task
 * or of a reservation's task, and a box that marks it done. Marking it done writes its history
 * entry. A tap on a plain task opens it in the task editor.
 */
public class ReservationTitleFormatter extends RecyclerView.Adapter<ReservationTitleFormatter.RowHolder> {

    private Activity activity;
    private DatabaseHelper dbHelper;
    /**
     * The caller's own list: rows hidden after being ticked are removed from it here, so the
     * caller sees the shorter list.
     */
    private ArrayList<TodoItem> items;
    /**
     * 0 means ticked rows leave the list at once; any other value keeps them, shown in gray.
     */
    private int showDone;
    /**
     * Group id to group name, read once in the constructor, so group names changed later are not
     * seen by this adapter.
     */
    private HashMap<Long, String> groupNames;

    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        public int defaultColor;
        public RowHolder(LinearLayout layout) {
            super(layout);
            this.layout = layout;
            // The layout's own text colour, taken before any bind recolours the row; each bind
            // starts from it, so a recycled row loses a red or gray colour left by the row it
            // showed before.
            defaultColor = ((TextView) layout.findViewById(R.id.title_tv)).getCurrentTextColor();
        }
    }

    public ReservationTitleFormatter(Activity activity, DatabaseHelper dbHelper, ArrayList<TodoItem> items,
                                     int showMode, int limitMode, int showDone) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.items = items;
        this.showDone = showDone;
        groupNames = ServantIds.getServantNameMap(activity, dbHelper);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.todo_task_row, parent, false);
        return new RowHolder(layout);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        final TodoItem item = items.get(position);
        // When the task row is missing, bind stops here and the recycled views keep what they last
        // showed.
        ContentValues task = TodoTaskDb.loadTodoTaskValues(item.getId(), activity, dbHelper);
        if (task == null)
            return;
        boolean done = task.getAsInteger(activity.getString(R.string.tc_todotask_done)) != 0;

        long due = task.getAsLong(activity.getString(R.string.tc_todotask_due_ts));
        String title = task.getAsString(activity.getString(R.string.tc_todotask_title));
        // A reservation's row gets its title from the reservation; only the row with no sub-item
        // also gets the reservation's time as its due time.
        if (item.getRsvId() != -1) {
            if (item.getSubitemId() == -1)
                due = ToDoTasksActivity.reservationMillis(item.getRsvId(), activity, dbHelper);
            ContentValues rsv = AppointmentDb.getAppointment(item.getRsvId(), activity, dbHelper);
            // Group, customers and title are joined into one line, for example "Group 12: Al Ames
            // - Haircut", leaving out the empty parts.
            if (rsv != null)
                title = text.ReservationTitleFormatter.formatTitle(activity, dbHelper,
                        groupNames.get(rsv.getAsLong(activity.getString(R.string.tc_rsv_grp_id))),
                        rsv.getAsString(activity.getString(R.string.tc_rsv_title)),
                        rsv.getAsString(activity.getString(R.string.tc_rsv_persons_list)));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(due);

        TextView timeTv = holder.layout.findViewById(R.id.time_tv);
        TextView titleTv = holder.layout.findViewById(R.id.title_tv);
        timeTv.setText(DateTimeUtils.formatDateTime(activity, calendar));
        titleTv.setText(title);
        int color = holder.defaultColor;
        // Done wins over overdue: a done task is gray even when its due time has passed; an open
        // task due before now is red.
        if (done)
            color = ThemeUtils.getThemeAttrColor(activity, R.attr.textGrayColor);
        else if (due < System.currentTimeMillis())
            color = ThemeUtils.getThemeAttrColor(activity, R.attr.textRedColor);
        timeTv.setTextColor(color);
        titleTv.setTextColor(color);

        CheckBox doneCb = holder.layout.findViewById(R.id.row_cb);
        // The old listener is removed first, so setChecked on a recycled row does not fire the
        // previous row's listener and write that task's state to the database.
        doneCb.setOnCheckedChangeListener(null);
        doneCb.setChecked(done);
        doneCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                setDone(item.getId(), checked);
                // The holder's current position is read at tap time, because rows removed after
                // this bind shift the bound position.
                int row = holder.getAdapterPosition();
                // With done rows hidden, a newly ticked row is removed; otherwise the row is
                // redrawn so it turns gray, or loses the gray when unticked.
                if (checked && showDone == 0) {
                    items.remove(row);
                    notifyItemRemoved(row);
                } else
                    notifyItemChanged(row);
            }
        });

        // Reservation rows get a null listener, which also clears one left by a plain task that
        // the recycled row showed before.
        holder.layout.setOnClickListener(item.getRsvId() != -1 ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, CreateTaskActivity.class);
                intent.putExtra("id", item.getId());
                // The editor's answer comes back to the activity's onActivityResult with request
                // code 23047.
                activity.startActivityForResult(intent, 23047);
            }
        });
    }

    /** Marks the task done (with its history entry) or open again, and re-arms the reminders. */
    private void setDone(long taskId, boolean done) {
        ContentValues values = new ContentValues();
        values.put(activity.getString(R.string.tc_todotask_done), done ? 1 : 0);
        // The done time is set only when the task is done; reopening stores -1.
        values.put(activity.getString(R.string.tc_todotask_done_ts), done ? System.currentTimeMillis() : -1);
        TodoTaskDb.updateTodoTask(taskId, values, activity, dbHelper);
        if (done)
            HistoryWriter.writeCompleted(activity, dbHelper, taskId);
        // Reminders are rebuilt after every change, ticked or unticked.
        new ReminderScheduler().refreshAlarms(activity, dbHelper);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
