/*
 * Shows an action popup for one customer and turns its button taps into Handler messages for the
 * caller. showServiceDialog inflates the popup and hides the action rows that settings, device
 * abilities or the customer's stored data rule out. It then hands each remaining row to
 * bindDialogButtons, which wires the Buttons inside it. A tap dismisses the popup and goes through
 * postViewClick, which posts the button id in arg1 and the customer id in obj to the supplied
 * callback. The search row is the exception: it opens the reservation search screen directly.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.SearchReservationActivity;

import dialog.PopupDialog;

public class ServiceActionDialog {

	/**
	 * A new Handler on the calling thread's Looper queues the message, so the callback runs after
	 * the click listener has returned. The calling thread must have a Looper, such as the UI
	 * thread. The result is always true.
	 */
	public static boolean postViewClick(View view, Handler.Callback callback, long cid){
		Handler handler = new Handler(callback);
		Message msg = new Message();
		msg.arg1 = view.getId();
		msg.obj = new Long(cid);
		handler.sendMessage(msg);
		 
		return true;
	}
	 
	 
	/**
	 * Only direct Button children of a LinearLayout are wired. Nested buttons, other child views,
	 * and a resId that is missing or is not a LinearLayout get no listener.
	 */
	private static void bindDialogButtons(final View v, final PopupWindow popupWindow, final Handler.Callback callback, final int resId, final long cid){
		 
		 if (!(v.findViewById(resId) instanceof LinearLayout))
			 return;
		 
		for (int j = 0; j < ((LinearLayout)v.findViewById(resId)).getChildCount(); j++ ){ 
			if (! (((LinearLayout)v.findViewById(resId)).getChildAt(j) instanceof Button))
				continue;
		  
			Button btn = (Button)((LinearLayout)v.findViewById(resId)).getChildAt(j);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// Here v is the tapped Button, not the row, so arg1 carries the button's id.
					popupWindow.dismiss();
					postViewClick(v, callback, cid);
				}
			});
		}
	 }
	 
	 
	 
	 public static void showServiceDialog( final Activity activity, final DatabaseHelper dba, 
			 				 String cust_name, String cust_email,
			 				 final long cid, final boolean is_gsm_ready,
			 			 	 Handler.Callback callback, TextView cname){
		 
		 PopupDialog popup_dlg = new PopupDialog();
		 popup_dlg.setLayout(activity, R.layout.cu_list_item_dialog);
		 final View v = popup_dlg.getView();
		 final PopupWindow popupWindow = popup_dlg.getPopupWindow();
		  
		 popup_dlg.setTitle(cname.getText().toString());
			
		v.findViewById(R.id.delete_btn_ll).setVisibility(View.VISIBLE);
		
		boolean useGsm =  (AppConfig.getConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y"));
		
		if (!useGsm || !PhoneCapabilities.isCallAvailable(activity) )
			v.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		if (!useGsm || !PhoneCapabilities.isSmsAvailable(activity) )
			v.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		
		
		// bit 1: customer has a phone number, bit 2: customer has an e-mail address
		int cflags =  ContactHelper.getContactFlags(cid,activity, dba);
		
		ContentValues values_coord = ContactHelper.loadCoordinates( cid,activity, dba);
		// Coordinates count as absent when nothing was loaded or when both lat and lng are -1.
		if (values_coord ==null || values_coord.size()==0 || 
				(values_coord.getAsDouble("lat")==-1 && 
				 values_coord.getAsDouble("lng")==-1)  )
		{
			v.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.GONE);
		} else
			v.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.VISIBLE);
		
		
		
		int[] btn_id = {R.id.timeline_btn_ll, R.id.edit_btn_ll, R.id.email_btn_ll, R.id.sms_btn_ll, 
				 R.id.call_btn_ll, R.id.whatsapp_ll, R.id.gpsloc_btn_ll, R.id.delete_btn_ll} ;
		
		
		// A row hidden inside the switch hits continue and is never bound, so its buttons get no
		// listener. The timeline, edit, delete and location rows always reach bindDialogButtons,
		// whatever their visibility.
		for (int j=0; j<btn_id.length; j++){
			
				switch (btn_id[j]){
				  case R.id.email_btn_ll: 
					  if ((cflags & 2) == 0) {
					    v.findViewById(btn_id[j]).setVisibility(View.GONE);
					    continue;
					  }
				   break;
				  case R.id.sms_btn_ll: 
				  case R.id.call_btn_ll: 
					  // Call and SMS also need is_gsm_ready and the phone bit. For example, cflags
					  // 2 hides both rows but leaves the e-mail row shown.
					  if (!is_gsm_ready || ((cflags & 1) == 0)) {
							v.findViewById(btn_id[j]).setVisibility(View.GONE);
							continue;
					  }
					 break;
				  case R.id.whatsapp_ll:  
						if (!WhatsAppDialogs.isWhatsAppInstalled(activity) || ((cflags & 1) == 0)) {
						     v.findViewById(btn_id[j]).setVisibility(View.GONE);
						     continue;
						}
						else
						     v.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
					 break;
				  default: break;
				}
				
				bindDialogButtons(v, popupWindow, callback, btn_id[j], cid);
			 
		}
		 
		 v.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);
	     // Search skips the callback: it starts SearchReservationActivity with the customer id in
	     // the "cid" extra.
	     v.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				 Intent i = new Intent(activity, SearchReservationActivity.class );   
				 i.putExtra("cid", cid);
				 activity.startActivity(i);
			} 
		});	
 
		 
		 popup_dlg.show(activity, cname, ThemeUtils.getUiTheme(activity));
	 }
	
}
