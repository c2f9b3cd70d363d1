package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import gmin.app.reservations.hr2g.free.R;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppDialogsTest {

    /** Unlicensed (the free build): a WhatsApp action only shows the purchase text; nothing is dispatched. */
    @Test
    public void actionRefusedWithoutLicence() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dlg = new Dialog(act);
        dlg.show();
        List<Integer> dispatched = new ArrayList<>();

        assertTrue(WhatsAppDialogs.dispatchAndDismiss(new Button(act), dlg, m -> dispatched.add(m.arg1)));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dispatched.isEmpty());
        assertTrue(dlg.isShowing());
        Dialog msg = ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.text_PurchaseRenewalRquiredEx), ((TextView) msg.findViewById(R.id.alert_text1)).getText().toString());
    }
}
