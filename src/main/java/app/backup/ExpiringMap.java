/*
 * HashMap that additionally holds an expiry in milliseconds, -1 until set, and a label.
 */
package app.backup;

import java.util.HashMap;

public class ExpiringMap<K, V> extends HashMap<K, V> {

    long   expiryMillis  = -1;

    String label = null;

    public void setExpiryMillis(long expiryMillis) {
        this.expiryMillis = expiryMillis;
    }
}
