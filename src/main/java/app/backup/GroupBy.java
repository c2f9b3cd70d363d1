/*
 * Names four grouping choices; no behavior is attached to them here.
 */
package app.backup;

public enum GroupBy {
    BY_SERVICE,
    BY_USER,
    BY_GROUP,
    BY_TEXT
}
