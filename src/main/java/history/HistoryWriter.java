/*
 * Copies a completed task into the history tables, together with the current state of its
 * reservation if it has one, so the entry survives later edits or deletion of the source rows.
 * writeCompleted loads the task. A reservation id of -1 stores the task's own title, due time,
 * description and progress. Otherwise it gathers the appointment, its start, duration, group name,
 * location and service totals. The main entry is inserted first, because its returned id is the
 * key of every participant row and service row written after it.
 */
package history;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;

import app.backup.AppConfig;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.HistoryDao;
import app.backup.HistoryDb;
import app.backup.HistoryServiceDb;
import app.backup.ServantIds;
import app.backup.ServiceTable;
import app.backup.TodoTaskDb;

import model.ServiceEntry;

/**
 * Writes the history entry of a completed task. A plain task keeps its title, due time,
 * description and progress; a reservation's task keeps the reservation as it is now, with one row
 * per participant (HistoryDao) and one per service (HistoryServiceDb).
 */
public class HistoryWriter {

    /** Returns the new entry's id, or -1 when the task or its reservation no longer exists. */
    public static long writeCompleted(Activity activity, DatabaseHelper dbHelper, long taskId) {
        // A task that no longer exists gives -1, and nothing is written.
        ContentValues task = TodoTaskDb.loadTodoTaskValues(taskId, activity, dbHelper);
        if (task == null)
            return -1;

        ContentValues entry = new ContentValues();
        // The completion time is stamped now, in both branches.
        entry.put(activity.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());

        // -1 marks a task that is not tied to a reservation.
        long rsvId = task.getAsLong(activity.getString(R.string.tc_todotask_rsv_id));
        if (rsvId == -1) {
            entry.put(activity.getString(R.string.tc_hist_title), task.getAsString(activity.getString(R.string.tc_todotask_title)));
            entry.put(activity.getString(R.string.tc_hist_td_due_ts), task.getAsLong(activity.getString(R.string.tc_todotask_due_ts)));
            entry.put(activity.getString(R.string.tc_hist_desc), task.getAsString(activity.getString(R.string.tc_todotask_desc)));
            entry.put(activity.getString(R.string.tc_hist_progress), task.getAsString(activity.getString(R.string.tc_todotask_progress)));
            return HistoryDb.insertEntry(entry, activity, dbHelper);
        }

        ContentValues rsv = AppointmentDb.getAppointment(rsvId, activity, dbHelper);
        if (rsv == null)
            return -1;
        long fromTs = ToDoTasksActivity.reservationMillis(rsvId, activity, dbHelper);
        int durationMins = DateTimeUtils.minutesBetween(
                rsv.getAsInteger(activity.getString(R.string.tc_rsv_hour)), rsv.getAsInteger(activity.getString(R.string.tc_rsv_minute)),
                rsv.getAsInteger(activity.getString(R.string.tc_rsv_end_hour)), rsv.getAsInteger(activity.getString(R.string.tc_rsv_end_minute)));
        String persons = rsv.getAsString(activity.getString(R.string.tc_rsv_persons_list));
        String services = rsv.getAsString(activity.getString(R.string.tc_rsv_srvcs));

        entry.put(activity.getString(R.string.tc_hist_rsv_id), rsvId);
        entry.put(activity.getString(R.string.tc_hist_title), rsv.getAsString(activity.getString(R.string.tc_rsv_title)));
        entry.put(activity.getString(R.string.tc_hist_rsv_grp_name), ServantIds.getServantNameMap(activity, dbHelper)
                .get(rsv.getAsLong(activity.getString(R.string.tc_rsv_grp_id))));
        entry.put(activity.getString(R.string.tc_hist_rsv_from_ts), fromTs);
        // The long factor keeps the multiplication from overflowing int: 90 minutes end 90 * 60000
        // = 5,400,000 ms after the start.
        entry.put(activity.getString(R.string.tc_hist_rsv_to_ts), fromTs + durationMins * 60000L);
        entry.put(activity.getString(R.string.tc_hist_rsv_dur), DateTimeUtils.formatDuration(activity, durationMins).trim());
        entry.put(activity.getString(R.string.tc_hist_desc), rsv.getAsString(activity.getString(R.string.tc_rsv_note)));
        entry.put(activity.getString(R.string.tc_hist_progress), rsv.getAsString(activity.getString(R.string.tc_rsv_progress_note)));
        entry.put(activity.getString(R.string.tc_hist_rsv_participants_text), persons);
        entry.put(activity.getString(R.string.tc_hist_rsv_loc_lat), rsv.getAsDouble(activity.getString(R.string.tc_rsv_loc_lat)));
        entry.put(activity.getString(R.string.tc_hist_rsv_loc_lon), rsv.getAsDouble(activity.getString(R.string.tc_rsv_loc_lng)));
        // Service text, total and unit are stored only when the reservation lists services.
        if (services != null) {
            ContentValues summary = AppointmentDb.buildServicesSummary(services, activity, dbHelper);
            entry.put(activity.getString(R.string.tc_hist_rsv_services_text), summary.getAsString("txt"));
            entry.put(activity.getString(R.string.tc_hist_rsv_paymentTotal), summary.getAsDouble("tot"));
            // The unit is the first token of the configured units split on commas or spaces: "EUR,
            // USD" gives "EUR".
            entry.put(activity.getString(R.string.tc_hist_rsv_paymentUnit), AppConfig.getConfigValue(activity,
                    activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0]);
        }
        long historyId = HistoryDb.insertEntry(entry, activity, dbHelper);

        // One participant row per id parsed from the persons list, each holding the display name
        // as it is at the time of writing.
        for (long personId : AppointmentDb.parsePersonIds(persons)) {
            ContentValues person = new ContentValues();
            person.put(activity.getString(R.string.tc_hcur_hist_id), historyId);
            person.put(activity.getString(R.string.tc_hcur_cu_id), personId);
            person.put(activity.getString(R.string.tc_hcur_cu_name), ContactHelper.getDisplayName(activity, dbHelper, personId, 2));
            HistoryDao.insertHistory(person, activity, dbHelper);
        }
        if (services != null) {
            for (ServiceEntry service : AppointmentDb.parseServices(services)) {
                ContentValues stored = ServiceTable.loadServiceValues(service.getServiceId(), activity, dbHelper);
                // Services whose stored record is missing or empty get no row of their own.
                if (stored == null || stored.size() == 0)
                    continue;
                ContentValues row = new ContentValues();
                row.put(activity.getString(R.string.tc_hrs_hist_id), historyId);
                row.put(activity.getString(R.string.tc_hrs_srvc_id), service.getServiceId());
                row.put(activity.getString(R.string.tc_hrs_srvc_name), stored.getAsString(activity.getString(R.string.tc_srvc_name)));
                row.put(activity.getString(R.string.tc_hrs_rsv_srvc_amount), service.getRepeatTimes());
                // A price of -1 means no override, so the service's stored price is used; an
                // override of 40 is kept as 40.
                row.put(activity.getString(R.string.tc_hrs_rsv_srvc_cost), service.getPrice() != -1
                        ? service.getPrice() : stored.getAsDouble(activity.getString(R.string.tc_srvc_price)));
                HistoryServiceDb.insert(row, activity, dbHelper);
            }
        }
        // Returns the main entry's id.
        return historyId;
    }
}
