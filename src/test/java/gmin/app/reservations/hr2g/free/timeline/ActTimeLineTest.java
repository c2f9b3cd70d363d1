/*
 * Robolectric tests of the customer timeline screen. setUp takes the smallest tmln_parent_id in
 * the seeded timeline table as the customer, and open starts ActTimeLine with that id in extra
 * "pi". query reads single values straight from the database to check what the screen shows. One
 * test adds an entry through the title field and OK button; the other ticks one of the customer's
 * reservations done in the to-do list and expects it as a new timeline entry.
 */
package gmin.app.reservations.hr2g.free.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.tdl.ToDoTasksActivity;

import app.backup.DatabaseHelper;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class ActTimeLineTest {

    private long customerId;

    @Before
    public void setUp() {
        TestDb.seed();
        customerId = Long.parseLong(query("SELECT MIN(tmln_parent_id) FROM timeline"));
    }

    /**
     * Returns the first column of the first row as a string, with args bound to the ?
     * placeholders; the query must return at least one row.
     */
    private static String query(String sql, String... args) {
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    private Activity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActTimeLine.class);
        // Long.valueOf makes Java choose putExtra(String, Serializable), which applies without
        // unboxing, so the id travels as a boxed Long.
        intent.putExtra("pi", Long.valueOf(customerId));
        return Robolectric.buildActivity(ActTimeLine.class, intent).setup().get();
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title_tv)).getText().toString();
    }

    /** The seeded customer's entries are listed, and a new one is added to them. */
    @Test
    public void listsTheCustomersEntriesAndANewOne() {
        Activity timeline = open();
        LinearLayout rows = timeline.findViewById(R.id.items_list_ll);
        // The seeded customer has 11 entries; the new one is expected last, at index 11, and also
        // in the table.
        assertEquals(11, rows.getChildCount());

        ((EditText) timeline.findViewById(R.id.tmln_title_et)).setText("Called back");
        timeline.findViewById(R.id.ok_btn).performClick();
        assertEquals(12, rows.getChildCount());
        assertEquals("Called back", title(rows.getChildAt(11)));
        assertEquals("12", query("SELECT COUNT(*) FROM timeline WHERE tmln_parent_id = ?", "" + customerId));
    }

    /** A reservation the customer took part in, done in the to-do list, joins their timeline. */
    @Test
    public void doneReservationShowsInTheParticipantsTimeline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity todo = Robolectric.buildActivity(ToDoTasksActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Wrapping the persons list in commas lets LIKE '%,id,%' match whole ids only: for id 3,
        // ",3,14," matches but ",13," does not. The longest matching title comes first and is the
        // one used.
        String rsvTitle = query("SELECT a.rsv_title FROM appointment a JOIN todotask t ON t.todotask_rsv_id = a._id"
                + " WHERE ',' || a.rsv_persons_list || ',' LIKE ? ORDER BY length(a.rsv_title) DESC", "%," + customerId + ",%");
        RecyclerView recycler = todo.findViewById(R.id.rows_recycler_view);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 100000);
        View row = null;
        // To-do row titles are matched with contains, so a row whose title includes the
        // reservation title counts.
        for (int i = 0; i < recycler.getChildCount(); i++)
            if (title(recycler.getChildAt(i)).contains(rsvTitle))
                row = recycler.getChildAt(i);
        assertNotNull(row);
        row.findViewById(R.id.row_cb).performClick();

        // The timeline is opened again after the tick and must hold one more entry, with the
        // reservation title appearing exactly once.
        LinearLayout rows = open().findViewById(R.id.items_list_ll);
        assertEquals(12, rows.getChildCount());
        int found = 0;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rsvTitle.equals(title(rows.getChildAt(i))))
                found++;
        assertEquals(1, found);
    }
}
