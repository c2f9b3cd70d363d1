/*
 * Tests the history log screen against the seeded database, after setUp adds two history entries.
 * The list helper flushes the main looper and forces a layout so the RecyclerView has bound rows.
 * One test searches, ticks the single match and deletes it through the confirmation dialog. The
 * other opens a row's footer, follows its edit button into the closing-comment dialog built from
 * the captured intent, and checks the stored comment.
 */
package gmin.app.reservations.hr2g.free.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gmin.app.reservations.hr2g.free.R;

import app.backup.DatabaseHelper;
import app.backup.HistoryDb;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class ActHistoryLogTest {

    private Context context;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = TestDb.seed();
        context = RuntimeEnvironment.getApplication();
        // Both entries get the current time as their completion and due timestamps; the first
        // test's count of 2 assumes the seed adds no history of its own.
        for (String title : new String[]{"Paint the fence", "Fix the roof"}) {
            ContentValues entry = new ContentValues();
            entry.put(context.getString(R.string.tc_hist_title), title);
            entry.put(context.getString(R.string.tc_hist_complete_ts), System.currentTimeMillis());
            entry.put(context.getString(R.string.tc_hist_td_due_ts), System.currentTimeMillis());
            HistoryDb.insertEntry(entry, context, db);
        }
    }

    private static RecyclerView list(Activity activity) {
        // Idling first lets posted adapter updates, such as a reload after a search, land before
        // the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = activity.findViewById(R.id.rows_recycler_view);
        // measure(0, 0) is an UNSPECIFIED spec of zero size. The 4000-pixel-tall layout then
        // leaves room for every row to be created as a child.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        return recycler;
    }

    /** The search keeps the matching entry; its box and the delete button remove it. */
    @Test
    public void searchFindsAnEntryAndDeleteRemovesIt() {
        Activity log = Robolectric.buildActivity(ActHistoryLog.class).setup().get();
        assertEquals(2, list(log).getAdapter().getItemCount());

        ((EditText) log.findViewById(R.id.search_etv)).setText("roof");
        RecyclerView recycler = list(log);
        assertEquals(1, recycler.getAdapter().getItemCount());
        // Ticking that row's box marks it for the delete button.
        recycler.getChildAt(0).findViewById(R.id.row_cb).performClick();

        // the search reloaded the list; the delete button must still take taps
        assertTrue(log.findViewById(R.id.top_right_btn).isClickable());
        log.findViewById(R.id.top_right_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the deletion, only "Paint the fence" remains in the recent list.
        assertEquals(1, HistoryDb.listRecent(context, db, 5, 3).size());
        assertEquals("Paint the fence", HistoryDb.listRecent(context, db, 5, 3).get(0).getValues()
                .getAsString(context.getString(R.string.tc_hist_title)));
    }

    /** A row's footer opens the closing comment dialog, which saves the comment. */
    @Test
    public void closingCommentIsSaved() {
        Activity log = Robolectric.buildActivity(ActHistoryLog.class).setup().get();
        View row = list(log).getChildAt(0);
        String title = ((TextView) row.findViewById(R.id.title_tv)).getText().toString();
        // A row click fills the footer bar with that entry's title.
        row.performClick();
        assertEquals(View.VISIBLE, log.findViewById(R.id.fotter_infobar).getVisibility());
        assertEquals(title, ((TextView) log.findViewById(R.id.rsv_title_tv)).getText().toString());

        log.findViewById(R.id.fotter_edit_btn).performClick();
        // The footer's edit button starts an activity for result. The test builds the dialog from
        // that captured intent itself, because Robolectric does not launch it.
        Intent edit = shadowOf(log).getNextStartedActivityForResult().intent;
        Activity dialog = Robolectric.buildActivity(DlgAddHistClosingComment.class, edit).setup().get();
        ((EditText) dialog.findViewById(R.id.comment_et)).setText("Done by Tom");
        dialog.findViewById(R.id.ok_btn).performClick();

        // The "id" extra of the edit intent names the entry that was changed; its title must be
        // unchanged and its closing comment set.
        ContentValues saved = HistoryDb.loadValues(edit.getLongExtra("id", -1), context, db);
        assertEquals(title, saved.getAsString(context.getString(R.string.tc_hist_title)));
        assertEquals("Done by Tom", saved.getAsString(context.getString(R.string.tc_hist_closing_comment)));
    }
}
