package app.backup;

import android.content.Context;
import android.widget.Button;

/**
 * A Button carrying an item id plus its row and column, so a click handler can locate the item.
 */
public class TaggedButton extends Button {

    public int itemId;
    public int itemRow;
    public int itemColumn;
    public TaggedButton (Context context, int itemId, int itemRow, int itemColumn) {
        super(context);

        this.itemId = itemId;
        this.itemRow = itemRow;
        this.itemColumn = itemColumn;
    }
}
