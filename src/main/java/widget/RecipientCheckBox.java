package widget;

import android.content.Context;
import android.widget.CheckBox;

/** A check box for one message recipient; -1 marks the "all" box. */
public class RecipientCheckBox extends CheckBox {

    /**
     * A person id of -1 would be read as the "all" box.
     */
    public long personId;

    public RecipientCheckBox(Context context, long personId) {
        super(context);
        this.personId = personId;
    }
}
