/*
 * Every touch event goes to both a pinch detector and a gesture detector. The pinch path switches
 * the view from fit-centre to matrix scaling, and the zoom field tracks the total scale relative
 * to that fitted picture. The drag path only pans the shared matrix once zoom is above 1, and a
 * double tap hands the layout back to fit-centre.
 */
package gmin.app.reservations.hr2g.free;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can zoom with two fingers (up to the maximum zoom), move while zoomed,
 * and reset with a double tap. Unzoomed the picture is fitted to the view.
 */
public class ZoomImageView extends ImageView {

    private float maxZoom = 3f;
    /**
     * Zoom relative to the fitted picture; 1 means unzoomed.
     */
    private float zoom = 1f;
    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Returning false at zoom 1 leaves the drag unhandled, so the fitted picture never
                // moves.
                if (zoom <= 1f)
                    return false;
                matrix.postTranslate(-dx, -dy);
                setImageMatrix(matrix);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /** Multiplies the zoom by factor around (x, y), kept between 1 and the maximum zoom. */
    private void zoomBy(float factor, float x, float y) {
        // Clamp example: zoom 2, factor 2, max 3 gives 3; zoom 1, factor 0.5 gives 1.
        float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
        if (getScaleType() != ScaleType.MATRIX) {
            // Copying the fit-centre matrix before switching makes the first pinch continue from
            // what is on screen instead of jumping to the unscaled picture.
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        // This scales by the ratio, so zoom 2 to 3 posts 1.5 around the focus point, and a
        // clamped, unchanged zoom posts 1.
        matrix.postScale(newZoom / zoom, newZoom / zoom, x, y);
        zoom = newZoom;
        setImageMatrix(matrix);
    }

    private void resetZoom() {
        zoom = 1f;
        // The matrix field is not cleared; the next pinch overwrites it from getImageMatrix.
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }
}
