/*
 * Robolectric tests of MessageDialogs' recipient dialog. The setup seeds one group with two
 * customers and two appointments, one naming both customers and one naming only Al, and opens
 * EditMessageTemplatesAct. Each test opens the dialog for an appointment, picks a recipient and
 * reads the intent that is started.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gmin.app.reservations.hr2g.free.EditMessageTemplatesAct;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SrchMsgRows;
import testutil.TestDb;
import widget.RecipientCheckBox;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogsTest {
    DatabaseHelper db;
    Activity a;
    long al, bo, both, alOnly;

    @Before
    public void setUp() {
        db = TestDb.seed();
        long grp = SrchMsgRows.group(db, "Group 12");
        al = SrchMsgRows.customer(db, "Ames", "Al", "+111111111", "al@example.com", grp);
        bo = SrchMsgRows.customer(db, "Bell", "Bo", "+222222222", "bo@example.com", grp);
        // The persons list is the customers' ids joined by a comma, so this appointment has two
        // possible recipients.
        both = SrchMsgRows.appointment(db, 2, 9, "Haircut", "", grp, al + "," + bo);
        alOnly = SrchMsgRows.appointment(db, 3, 9, "Massage", "", grp, "" + al);
        // The dialog needs a live activity whose layout has sms_text, which is passed to it as a
        // view.
        a = Robolectric.buildActivity(EditMessageTemplatesAct.class, new Intent().putExtra("md", 0)).setup().get();
    }

    private View show(int callerType, int type, long rsv, int fromViewId) {
        MessageDialogs.showRecipientsDialog(a, db, new AppConfig(a), callerType, type, rsv, null, fromViewId, a.findViewById(R.id.sms_text));
        // The dialog is a popup window, so its content is read from the latest popup rather than
        // from a Dialog.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The row of a one-recipient dialog (rows and separator lines alternate). */
    private static View firstRow(View dialog) {
        LinearLayout items = dialog.findViewById(R.id.items_list_ll);
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i) instanceof LinearLayout) return items.getChildAt(i);
        return null;
    }

    @Test
    public void anSmsForAnAppointmentWithTwoCustomersGoesToTheTickedOne() {
        // Type 4 is the SMS case named by the test; only rows whose first child is a
        // RecipientCheckBox are recipient rows.
        View dialog = show(2, 4, both, 0);
        LinearLayout items = dialog.findViewById(R.id.items_list_ll);
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i) instanceof LinearLayout && ((LinearLayout) items.getChildAt(i)).getChildAt(0) instanceof RecipientCheckBox) {
                RecipientCheckBox cb = (RecipientCheckBox) ((LinearLayout) items.getChildAt(i)).getChildAt(0);
                // Only Bo's box is ticked, so only his number may appear in the SMS address.
                if (cb.personId == bo) cb.setChecked(true);
            }
        dialog.findViewById(R.id.ok_btn).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertTrue(sms.getData().getSchemeSpecificPart().contains("+222222222"));
        assertFalse(sms.getData().getSchemeSpecificPart().contains("+111111111"));
        // The message body must not carry the GPS location pattern text.
        assertFalse(sms.getStringExtra("sms_body").contains(a.getString(R.string.smsPattern_gpsLocation)));
    }

    @Test
    public void anEmailToOneRecipientCarriesThatCustomersAddress() {
        // With one recipient, a tap on the row sends at once.
        firstRow(show(2, 3, alOnly, 0)).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The email goes out through a chooser, so the email intent is the one wrapped in
        // EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("al@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
