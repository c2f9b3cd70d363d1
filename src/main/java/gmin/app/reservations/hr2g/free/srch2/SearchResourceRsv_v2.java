/*
 * Lets the user pick a group and lists that group's reservations between a start and an end date,
 * which are loaded from storage when the screen opens. search() is the one refresh path: picking a
 * group, changing the dates from the options popup, confirming a delete and returning from the
 * editor all end in it, and it does nothing until a group has been picked. The dates handler only
 * re-reads startDate and endDate, so a new range must already be in those two Calendar objects
 * when its message arrives. Saving the HTML report needs write access. Without it, access is
 * requested first and the save runs again in onActivityResult once access is granted.
 */
package gmin.app.reservations.hr2g.free.srch2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2g.free.AppointmentDb;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.backup.AppConfig;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.DeleteConfirmDialog;
import app.backup.GroupBy;
import app.backup.GroupSelectDialogs;
import app.backup.SearchOptionsPopup;
import app.backup.ServantIds;
import app.backup.ThemeUtils;
import app.report.HtmlReportBuilder;
import app.search.SearchResult;
import app.search.SearchResultAdapter;
import app.search.SearchResultHelper;
import storage.FileAccessHelper;

/**
 * Search by group: the reservations of the picked group in the stored date range, as expandable
 * rows. The result always carries y/m/d (-1: nothing picked) and to_time.
 */
public class SearchResourceRsv_v2 extends Activity {
    /**
     * Kept so the anonymous callbacks and listeners can pass the activity, because inside them
     * "this" is the inner object.
     */
    final Activity self = this;
    Handler handler = new Handler();
    DatabaseHelper dbHelper = null;
    ContentValues settings = null;
    SearchResultAdapter adapter = null;
    /**
     * -1 means no group picked yet, and while it stays -1 search() returns at once and the save
     * option and the post-grant save are skipped.
     */
    long groupId = -1;
    Calendar startDate = Calendar.getInstance();
    Calendar endDate = Calendar.getInstance();

    /**
     * The group popup must post the chosen id as a Long in obj, since the cast unboxes it. The
     * button label comes from the id-to-name map before the list is rebuilt.
     */
    final Handler.Callback groupCallback = new Handler.Callback() {
        public boolean handleMessage(Message m) {
            groupId = (Long) m.obj;
            ((Button) findViewById(R.id.grp_sel_btn)).setText(ServantIds.getServantNameMap(self, dbHelper).get(groupId));
            search();
            return true;
        }
    };

    /**
     * Dispatches on arg1, which carries the id of the chosen menu option.
     */
    final Handler.Callback menuCallback = new Handler.Callback() {
        public boolean handleMessage(Message m) {
            if (m.arg1 == R.id.srch_opt_dates) {
                ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeUtils.formatDayMonthYear(self, startDate) + "  -  "
                        + DateTimeUtils.formatDayMonthYear(self, endDate));
                search();
            } else if (m.arg1 == R.id.srch_opt_del) {
                // Selection mode is entered only when there are rows; with no adapter or an empty
                // one the option does nothing.
                if (adapter != null && adapter.getItemCount() > 0) {
                    adapter.toggleSelectionMode();
                    showSelectionButtons();
                }
            } else if (m.arg1 == R.id.srch_opt_save && groupId != -1) {
                if (new FileAccessHelper().hasWriteAccess(self)) saveHtml();
                else new FileAccessHelper().requestWriteAccess(self);
            }
            return true;
        }
    };

    final Handler.Callback deleteCallback = new Handler.Callback() {
        public boolean handleMessage(Message m) {
            // Any button other than OK returns false and deletes nothing.
            if (m.arg1 != R.id.ok_btn) return false;
            // Loops over a copy of the selected ids, so the loop never walks the adapter's own
            // collection while appointments are removed. The search() that follows builds a new
            // adapter from the database.
            for (Long id : new ArrayList<Long>(adapter.getSelectedIds()))
                AppointmentDb.deleteAppointment(id, self, dbHelper);
            search();
            return true;
        }
    };

    /** The group's reservations in the date range as "<group>-yyyymmdd-yyyymmdd.html". */
    void saveHtml() {
        // The pattern %tY%tm%td gives a four-digit year, a two-digit month and a two-digit day
        // with no separators. Only spaces in the group name become underscores, and every other
        // character is kept.
        String name = ServantIds.getServantNameMap(self, dbHelper).get(groupId).replace(" ", "_") + "-"
                + String.format(Locale.getDefault(), "%tY%tm%td", startDate, startDate, startDate) + "-"
                + String.format(Locale.getDefault(), "%tY%tm%td", endDate, endDate, endDate) + ".html";
        // The target folder is the configured backup path from the settings read in onCreate.
        HtmlReportBuilder.exportReservations(self, dbHelper, groupId, startDate, endDate,
                settings.getAsString(getString(R.string.app_cfg_param_bcp_path)), name);
    }

    void search() {
        if (groupId == -1) return;
        // Both dates go in as epoch milliseconds, and the empty last argument adds no text filter.
        ArrayList<SearchResult> results = new SearchResultHelper().queryResults(groupId, GroupBy.BY_GROUP, handler,
                self, dbHelper, settings, startDate.getTimeInMillis(), endDate.getTimeInMillis(), "");
        // Each search builds a new adapter. The buttons are then recomputed from the new adapter's
        // state, not carried over from the old one.
        adapter = new SearchResultAdapter(self, dbHelper, results, "");
        ((RecyclerView) findViewById(R.id.rows_recycler_view)).setAdapter(adapter);
        showSelectionButtons();
    }

    /**
     * The delete and OK buttons exclude each other: delete shows only in selection mode and OK
     * shows otherwise. A missing adapter counts as not selecting.
     */
    void showSelectionButtons() {
        boolean selecting = adapter != null && adapter.isSelectionMode();
        findViewById(R.id.delBtn_btn).setVisibility(selecting ? View.VISIBLE : View.GONE);
        findViewById(R.id.ok_btn).setVisibility(selecting ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyUiTheme(self);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_resource_layout);

        // the main screen reads the extras of every result
        setResult(RESULT_OK, new Intent().putExtra("y", -1).putExtra("m", -1).putExtra("d", -1).putExtra("to_time", ""));

        dbHelper = new DatabaseHelper(getApplicationContext());
        settings = AppConfig.readConfig(getApplicationContext());
        // true loads the stored start time and false the stored end time. The header below shows
        // the same pair in the format the dates handler uses.
        startDate.setTimeInMillis(ReservationViewUtils.loadStoredTime(getApplicationContext(), true));
        endDate.setTimeInMillis(ReservationViewUtils.loadStoredTime(getApplicationContext(), false));
        ((TextView) findViewById(R.id.hdr_label)).setText(DateTimeUtils.formatDayMonthYear(self, startDate) + "  -  "
                + DateTimeUtils.formatDayMonthYear(self, endDate));

        ((RecyclerView) findViewById(R.id.rows_recycler_view)).setLayoutManager(new LinearLayoutManager(self));

        findViewById(R.id.grp_sel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GroupSelectDialogs.showGroupSelectPopup(self, v, dbHelper, groupCallback);
            }
        });
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SearchOptionsPopup().showSearchOptions(self, menuCallback, startDate, endDate, false);
            }
        });
        findViewById(R.id.delBtn_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The confirmation opens only when at least one row is selected. This button is
                // visible only in selection mode, which needs an adapter.
                if (adapter.getSelectedIds().size() > 0)
                    DeleteConfirmDialog.showDeleteDialog(v, "?", "", deleteCallback, false);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing keeps the "nothing picked" result set in onCreate.
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A cancelled result is ignored for both request codes, so a denied access request saves
        // nothing.
        if (resultCode != RESULT_OK) return;
        if (reqCode == FileAccessHelper.REQUEST_CODE) { // storage access request: save once it is granted
            new FileAccessHelper().handleAccessResult(self, data);
            AppConfig.migrateBackupPath(getApplicationContext());
            // Saves only if access is now really present and a group is still picked.
            if (new FileAccessHelper().hasWriteAccess(self) && groupId != -1) saveHtml();
        } else if (reqCode == 8940) { // edited in the appointment editor
            search();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the helper created in onCreate.
        if (dbHelper != null) dbHelper.close();
        super.onDestroy();
    }
}
