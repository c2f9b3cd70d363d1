/*
 * A Robolectric test that, in the free build, the WhatsApp dialog's message button refuses the
 * action. It checks that no activity starts, that the purchase text is shown, and that the posted
 * notification opens the purchase screen with the same text.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import gmin.app.reservations.hr2g.free.PurchaseProdAct;
import gmin.app.reservations.hr2g.free.R;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppDialogsTest {

    /** Unlicensed (the free build): the WhatsApp dialog's message button only shows the purchase text; nothing is started. */
    @Test
    public void actionRefusedWithoutLicence() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // READ_CONTACTS and CALL_PHONE are granted up front, so the refusal is reached with both
        // permissions held.
        Shadows.shadowOf(act.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        WhatsAppDialogs.showWhatsAppDialog(act, "+111111111", "Al");
        Dialog dlg = ShadowDialog.getLatestDialog();

        dlg.findViewById(R.id.msg_btn).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // No intent was started, and the WhatsApp dialog stays open beneath the message.
        assertNull(Shadows.shadowOf(act).getNextStartedActivity());
        assertTrue(dlg.isShowing());
        // The newest dialog is now the purchase message, not the WhatsApp dialog.
        Dialog msg = ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.text_PurchaseRenewalRquiredEx), ((TextView) msg.findViewById(R.id.alert_text1)).getText().toString());

        // the refusal posts a notification; its tap opens the purchase screen with the same text
        Notification n = Shadows.shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(act.getResources().getInteger(R.integer.purchase_notification_id));
        // The saved intent is the one the notification's pending intent will start.
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PurchaseProdAct.class.getName(), tap.getComponent().getClassName());
        // Starting the purchase screen with that same intent shows that it carries the text
        // through to purchase_msg_tv.
        PurchaseProdAct purchase = Robolectric.buildActivity(PurchaseProdAct.class, tap).setup().get();
        assertEquals(act.getString(R.string.text_PurchaseRenewalRquiredEx), ((TextView) purchase.findViewById(R.id.purchase_msg_tv)).getText().toString());
    }
}
