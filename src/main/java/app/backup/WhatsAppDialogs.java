/*
 * Opens a dialog offering a WhatsApp message, voice call or video call to a phone number.
 * showWhatsAppDialog resolves the number to a contact display name, then to the contact-data row
 * ids of that name's WhatsApp voice and video entries. It wires each button to a listener, and all
 * the listeners share one Intent. A click goes through dispatchAndDismiss, which, when licensed,
 * posts a message to the matching callback class; that class fills in the intent and starts it.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import gmin.app.reservations.hr2g.free.R;

import java.util.List;

import dialog.CustomDialog;

/**
 * @noinspection ALL
 */
public class WhatsAppDialogs {

    /**
     * Looks in contact data for a row with this display name and the video mimetype, ordered by
     * display name, and returns the first row's _id. A result of 0 means none was found, and
     * showWhatsAppDialog then disables the video button.
     */
    public static int getVideoContactId(String contactName, Context context) {

        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"_id"},
                "display_name=? and mimetype=?",
                new String[]{contactName, context.getString(R.string.whatsApp_mimetype_prefix) + context.getString(R.string.whatsApp_mimetype_suffix_video)},
                ContactsContract.Contacts.DISPLAY_NAME
        );
        int ctcId = 0;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ctcId = cursor.getInt(cursor.getColumnIndex("_id"));
        }

        if (cursor != null) cursor.close();

        return ctcId;
    }

    public static int getVoiceContactId(String contactName, Context context) {

        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"_id"},
                "display_name=? and mimetype=?",
                new String[]{contactName, context.getString(R.string.whatsApp_mimetype_prefix) + context.getString(R.string.whatsApp_mimetype_suffix_voice)},
                ContactsContract.Contacts.DISPLAY_NAME
        );
        int ctcId = 0;
        if (cursor != null && cursor.getCount() > 0) {
            // On a fresh cursor moveToNext lands on the first row, just as moveToFirst does.
            cursor.moveToNext();

            ctcId = cursor.getInt(cursor.getColumnIndex("_id"));
        }

        if (cursor != null) cursor.close();

        return ctcId;
    }

    /**
     * PhoneLookup matches the number against stored phone numbers. With no match the empty string
     * is returned, so the later id lookups search for an empty name.
     */
    public static String getContactDisplayName(String number, Context context) {
        String name = "";
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME,
        };
        ContentResolver contentResolver = context.getContentResolver();
        Cursor contactLookup = contentResolver.query(uri, projection, null, null, null);
        if (contactLookup != null) {
            if (contactLookup.moveToFirst()) {
                name = contactLookup.getString(0);
            }
            contactLookup.close();
        }
        return name;
    }
    /**
     * Scans every installed package for the name in whatsApp_pkg_name.
     */
    public static boolean isWhatsAppInstalled(Context context) {
        Context   appContext = context.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();
        boolean app_installed       = false;
        String  WHATSAPP_PACKAGE_ID = context.getString(R.string.whatsApp_pkg_name);
        List<PackageInfo> list = pm.getInstalledPackages(0);
        for (PackageInfo packageInfo : list) {
            if (packageInfo.packageName.equals(WHATSAPP_PACKAGE_ID)) {
                app_installed = true;
                break;
            }
        }
        return app_installed;
    }

    public static void showWhatsAppDialog(final Activity activity, String mobNumber, String recipientName) {

        final CustomDialog dlg = new CustomDialog(activity, R.style.custom_dialog_style);

        dlg.setContentView(R.layout.cu_list_item_dlg_whatsapp);
        dlg.setTitle(activity.getString(R.string.whatsApp) + ": " + recipientName);
        ThemeUtils.setDialogTitleStyle(dlg);

        dlg.setCancelable(true);


        // When requestPermissions returns true, the method returns before any lookup and the
        // dialog built above is never shown.
        if (true == PermissionHelper.requestPermissions(activity, new Handler(), 5)) {
            return;
        }


        String mobEntry = mobNumber;

        String contactName = getContactDisplayName(mobEntry, activity);

        int voiceCallId   = getVoiceContactId(contactName, activity);
        int videoCallId = getVideoContactId(contactName, activity);

        // The three listeners share this one Intent; whichever callback runs sets its package and
        // data before starting it.
        final Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);

        dlg.findViewById(R.id.msg_btn).setOnClickListener(new ShareClickListener(dlg, intent, activity, mobEntry));

        // An id of 0 leaves the button dimmed to 65% opacity and disabled, with no listener.
        if (voiceCallId == 0) {
            dlg.findViewById(R.id.voice_btn).setAlpha(0.65f);
            dlg.findViewById(R.id.voice_btn).setEnabled(false);
        }
        else dlg.findViewById(R.id.voice_btn).setOnClickListener(new VoiceClickListener(dlg, intent, activity, voiceCallId));

        if (videoCallId == 0) {
            dlg.findViewById(R.id.video_btn).setAlpha(0.65f);
            dlg.findViewById(R.id.video_btn).setEnabled(false);
        }
        else dlg.findViewById(R.id.video_btn).setOnClickListener(new VideoClickListener(dlg, intent, activity, videoCallId));

        dlg.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();

    }

    /**
     * When unlicensed, it shows a timed message and a purchase notification and leaves the dialog
     * open without sending anything. Otherwise it posts a message to a Handler on the calling
     * thread's Looper, with arg1 set to the view id and obj set to the button text (or "" for
     * other views), then dismisses the dialog. Either way it returns true.
     */
    public static boolean dispatchAndDismiss(View v, Dialog dlg, Handler.Callback listener) {
        if (!AdPolicy.isLicensed(dlg.getContext())) {
            ThemeUtils.showTimedMessage(dlg.getContext(), dlg.getContext().getString(R.string.text_PurchaseRenewalRquiredEx));
            NotificationHelper.showNotification(dlg.getContext(), dlg.getContext().getString(R.string.purchase_channel_id), dlg.getContext().getString(R.string.purchase_channel_name), dlg.getContext().getString(R.string.text_PurchaseRenewalRquiredEx), R.drawable.app_ico, dlg.getContext().getResources().getInteger(R.integer.purchase_notification_id), true, false);
        }
        else {
            Handler handler = new Handler(listener);

            Message msg = new Message();
            msg.arg1 = v.getId();
            msg.obj = "";
            if (v instanceof Button)
                msg.obj = ((Button) v).getText().toString();

            handler.sendMessage(msg);

            // The message is only queued, so dismiss runs before the callback starts the intent.
            dlg.dismiss();
        }
        return true;
    }

}
