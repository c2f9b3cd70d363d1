/*
 * Builds a two-button information dialog from a title, a message and a link.
 */
package ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import gmin.app.reservations.hr2g.free.R;

/** Plain information dialogs. */
public class DialogHelper {

    /** Shows the message with OK, and a button that opens the link in the browser. */
    public static void showInfoDialog(final Activity activity, String title, String msg, final String url) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.text_ok, null)
                .setNeutralButton(R.string.text_open_link, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .show();
    }
}
