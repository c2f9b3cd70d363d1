package todolist;

/**
 * One row of the to-do list: the task's id, its sub-item id and the reservation it belongs to
 * (-1 when it is a plain task).
 */
public class TodoItem {

    private long id;
    /**
     * Neither may be null, because the adapter compares them with -1 after unboxing. -1 means
     * none.
     */
    private Long subitemId;
    private Long rsvId;

    public TodoItem(long id, Long subitemId, Long rsvId) {
        this.id = id;
        this.subitemId = subitemId;
        this.rsvId = rsvId;
    }

    public long getId() {
        return id;
    }

    public Long getSubitemId() {
        return subitemId;
    }

    public Long getRsvId() {
        return rsvId;
    }
}
