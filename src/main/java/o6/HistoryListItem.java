/*
 * One row of the history log as read for the list, holding only what the adapter shows or needs to
 * select the entry.
 */
package o6;

/**
 * One row of the history log. rsvFromTs is the reservation's start, -1 for a task's entry.
 */
public class HistoryListItem {

    private long id;
    /**
     * Boxed so it can be null; HistoryAdapter treats null like -1 and falls back to completeTs.
     */
    private Long rsvFromTs;
    private Long completeTs;
    private String title;
    private String closingComment;

    public HistoryListItem(long id, Long rsvFromTs, Long completeTs, String title, String closingComment) {
        this.id = id;
        this.rsvFromTs = rsvFromTs;
        this.completeTs = completeTs;
        this.title = title;
        this.closingComment = closingComment;
    }

    public long getId() {
        return id;
    }

    public Long getRsvFromTs() {
        return rsvFromTs;
    }

    public Long getCompleteTs() {
        return completeTs;
    }

    public String getTitle() {
        return title;
    }

    public String getClosingComment() {
        return closingComment;
    }
}
