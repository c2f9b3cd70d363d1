/*
 * Pairs a numeric id with a ContentValues record; both are set in the constructor and returned
 * as-is by the getters.
 */
package app.backup;

import android.content.ContentValues;

public class ContactEntry {

    private long id;
    private ContentValues values;

    public ContactEntry(long id, ContentValues values) {
        this.id = id;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public ContentValues getValues() {
        return values;
    }
}
