/*
 * Exercises the customer list against a seeded database plus one added customer, with telephony
 * reported and GSM use turned on in the config. Tests open the list, find the added row by the id
 * on its label, and act through the filter field, the tap popup, the long-tap popup and a
 * confirmation dialog. They then check started intents, popup state or the user table. Each popup
 * is read as the latest one Robolectric recorded, so a helper call must follow the tap that opened
 * it.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.backup.AppConfig;
import t6.CustomerLabel;
import testutil.TestDb;

@RunWith(RobolectricTestRunner.class)
public class CustomersActivityTest {

    private Application app;
    private SQLiteDatabase db;
    private long novak;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both telephony features are switched on so the device reports call and SMS support, and
        // useGsm is set to Y below.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        db = TestDb.seed().getWritableDatabase();
        AppConfig.setConfigValue(app, app.getString(R.string.app_cfg_param_useGsm), "Y");
        ContentValues cv = new ContentValues();
        cv.put(app.getString(R.string.tc_user_surname), "Novak");
        cv.put(app.getString(R.string.tc_user_name), "Ana");
        cv.put(app.getString(R.string.tc_user_tel_no), "091777");
        cv.put(app.getString(R.string.tc_user_email), "ana@example.org");
        // The phone 091777 and the e-mail are what the filter and action tests match against.
        novak = db.insert(app.getString(R.string.db_tbl_user), null, cv);
    }

    private CustomersActivity open() {
        return Robolectric.buildActivity(CustomersActivity.class).setup().get();
    }

    /**
     * Finds the row whose label, child 1, carries the customer id; returns null when no shown row
     * has it, which the delete test relies on.
     */
    private static View row(CustomersActivity act, long id) {
        LinearLayout rows = act.findViewById(R.id.customerRows_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(i);
            if (((CustomerLabel) row.getChildAt(1)).customerId == id)
                return row;
        }
        return null;
    }

    private static View popupButton(int id) {
        // Idles first so a popup posted by the tap is shown, then fails unless the latest popup is
        // showing.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PopupWindow pw = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        return pw.getContentView().findViewById(id);
    }

    /** Typing in the filter keeps only the customers whose name or phone contains the text. */
    @Test
    public void filterNarrowsTheList() {
        CustomersActivity act = open();
        LinearLayout rows = act.findViewById(R.id.customerRows_layout);
        assertTrue(rows.getChildCount() > 1);
        ((AutoCompleteTextView) act.findViewById(R.id.cu_filter_input)).setText("9177");
        // 9177 is a substring of the phone 091777, so only that customer remains.
        assertEquals(1, rows.getChildCount());
        assertTrue(row(act, novak) != null);
        ((AutoCompleteTextView) act.findViewById(R.id.cu_filter_input)).setText("nOVa");
        // Matching ignores case, so nOVa still matches the surname.
        assertEquals(1, rows.getChildCount());

        act.findViewById(R.id.add_new_btn).performClick();
        Intent add = Shadows.shadowOf(act).getNextStartedActivityForResult().intent;
        // A new customer is requested with user_db_id -1, as a Long, in place of an existing row
        // id.
        assertEquals(-1L, add.getExtras().get("user_db_id"));
    }

    /** The row popup hands call, SMS and e-mail to the phone's apps with the customer's data. */
    @Test
    public void actionPopupStartsCallSmsAndEmail() {
        CustomersActivity act = open();
        row(act, novak).performClick();
        popupButton(R.id.call_btn).performClick();
        Intent call = Shadows.shadowOf(act).getNextStartedActivity();
        // The call uses ACTION_DIAL with a tel URI of the stored number.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:091777", call.getDataString());

        row(act, novak).performClick();
        popupButton(R.id.sms_btn).performClick();
        Intent sms = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:091777", sms.getDataString());
        assertTrue(sms.hasExtra("sms_body"));

        row(act, novak).performClick();
        popupButton(R.id.email_btn).performClick();
        // The e-mail intent is started wrapped in an outer intent, and the send intent is read
        // back from its EXTRA_INTENT.
        Intent email = Shadows.shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("ana@example.org", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** After a permission is granted the tapped customer's popup opens again. */
    @Test
    public void permissionGrantShowsThePopupAgain() {
        CustomersActivity act = open();
        row(act, novak).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PopupWindow first = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The first popup is dismissed, then the permission callback is called directly with a
        // granted result.
        first.dismiss();
        act.onRequestPermissionsResult(3892, new String[] { "android.permission.READ_CONTACTS" },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // A different popup instance that is showing shows the popup was built again.
        assertNotSame(first, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** A long tap opens ServiceActionDialog; its delete removes the customer after confirmation. */
    @Test
    public void longTapDeletesTheCustomer() {
        CustomersActivity act = open();
        row(act, novak).performLongClick();
        // Delete first asks for confirmation; idling between the steps lets the dialog and then
        // the list update appear.
        popupButton(R.id.delete_btn).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, row(act, novak));
        // The user row is gone from the table, not only from the list.
        assertEquals(0, db.rawQuery("SELECT _id FROM " + app.getString(R.string.db_tbl_user) + " WHERE _id = ?", new String[]{"" + novak}).getCount());
    }
}
