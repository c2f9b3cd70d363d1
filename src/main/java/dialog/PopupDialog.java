/*
 * Wraps a PopupWindow around a vertical LinearLayout that holds an optional title TextView above
 * the inflated layout. init must be called first, because it creates the root, the title and the
 * window that every other method uses. The create, setLayout and inflate aliases just call it, and
 * each call replaces the earlier views and window. show then colours the background and the title
 * from the theme number and centres the popup.
 */
package dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup holding a layout under a title line, shown over an anchor view in the colours of the
 * UI theme (index 4 and above are the light themes).
 */
public class PopupDialog {

    private LinearLayout root;
    private TextView titleView;
    private PopupWindow window;

    /** Inflates the layout under an empty title line. */
    public void init(Activity activity, int layoutId) {
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(activity);
        // Padding values are raw pixels.
        titleView.setPadding(16, 12, 16, 12);
        // The title stays hidden until setTitle gets a non-empty text.
        titleView.setVisibility(View.GONE);
        root.addView(titleView);
        // attachToRoot true adds the inflated layout to root below the title.
        activity.getLayoutInflater().inflate(layoutId, root, true);
        window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
    }

    public void create(Activity activity, int layoutId) {
        init(activity, layoutId);
    }

    public void setLayout(Activity activity, int layoutId) {
        init(activity, layoutId);
    }

    public void inflate(Activity activity, int layoutId) {
        init(activity, layoutId);
    }

    public View getContentView() {
        return root;
    }

    public View getView() {
        return root;
    }

    public PopupWindow getPopupWindow() {
        return window;
    }

    public PopupWindow getWindow() {
        return window;
    }

    public PopupWindow createWindow() {
        return window;
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message) {
        setTitle(message);
    }

    public void show(Activity activity, View anchor, int uiTheme) {
        // The background and title colour are set on each show, so the same window can be shown
        // again in another theme.
        boolean light = uiTheme >= 4;
        window.setBackgroundDrawable(new ColorDrawable(light ? 0xFFF5F5F5 : 0xFF263238));
        titleView.setTextColor(light ? 0xFF000000 : 0xFFFFFFFF);
        View parent = anchor != null ? anchor : activity.getWindow().getDecorView();
        // Gravity.CENTER with zero offsets centres the popup in the anchor's window, wherever the
        // anchor itself sits.
        window.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }
}
