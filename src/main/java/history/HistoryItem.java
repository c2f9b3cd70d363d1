package history;

/**
 * One history entry placed on a time line: its id, its time (the reservation start, or the task's
 * due time when the entry has no reservation start) and whether that time is a reservation start.
 */
public class HistoryItem {

    private long id;
    private long time;
    private boolean hasReservationStart;

    public HistoryItem(long id, long time, boolean hasReservationStart) {
        this.id = id;
        this.time = time;
        this.hasReservationStart = hasReservationStart;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public boolean hasReservationStart() {
        return hasReservationStart;
    }
}
