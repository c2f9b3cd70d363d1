// Stand-in for Google Play Billing (no store here): every purchase check answers "not purchased",
// a purchase attempt fails, and only a test's own call to setPurchasedForTest changes the answer.
package billing;

import android.app.Activity;
import android.content.Context;

public class PlayBilling {
    private static boolean purchased;

    /** Connects to the store; there is none here. */
    public static void connect(Context context) {
    }

    public static boolean isPurchased(Context context) {
        return purchased;
    }

    /** Starts a purchase; with no store it never completes, so it answers the current state. */
    public static boolean purchase(Activity activity) {
        return purchased;
    }

    /** For tests only. */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
