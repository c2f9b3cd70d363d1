/*
 * Robolectric tests of DurationLabel in the free and bought states. Each case inserts an
 * appointment whose clock started a given time ago with no stored duration, renders the label once
 * and compares its text with the purchase message.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import billing.PlayBilling;
import gmin.app.reservations.hr2g.free.R;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class DurationLabelTest {

    private DatabaseHelper db;
    private Activity act;

    @Before
    public void seed() {
        db = TestDb.seed();
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String label(long runningMs) {
        ContentValues cv = new ContentValues();
        // The start time is set to now minus runningMs and the stored duration to 0, so the
        // elapsed time is runningMs alone.
        cv.put(act.getString(R.string.tc_rsv_year), 2031);
        cv.put(act.getString(R.string.tc_rsv_rtc_start_ts), System.currentTimeMillis() - runningMs);
        cv.put(act.getString(R.string.tc_rsv_rtc_duration_ms), 0L);
        long id = db.getWritableDatabase().insert(act.getString(R.string.db_tbl_appointment), null, cv);
        TextView tv = new TextView(act);
        // The label is created and stopped at once, so its text is the first rendering and no
        // refresh changes it before the check.
        new DurationLabel(act, db, new Handler(Looper.getMainLooper()), null, tv, id, false).stopRefresh();
        return tv.getText().toString();
    }

    @After
    public void unpaid() {
        // Resets the purchase flag so a bought state set by one test does not carry over.
        PlayBilling.setPurchasedForTest(false);
    }

    /** Free build: a clock running past 5 minutes shows the purchase message instead of its time. */
    @Test
    public void stopsAtFiveMinutesUnpaid() {
        // 6 * 60 * 1000 is 360000 ms, that is six minutes, over the five-minute limit.
        assertEquals(msg(), label(6 * 60 * 1000));
    }

    /** Under 5 minutes, or once bought, the time is shown. */
    @Test
    public void timeShownUnderLimitOrBought() {
        // 4 * 60 * 1000 is 240000 ms, four minutes, under the limit; only the first seven
        // characters are compared, so anything after the minutes and seconds is ignored.
        assertEquals(" 4 : 00", label(4 * 60 * 1000).substring(0, 7));
        PlayBilling.setPurchasedForTest(true);
        // The same six minutes no longer give the purchase message once bought.
        assertNotEquals(msg(), label(6 * 60 * 1000));
    }

    private static String msg() {
        return RuntimeEnvironment.getApplication().getString(R.string.text_PurchaseRenewalRquiredEx);
    }
}
