package app.views;

import android.app.Activity;
import android.widget.ImageView;

/** The thumbnail of one customer photo; it carries the photo's record id. */
public class photoThumb extends ImageView {

    /**
     * Lets a click handler find the photo record from the view.
     */
    public long photoId;

    public photoThumb(Activity activity, long photoId) {
        super(activity);
        this.photoId = photoId;
    }
}
