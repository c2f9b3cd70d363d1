package app.backup;

import android.content.Context;
import android.widget.Button;

/**
 * A Button carrying the year, month and day it stands for, so a click handler can return that date.
 */
public class TaggedButton extends Button {

    public int year;
    public int month;
    public int day;
    public TaggedButton (Context context, int year, int month, int day) {
        super(context);

        this.year = year;
        this.month = month;
        this.day = day;
    }
}
