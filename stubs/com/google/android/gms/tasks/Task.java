// Stand-in for Google Play services' Task (not available here): the work runs when a listener is
// added, with that listener's activity as its context, and the listener hears of it right away.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.content.Context;

public class Task<T> {

    /** The stand-in's own hook: what the task does, given a context. */
    public interface Work<T> {
        T run(Context context) throws Exception;
    }

    private final Work<T> work;
    private boolean successful;

    public Task(Work<T> work) {
        this.work = work;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        try {
            // The work reruns for each listener here; a real Task completes once.
            work.run(activity);
            successful = true;
        } catch (Exception e) {
            successful = false;
        }
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
