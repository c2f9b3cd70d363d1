package app.search;

/** One hit of a search: the appointment, its time, its group's colour and the texts shown. */
public class SearchResult {

    public long id;
    public long timeMillis;
    public int groupColor;
    public String resource;
    public String employee;
    /**
     * This is screen state only. It is not set by the constructor and starts false.
     */
    public boolean expanded;

    public SearchResult(long id, long timeMillis, int groupColor, String resource, String employee) {
        this.id = id;
        this.timeMillis = timeMillis;
        this.groupColor = groupColor;
        this.resource = resource;
        this.employee = employee;
    }
}
