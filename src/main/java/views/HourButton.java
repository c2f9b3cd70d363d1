package views;

import android.app.Activity;
import android.widget.Button;

/** One hour row of the main grid: the slot's time and its state. */
public class HourButton extends Button {

    public int hour;
    public int minute;
    /**
     * These flags start false; the constructor sets only the slot's hour and minute.
     */
    public boolean active;
    public boolean nextDay;
    public boolean selected;
    public boolean disabled;

    public HourButton(Activity activity, int hour, int minute) {
        super(activity);
        this.hour = hour;
        this.minute = minute;
    }
}
