/*
 * Handler callback that points the listener's shared intent at the contact-data row for its
 * contactId with the video mimetype, limits it to the WhatsApp package and starts it.
 */
package app.backup;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;

class VideoCallCallback implements Handler.Callback {
    final VideoClickListener listener;
    VideoCallCallback(VideoClickListener listener) {
        this.listener = listener;
    }
    @Override
    public boolean handleMessage(Message msg) {
            listener.intent.setDataAndType(Uri.parse(listener.activity.getString(R.string.phoneContactQuery_prefix) + listener.contactId), listener.activity.getString(R.string.whatsApp_mimetype_prefix) + listener.activity.getString(R.string.whatsApp_mimetype_suffix_video));
            listener.intent.setPackage(listener.activity.getString(R.string.whatsApp_pkg_name));

            // The result returns to the activity's onActivityResult under request code 21223, the
            // same code the voice call uses.
            listener.activity.startActivityForResult(listener.intent, 21223);
        return false;
    }
}
