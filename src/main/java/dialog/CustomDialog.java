package dialog;

import android.app.Dialog;
import android.content.Context;

/** A dialog in the given theme (custom_dialog_style, notitle_dialog_style). */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int themeResId) {
        // Everything about the look comes from the theme; nothing else is set here.
        super(context, themeResId);
    }
}
