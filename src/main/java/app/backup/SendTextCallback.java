/*
 * Handler callback that, when its message arrives, opens a WhatsApp text chat with the phone
 * number held by the ShareClickListener that created it.
 */
package app.backup;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import gmin.app.reservations.hr2g.free.R;

class SendTextCallback implements Handler.Callback {
    final ShareClickListener listener;
    SendTextCallback(ShareClickListener listener) {
        this.listener = listener;
    }
    @Override
    public boolean handleMessage(Message msg) {
            listener.intent.setPackage(listener.activity.getString(R.string.whatsApp_pkg_name));
            // The elapsed-realtime suffix makes each prefilled text differ. Returning false lets
            // the Handler's own handleMessage run as well.
            String uri = listener.activity.getString(R.string.whatsApp_txMsgURL_prefix) + listener.phone + "&text=Unique Code - " + SystemClock.elapsedRealtime();
            listener.intent.setType("text/plain");
            listener.intent.setData(Uri.parse(uri));
            listener.activity.startActivity(listener.intent);
        return false;
    }
}
