package schedule;

/**
 * One reservation laid out on a day's time axis: its first slot row (counted from the axis start),
 * the side-by-side column it takes among overlapping ones, the slots it covers, its group colour
 * index (0 = none, else 1..15) and its label.
 */
public class ReservationBlock {

    /**
     * All fields are fixed at construction and taken unchecked. E.g. row 4 with span 2 covers slot
     * rows 4 and 5 of the axis.
     */
    private final int row;
    private final int column;
    private final int span;
    private final int colorIndex;
    private final String label;

    public ReservationBlock(int row, int column, int span, int colorIndex, String label) {
        this.row = row;
        this.column = column;
        this.span = span;
        this.colorIndex = colorIndex;
        this.label = label;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getSpan() {
        return span;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public String getLabel() {
        return label;
    }
}
