package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import app.backup.AdPolicy;
import app.backup.ThemeUtils;
import billing.PlayBilling;

/**
 * The purchase screen (opened by NotificationHelper with extra "bd" = its message): shows whether
 * the full version is bought and offers the purchase through the store.
 */
public class PurchaseProdAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyDialogTheme(this);
        // Must come before setContentView; requesting a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.purchase_prod_act);

        // Without "bd", the layout's own message text stays.
        if (getIntent().hasExtra("bd")) ((TextView) findViewById(R.id.purchase_msg_tv)).setText(getIntent().getStringExtra("bd"));
        showState();
        findViewById(R.id.buy_btn).setOnClickListener(v -> {
            PlayBilling.purchase(this);
            // Re-reads the state once purchase returns. A change after that shows only on the next
            // tap or when the screen is reopened.
            showState();
        });
        findViewById(R.id.cancel_btn).setOnClickListener(v -> finish());
    }

    private void showState() {
        ((TextView) findViewById(R.id.purchase_state_tv)).setText(
                AdPolicy.isPurchased(this) ? R.string.purchase_state_purchased : R.string.purchase_state_not_purchased);
    }
}
