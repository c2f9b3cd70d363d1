package app.backup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

/**
 * What the phone can do (calls, SMS, SIM) and the hand-over of calls and messages to the phone's
 * own apps. Callers use several names for the same check.
 */
public class PhoneCapabilities {

	/** True when the device has a phone radio. */
	public static boolean isTelephonyAvailable(Context context) {
		if (!ConnectivityUtils.hasTelephony(context))
			return false;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The feature flag alone is not enough; a phone type of none means there is no radio to
		// call with.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** True when a ready SIM card is in the phone. */
	public static boolean isSimInserted(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only the ready state counts; an absent or locked SIM gives false.
		return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * Calling needs only the radio; a ready SIM is not checked.
	 */
	public static boolean canCall(Activity activity) {
		return isTelephonyAvailable(activity);
	}

	public static boolean canMakeCalls(Activity activity) {
		return canCall(activity);
	}

	public static boolean isCallAvailable(Activity activity) {
		return canCall(activity);
	}

	public static boolean canSendSms(Activity activity) {
		// SMS needs both the radio and the messaging feature.
		return isTelephonyAvailable(activity) && ConnectivityUtils.hasSmsSupport(activity);
	}

	public static boolean canSms(Activity activity) {
		return canSendSms(activity);
	}

	public static boolean isSmsAvailable(Activity activity) {
		return canSendSms(activity);
	}

	/**
	 * Opens the phone's SMS app with the comma-separated numbers and the text filled in; the user
	 * sends it there. With chooser true the user picks the app each time.
	 */
	public static void sendSms(Activity activity, String numbers, String text, boolean chooser) {
		// SENDTO with smsto: only opens a compose screen; nothing is sent until the user does it.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers));
		intent.putExtra("sms_body", text);
		activity.startActivity(chooser ? Intent.createChooser(intent, null) : intent);
	}

	/** Calls the number directly when CALL_PHONE is granted, else opens the dialer with it. */
	public static void call(Activity activity, String tel) {
		// ACTION_CALL without the granted permission throws a SecurityException. Without it the
		// dialer opens instead, and the user presses call.
		boolean direct = activity.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
		// fromParts encodes the number, so characters such as "#" reach the dialer intact.
		activity.startActivity(new Intent(direct ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", tel, null)));
	}

	public static void makeCall(Activity activity, String tel) {
		call(activity, tel);
	}
}
