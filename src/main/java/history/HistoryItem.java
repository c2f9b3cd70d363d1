package history;

/**
 * One history entry placed on a time line: its id and its time (the reservation start, or the
 * task's due time when the entry has no reservation start; the last argument tells which, and the
 * time line does not need it).
 */
public class HistoryItem {

    private long id;
    private long time;

    /**
     * hasReservationStart is accepted but not stored, so the item cannot tell a reservation entry
     * from a task's.
     */
    public HistoryItem(long id, long time, boolean hasReservationStart) {
        this.id = id;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }
}
