package gmin.app.reservations.hr2g.free;

import android.content.Context;
import android.widget.CheckBox;

/** A check box for one appointment in a list of results. */
public class AppointmentCheckBox extends CheckBox {

    /**
     * Set once in the constructor; getAppointmentId and getItemId both return it unchanged.
     */
    private final long appointmentId;

    public AppointmentCheckBox(Context context, long appointmentId) {
        super(context);
        this.appointmentId = appointmentId;
    }

    public long getAppointmentId() {
        return appointmentId;
    }

    /** The same id as {@link #getAppointmentId()}. */
    public long getItemId() {
        return appointmentId;
    }
}
