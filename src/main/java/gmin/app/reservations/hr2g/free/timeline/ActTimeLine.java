/*
 * Shows one customer's timeline as a single list sorted by time. The list merges the customer's
 * own entries from the timeline store with the history entries linked to the customer through the
 * history-customer table. The form above the list edits the entry named by selectedId: adding,
 * saving and deleting all reset it to a blank new entry and rebuild the list. reloadList is the
 * one rebuild path, driven by search typing, saves, deletes and a closing-comment editor that
 * returns RESULT_OK.
 */
package gmin.app.reservations.hr2g.free.timeline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.history.DlgAddHistClosingComment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import app.backup.ContactEntry;
import app.backup.ContactHelper;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.DeleteConfirmDialog;
import app.backup.HistoryDb;
import app.backup.ThemeUtils;
import app.backup.TimelineStore;

import history.HistoryItem;

/**
 * One customer's timeline (extra "pi" = customer id): the customer's own entries, which can be
 * added, edited and deleted here, and the history entries of the reservations the customer took
 * part in, oldest first. A tap on a history entry opens its closing comment.
 */
public class ActTimeLine extends Activity {

    /**
     * The request code used to open the closing-comment screen, checked again in onActivityResult.
     */
    private static final int REQUEST_COMMENT = 19493;

    private Activity activity = this;
    private DatabaseHelper dbHelper;
    private long customerId = -1;
    /** The timeline entry in the editor, -1 for a new one. */
    private long selectedId = -1;
    /**
     * The trimmed search text. It is passed to the timeline query for the customer's own entries
     * and applied by hand to history entries, where an empty text filters nothing.
     */
    private String searchText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyUiTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_timeline);
        dbHelper = new DatabaseHelper(getApplicationContext());
        // Without the extra this is -1, and both queries then run for that id.
        customerId = getIntent().getLongExtra("pi", -1);
        ((TextView) findViewById(R.id.hdr_label)).setText(ContactHelper.getDisplayName(activity, dbHelper, customerId, 2));

        ((EditText) findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Each edit of the search field reruns every query and rebuilds all rows.
                searchText = s.toString().trim();
                reloadList();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectEntry(-1);
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEntry();
            }
        });
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteConfirmDialog.showDeleteDialog(view, "?", "", deleteCallback, false);
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
        // Starts with an empty editor before the first list build, so the delete button begins
        // hidden.
        selectEntry(-1);
        reloadList();
    }

    /** Only the OK button of the confirmation deletes. */
    final Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn) {
                // The delete button is visible only while a stored entry is in the editor, so
                // selectedId names a stored row here.
                TimelineStore.deleteById(selectedId, activity, dbHelper);
                selectEntry(-1);
                reloadList();
            }
            return true;
        }
    };

    /** Puts an entry (or, for -1, an empty new one) into the editor. */
    private void selectEntry(long entryId) {
        // An id with no stored row is treated as new: the fields are cleared and delete is hidden.
        ContentValues values = entryId == -1 ? null : TimelineStore.getEntryValues(entryId, activity, dbHelper);
        selectedId = values == null ? -1 : entryId;
        ((EditText) findViewById(R.id.tmln_title_et)).setText(values == null ? "" : values.getAsString(getString(R.string.tc_tmln_title)));
        ((EditText) findViewById(R.id.tmln_note_et)).setText(values == null ? "" : values.getAsString(getString(R.string.tc_tmln_note)));
        findViewById(R.id.delete_btn).setVisibility(selectedId == -1 ? View.GONE : View.VISIBLE);
    }

    private void saveEntry() {
        ContentValues values = new ContentValues();
        // The title is trimmed and the note is kept as typed.
        values.put(getString(R.string.tc_tmln_title), ((EditText) findViewById(R.id.tmln_title_et)).getText().toString().trim());
        values.put(getString(R.string.tc_tmln_note), ((EditText) findViewById(R.id.tmln_note_et)).getText().toString());
        // A new entry gets the customer as its parent and the current time as its timestamp. An
        // edit keeps both, since values holds only the title and the note.
        if (selectedId == -1) {
            values.put(getString(R.string.tc_tmln_parent_id), customerId);
            values.put(getString(R.string.tc_tmln_ts), System.currentTimeMillis());
            TimelineStore.insertEntry(values, activity, dbHelper);
        } else {
            TimelineStore.updateEntry(selectedId, values, activity, dbHelper);
        }
        // Hides the keyboard that the note field opened before the form is cleared.
        ThemeUtils.hideKeyboard(activity, findViewById(R.id.tmln_note_et));
        selectEntry(-1);
        reloadList();
    }

    /** Ids of the history entries whose reservation had this customer among its participants. */
    private HashSet<Long> customerHistoryIds() {
        HashSet<Long> ids = new HashSet<>();
        // Selects only the history-id column where the customer-id column equals this customer,
        // passing the id as a string argument.
        Cursor cursor = dbHelper.getReadableDatabase().query(getString(R.string.tbl_history_cu_rsv),
                new String[]{getString(R.string.tc_hcur_hist_id)}, getString(R.string.tc_hcur_cu_id) + " = ?",
                new String[]{"" + customerId}, null, null, null);
        // Column 0 is that single history-id column, and the set drops duplicate links.
        while (cursor.moveToNext())
            ids.add(cursor.getLong(0));
        cursor.close();
        return ids;
    }

    private void reloadList() {
        // Rows: ts, title, note, and for history entries their id under "hist".
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (ContactEntry entry : TimelineStore.queryEntries(activity, dbHelper, customerId, 0, 0, searchText)) {
            // Copies the entry's values and adds its row id under the id column, so a tap can
            // reopen it in the editor.
            ContentValues row = new ContentValues(entry.getValues());
            row.put(getString(R.string.tc_id), entry.getId());
            rows.add(row);
        }
        // The set is built once per rebuild and then tested for each history item.
        HashSet<Long> historyIds = customerHistoryIds();
        // Reads every history item in the full time range and keeps only those linked to this
        // customer. The stored values are then loaded for each match.
        for (HistoryItem item : HistoryDb.queryByRange(activity, dbHelper, 0, Long.MAX_VALUE)) {
            if (!historyIds.contains(item.getId()))
                continue;
            ContentValues entry = HistoryDb.loadValues(item.getId(), activity, dbHelper);
            String title = entry.getAsString(getString(R.string.tc_hist_title));
            String comment = entry.getAsString(getString(R.string.tc_hist_closing_comment));
            // The search is a case-sensitive substring test over the title and the comment joined
            // by a newline.
            if (!searchText.isEmpty() && !(title + "\n" + comment).contains(searchText))
                continue;
            ContentValues row = new ContentValues();
            row.put(getString(R.string.tc_tmln_ts), item.getTime());
            row.put(getString(R.string.tc_tmln_title), title);
            row.put(getString(R.string.tc_tmln_note), comment);
            // The "hist" key marks a history row. Only those rows carry it, and the row builder
            // below branches on it.
            row.put("hist", item.getId());
            rows.add(row);
        }
        final String tsColumn = getString(R.string.tc_tmln_ts);
        // Sorts oldest first. Collections.sort is stable, so rows with equal timestamps keep their
        // insertion order, with own entries before history entries.
        Collections.sort(rows, new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues a, ContentValues b) {
                return Long.compare(a.getAsLong(tsColumn), b.getAsLong(tsColumn));
            }
        });

        LinearLayout list = findViewById(R.id.items_list_ll);
        // Clears the old rows so that each rebuild shows only the current result.
        list.removeAllViews();
        int historyColor = ThemeUtils.getThemeAttrColor(activity, R.attr.textBlueColor);
        for (final ContentValues row : rows) {
            View rowView = LayoutInflater.from(activity).inflate(R.layout.history_log_row, list, false);
            // The shared row layout's checkbox is not used here.
            rowView.findViewById(R.id.row_cb).setVisibility(View.GONE);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(row.getAsLong(tsColumn));
            ((TextView) rowView.findViewById(R.id.date_tv)).setText(DateTimeUtils.formatDateTime(activity, calendar));
            ((TextView) rowView.findViewById(R.id.title_tv)).setText(row.getAsString(getString(R.string.tc_tmln_title)));
            String note = row.getAsString(getString(R.string.tc_tmln_note));
            ((TextView) rowView.findViewById(R.id.info_tv)).setText(note);
            // The note line is hidden when the note is null or empty.
            rowView.findViewById(R.id.info_tv).setVisibility(note == null || note.isEmpty() ? View.GONE : View.VISIBLE);
            // History rows get the theme's blue title colour and open the closing-comment screen.
            // Own entries are loaded into the editor instead.
            if (row.containsKey("hist")) {
                ((TextView) rowView.findViewById(R.id.title_tv)).setTextColor(historyColor);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, DlgAddHistClosingComment.class);
                        intent.putExtra("id", row.getAsLong("hist"));
                        startActivityForResult(intent, REQUEST_COMMENT);
                    }
                });
            } else {
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectEntry(row.getAsLong(getString(R.string.tc_id)));
                    }
                });
            }
            list.addView(rowView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed closing-comment edit triggers a rebuild.
        if (requestCode == REQUEST_COMMENT && resultCode == RESULT_OK)
            reloadList();
    }

    @Override
    protected void onDestroy() {
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
