package t6;

import android.content.Context;
import android.widget.TextView;

/** The name label of one customer row; it carries the customer's id. */
public class CustomerLabel extends TextView {

    /**
     * The id rides on the view itself, so a tapped label names its customer.
     */
    public long customerId;

    public CustomerLabel(Context context, long customerId) {
        super(context);
        this.customerId = customerId;
    }
}
