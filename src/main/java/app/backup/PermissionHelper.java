/*
 * Requests Android runtime permissions in fixed groups chosen by a small integer and turns the
 * result callback into a status code. requestPermissions picks a group and a request code, then
 * asks the system for the whole group when any member is missing. The activity receives the answer
 * in its own callback, which must hand it to onRequestPermissionsResult; only codes 3892 to 3894
 * are recognised there.
 */
package app.backup;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import gmin.app.reservations.hr2g.free.R;

public class PermissionHelper {

	/**
	 * Group used for any requestOf value outside 1 to 6.
	 */
	static final String[]  BASIC_PERMISSIONS = {
		Manifest.permission.INTERNET,
		Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.ACCESS_WIFI_STATE,
		Manifest.permission.VIBRATE,
		Manifest.permission.RECEIVE_BOOT_COMPLETED,
		Manifest.permission.WAKE_LOCK,};
	static final String[]  CONTACTS_PERMISSIONS = {
		Manifest.permission.READ_CONTACTS,
		Manifest.permission.WRITE_CONTACTS};

	static final String[]  CONTACTS_CALL_PERMISSIONS = {
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.CALL_PHONE};

	static final String[]  LOCATION_PERMISSIONS = {
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Before Android 12, Bluetooth scanning needs location access, so fine location belongs to the
	 * legacy group. From Android 12 (S) the scan, advertise and connect permissions take its
	 * place.
	 */
	static final String[] BLUETOOTH_LEGACY_PERMISSIONS = {
		Manifest.permission.BLUETOOTH,
		Manifest.permission.BLUETOOTH_ADMIN,
		Manifest.permission.ACCESS_FINE_LOCATION};

	static final String[] BLUETOOTH_PERMISSIONS = {
			Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_ADVERTISE,
			Manifest.permission.BLUETOOTH_CONNECT
		};

	static final String[] CAMERA_PERMISSIONS = {
			Manifest.permission.CAMERA
	};

	static final String[] NOTIFICATION_PERMISSIONS = {
			Manifest.permission.POST_NOTIFICATIONS
	};
	
	/**
	 * Returns true when at least one permission of the chosen group is not yet granted, in which
	 * case the system request has been started; false means nothing was asked. requestOf 1 is
	 * contacts, 2 location, 3 camera, 4 Bluetooth, 5 contacts plus calling (code 3893) and 6
	 * notifications (code 3894). Every other group uses 3892.
	 */
	public static boolean requestPermissions(final Activity activity, final Handler gHandler, final int requestOf) {
		String [] myPermissions =  BASIC_PERMISSIONS;
		int requestId = 3892;	
		boolean needed = false ;
		boolean requiredExplanation =  false;
	
		switch(requestOf)
		{

			case 1:
				myPermissions = CONTACTS_PERMISSIONS ;
				requestId = 3892;
				break;
			case 2:
				myPermissions =  LOCATION_PERMISSIONS;
				requestId = 3892;
				break;
			case 3:
				myPermissions =  CAMERA_PERMISSIONS;
				requestId = 3892;
				break;
			case 4:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					myPermissions =  BLUETOOTH_PERMISSIONS ;
				}else {
					myPermissions =  BLUETOOTH_LEGACY_PERMISSIONS ;
				}
				requestId = 3892;
				break;
			case 5:
				myPermissions = CONTACTS_CALL_PERMISSIONS ;
				requestId = 3893;
				break;
			case 6:
				myPermissions = NOTIFICATION_PERMISSIONS ;
				requestId = 3894;
				break;
			default:
				myPermissions = BASIC_PERMISSIONS ;
				requestId = 3892;
				break;
		}

		
		for(int i = 0 ; i < myPermissions.length ; i++)
		{
			if
			(
					(Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 )
							&&
							( myPermissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
									|| myPermissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
							)
			)
			{
				// storage permissions are not requested on these Android versions
			}
			else
			{
				if(androidx.core.content.ContextCompat.checkSelfPermission(
						activity, 
						myPermissions[i]) 
			    		!= PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale( activity,
							myPermissions[i])) {
						requiredExplanation=true;
						needed=true;
					} else {
						needed=true;
					}
				}
			}
		}
		
		if( requiredExplanation==true || needed==true ){
			// The whole group is passed, including permissions already granted. The system prompts
			// only for the missing ones and reports all of them in the callback.
			ActivityCompat.requestPermissions( activity, 
					myPermissions,
					requestId);
			}
		return needed;
	}

	/**
	 * Returns 1 and shows a timed notice when any entry of a recognised request was refused, and 0
	 * otherwise. It also returns 0 for unknown request codes and for an empty permission array,
	 * which the system delivers when a request is interrupted. Any exception while loading or
	 * showing the notice is swallowed, so the code is still returned.
	 */
	public static int onRequestPermissionsResult(final Activity activity, final Handler gHandler, final int requestCode, final String[] permission, final int[] grantResults){

		 //Could become a 'permission denied' message
		 int msgCode = 0;


			 if (requestCode == 3892 ||
				 requestCode == 3893 ||
				 requestCode == 3894) {

				 boolean permGranted = true;
				 String msgTxt = "";
				 for (int i = 0; i < permission.length; i++) {
					 if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						 permGranted = false;
					 }
				 }
				 if (!permGranted) {
					 msgCode = 1;
					 try {
						 msgTxt = activity.getString(R.string.text_PermissionRequired);
						 ThemeUtils.showTimedMessage(activity, msgTxt);
					 } catch (Exception e) {
					 }
				 }
			 }
		 return msgCode;
	 }



}
