/*
 * Opens the purchase screen with the "tt" and "bd" extras and checks that the "bd" text is shown
 * as its message. After a buy click, the state label must read the not-purchased text.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseProdActTest {

    /** The buy action goes to the store, which answers unpaid: the screen says not purchased. */
    @Test
    public void buyReportsNotPurchased() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), PurchaseProdAct.class).putExtra("tt", "cxxxx").putExtra("bd", "Trial over");
        PurchaseProdAct act = Robolectric.buildActivity(PurchaseProdAct.class, in).setup().get();
        assertEquals("Trial over", ((TextView) act.findViewById(R.id.purchase_msg_tv)).getText().toString());

        act.findViewById(R.id.buy_btn).performClick();

        // Read straight after the click with no looper idle in between, so the state text is
        // already set when the click returns.
        assertEquals(act.getString(R.string.purchase_state_not_purchased), ((TextView) act.findViewById(R.id.purchase_state_tv)).getText().toString());
    }
}
