package gmin.app.reservations.hr2g.free;

import android.content.Context;
import android.widget.Button;

/** One appointment on the grid or in the cache strip: its row id, group and length in minutes. */
public class AppointmentButton extends Button {

    /**
     * Fixed at construction, like groupId; only duration can change afterwards.
     */
    private final long appointmentId;
    private final long groupId;
    /**
     * Length in minutes; it stays 0 until setDuration is called, which ReservationWriter does
     * right after construction.
     */
    private int duration;

    public AppointmentButton(Context context, long appointmentId, long groupId) {
        super(context);
        this.appointmentId = appointmentId;
        this.groupId = groupId;
    }

    public long getAppointmentId() {
        return appointmentId;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
