/*
 * Tests sending one SMS text to customers picked in three target modes. setUp seeds Al and Bo in
 * Group 12, plus one reservation in Group 14 that lists Bo alone, then opens the screen. mode
 * switches the target mode through its popup, and tick checks the row whose item id matches. send
 * types the text, presses send and returns the next started activity, whose data holds the numbers
 * and whose "sms_body" extra holds the text. The count view shows how many recipients the ticked
 * rows give.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.backup.DatabaseHelper;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class MassMessageActivity2Test {
    /**
     * Row ids the tests tick: the customer group, the reservation group and the reservation
     * itself.
     */
    long grp12, grp14, rsv;
    MassMessageActivity2 a;

    @Before
    public void setUp() {
        // Reports a ready SIM, so the telephony state does not stand in the way of sending.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        DatabaseHelper db = TestDb.seed();
        grp12 = SrchMsgRows.group(db, "Group 12");
        grp14 = SrchMsgRows.group(db, "Group 14");
        SrchMsgRows.customer(db, "Ames", "Al", "+111111111", "al@example.com", grp12);
        long bo = SrchMsgRows.customer(db, "Bell", "Bo", "+222222222", "bo@example.com", grp12);
        // The customer field "" + bo links only Bo, so reservation modes must yield his number and
        // not Al's.
        rsv = SrchMsgRows.appointment(db, 2, 9, "Haircut", "", grp14, "" + bo);
        a = Robolectric.buildActivity(MassMessageActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the mode popup, clicks the given mode button in it, then idles so the list reloads for
     * that mode.
     */
    private void mode(int buttonId) {
        a.findViewById(R.id.to_mode_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each row in cb_rows_ll holds an AppointmentCheckBox as its first child; any box whose item
     * id matches is checked.
     */
    private void tick(long id) {
        LinearLayout rows = a.findViewById(R.id.cb_rows_ll);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View cb = ((LinearLayout) rows.getChildAt(i)).getChildAt(0);
            if (((AppointmentCheckBox) cb).getItemId() == id) ((AppointmentCheckBox) cb).setChecked(true);
        }
    }

    /**
     * Gives null when send started nothing, as the empty-selection test expects.
     */
    private Intent send() {
        ((EditText) a.findViewById(R.id.msg_text)).setText("See you soon");
        a.findViewById(R.id.send_btn).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private String count() {
        return ((TextView) a.findViewById(R.id.msgsnum_tv)).getText().toString();
    }

    @Test
    public void aCustomerGroupGetsTheTextOnItsMembersNumbers() {
        tick(grp12);
        // Ticking the group counts both its members, Al and Bo.
        assertEquals("2", count());
        // Records the analytics event count first, so the test can check that exactly one event is
        // logged per send.
        int logged = FirebaseAnalytics.getInstance(a).getLoggedEvents().size();
        Intent sms = send();
        assertEquals(logged + 1, FirebaseAnalytics.getInstance(a).getLoggedEvents().size());
        assertTrue(sms.getData().getSchemeSpecificPart().contains("+111111111"));
        assertTrue(sms.getData().getSchemeSpecificPart().contains("+222222222"));
        assertEquals("See you soon", sms.getStringExtra("sms_body"));
    }

    @Test
    public void theReservationsOfAGroupInTheDateRangeGiveTheirCustomers() {
        // In reservation-group mode the date range controls appear, and a group tick stands for
        // the customers of its reservations in that range.
        mode(R.id.btn_grpmsg_mode_rsvgrp);
        assertEquals(View.VISIBLE, a.findViewById(R.id.set_dates_ll).getVisibility());
        tick(grp14);
        // Only Bo has a reservation in Group 14, so the count is 1 even though Al shares Bo's
        // customer group.
        assertEquals("1", count());
        Intent sms = send();
        assertTrue(sms.getData().getSchemeSpecificPart().contains("+222222222"));
        assertFalse(sms.getData().getSchemeSpecificPart().contains("+111111111"));
    }

    @Test
    public void aReservationPickedInTheDateRangeGivesItsCustomers() {
        mode(R.id.btn_grpmsg_mode_rsvdate);
        tick(rsv);
        assertEquals("1", count());
        assertTrue(send().getData().getSchemeSpecificPart().contains("+222222222"));
    }

    @Test
    public void sendWithNothingSelectedShowsTheAlertAndSendsNothing() {
        // With nothing ticked, send starts no activity and shows the alert asking for a message
        // and targets.
        assertNull(send());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.text_setMsgAndTargets), shadowOf(alert).getMessage().toString());
    }
}
