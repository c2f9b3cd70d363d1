/*
 * Gathers static helpers for themes, text styles, bitmaps and small popups. The chosen themes live
 * in the "athp" preferences: "ati" holds a UI theme index from 0 to 6, and "mati" holds a map
 * theme of 0 or 1. The apply methods read these keys and call setTheme, so they only take effect
 * if they run before the activity builds its views. switchUiTheme and saveColorModeAndRestart
 * write the new choice, show a progress overlay, and then recreate the activity after 300 ms.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import dialog.CustomDialog;
import dialog.PopupDialog;

public class ThemeUtils {	

	public static void setButtonTextStyle(Context myContext, Button myButton, int myStyle){
		myButton.setTextAppearance(myStyle);
	}
	
	public static void setDialogTitleStyle(Dialog myDlg){
		// Dialogs without the standard title view are left alone, which avoids casting a null view
		// below.
		if(myDlg.findViewById(android.R.id.title) == null){
			return;
		}
		((TextView) myDlg.findViewById(android.R.id.title)).setTextAppearance(R.style.dialog_menu_item_style);
	}
		
	/** Same as setTextViewStyle. */
	public static void applyStyle(Context myContext, TextView myTv, int myStyle){
		setTextViewStyle(myContext, myTv, myStyle);
	}

	/** Same as applyUiTheme. */
	public static void applyTheme(Activity a){
		applyUiTheme(a);
	}

	/** Same as getThemeAttrResourceId. */
	public static int resolveResourceId(Context context, int idAtr){
		return getThemeAttrResourceId(context, idAtr);
	}

	/** Same as getThemeAttrColor. */
	public static int resolveColor(Context context, int idAtr){
		return getThemeAttrColor(context, idAtr);
	}

	public static void setTextViewStyle(Context myContext, TextView myTv, int myStyle){
		myTv.setTextAppearance(myStyle);
	}
	
	/**
	 * Turns a drawable resource into a Bitmap. A BitmapDrawable's own bitmap is returned as is,
	 * without the copy made below. Any other drawable is drawn onto a new ARGB_8888 bitmap at its
	 * intrinsic size, and that size must be positive, because createBitmap rejects a width or
	 * height of zero or less.
	 */
	public static Bitmap getDrawableAsBitmap(Context c, int drId){
		Drawable d = c.getResources().getDrawable(drId);
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable)d).getBitmap();
		}
		
		Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(),
				d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds are set to fill the canvas so the drawable is drawn at its full intrinsic
		// size.
		d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		d.draw(canvas);
		
		if(bitmap != null){
			// The copy is created mutable, so callers may draw on the returned bitmap.
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}		
		return bitmap;
	}
	
	/**
	 * A selColorMode of -1 means nothing was chosen and the method does nothing. Otherwise the
	 * mode is stored in the package-named preferences, not in "athp". When old and new modes fall
	 * on different sides of 3, the map theme is reset: 1 below 3, 0 from 3 upward. For example,
	 * old 1 and new 4 give saveMapTheme(activity, 0). An unset old value reads as -1, so a first
	 * choice of 3 or more also resets the theme. The method returns false on both paths.
	 */
	public static boolean saveColorModeAndRestart(final Activity activity, int selColorMode, final Intent intent){
		
		SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), 0);
		int oldColorModeID = preferences.getInt(activity.getString(R.string.appShPref_mapColorModeID), -1);
		if(selColorMode != -1){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(activity.getString(R.string.appShPref_mapColorModeID), selColorMode);
			// commit writes synchronously, so the new mode is stored before the restart posted
			// below.
			editor.commit();
			//set corresponding default Map Theme with new settings
			if(oldColorModeID < 3 && selColorMode >= 3 || oldColorModeID >= 3 && selColorMode < 3){
				if(selColorMode < 3){
					ThemeUtils.saveMapTheme(activity, 1);
				}else{
					ThemeUtils.saveMapTheme(activity, 0);
				}
			}
		
			// The progress views are changed only when the current layout contains them.
			if(activity.findViewById(R.id.running_circle_progress_rl) != null){
				activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
			}
			if(activity.findViewById(R.id.progress_spinner_tv) != null){
				activity.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);
			}
			// The no-argument Handler posts to the calling thread's Looper, so this must run on a
			// thread that has one, such as the UI thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The result is set before finish so the caller receives RESULT_OK. The
					// replacement activity then starts with a fade transition.
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
					activity.startActivity(intent);
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}, 300);
		}
		return false;		
	}
	
	public static int getMapTheme(Context context){
		int mapThemeColor = -1;
		try{
			SharedPreferences at_pref = context.getSharedPreferences("athp", 0);
			// Returns 1 when "mati" is unset, and -1 only if reading the preferences throws.
			mapThemeColor = at_pref.getInt("mati", 1);
		}catch(Exception ex){
			
		}
		return mapThemeColor;
	}
	
	public static int getUiTheme(Context context){
		int uiThemeColor = -1;
		try{
			SharedPreferences at_pref = context.getSharedPreferences("athp", 0);
			// Returns 0 when "ati" is unset, whereas applyUiTheme treats an unset value as first
			// run and picks 4.
			uiThemeColor = at_pref.getInt("ati", 0);
		}catch(Exception ex){
		}
		return uiThemeColor;
	}
	
	public static int getThemeAttrResourceId(Context context, int idAtr){
		int resourceId = 0;
		try{
			SharedPreferences at_pref = context.getSharedPreferences("athp", 0);
			int uiThemeColor = at_pref.getInt("ati", 0);
			
			// Resolve the attribute from the current theme
		    TypedArray a = context.getTheme().obtainStyledAttributes( new int[] { idAtr });
		    // Retrieve the resource id
		    resourceId = a.getResourceId(0, 0);
	        // Each TypedArray from obtainStyledAttributes has to be recycled once it has been
	        // read.
	        a.recycle();
		}catch(Exception ex){
			
		}
		return resourceId;
	}
	
	public static int getThemeAttrColor(Context context, int idAtr){
		int color = 0;
		try{
			SharedPreferences at_pref = context.getSharedPreferences("athp", 0);
			int ti = at_pref.getInt("ati", 0);
			// Resolve the attribute from the current theme
		    TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { idAtr });
		    // If the attribute does not resolve to a color, getColor throws and color stays 0.
		    // This inner catch keeps the recycle call below reachable in that case.
		    try{
		    	color = a.getColor(0, 0);
		    }catch(Exception ex){}
	        a.recycle();
		}catch(Exception ex){
			
		}
		return color;
	}
	
	public static void hideKeyboard( Context context, View v) {
		// The context must be an Activity, or this cast throws. The keyboard is hidden only when
		// the focused view is a text field, and the window token is taken from v rather than from
		// the focused view.
		Activity activity = (Activity)context;
	    if (activity.getCurrentFocus() != null && 
	    		(activity.getCurrentFocus() instanceof EditText || activity.getCurrentFocus() instanceof AutoCompleteTextView)) {
	    	InputMethodManager imm = (InputMethodManager)context.getApplicationContext()
	    			.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    	v.clearFocus();
	    }
	}
	
	public static void applyDialogTheme(Activity a){
		try{
			SharedPreferences preferences = a.getSharedPreferences("athp", 0);
			// An unset "ati" reads as 0 here and selects the black dialog style. Values outside 0
			// to 6 leave the dialog's theme unchanged.
			int uiType = preferences.getInt("ati", 0);

			switch(uiType){
			case 0:
				a.setTheme(R.style.Local_CUSTOM_BLACK_DLG);
				break;
			case 1:
				a.setTheme(R.style.Local_CUSTOM_DARK_BLUE_DLG);
				break;
			case 2:
				a.setTheme(R.style.Local_CUSTOM_GRAPHITE_DLG);
				break;
			case 3:
				a.setTheme(R.style.Local_CUSTOM_DARK_PURPLE_DLG);
				break;
			case 4:
				a.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE_DLG);
				break;
			case 5:
				a.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE2_DLG);
				break;
			case 6:
				a.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE3_DLG);
				break;
			}
			
		}catch(Exception ex){
		}
	}
	
	public static void applyMapTheme(Activity a) {
		try {
			SharedPreferences preferences = a.getSharedPreferences("athp", 0);
			int mapColorId = preferences.getInt("mati", -0x1);
			// Any value other than 0 or 1, including the missing-key default of -1, is replaced by
			// 1 and saved, so later reads see a valid map theme.
			if (mapColorId != 0 && mapColorId != 1) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("mati", 1);
				editor.commit();
				mapColorId = 1;
			}
			// 0 selects the dark map style, and every other value selects the light one.
			a.setTheme(mapColorId != 0 ? R.style.Theme_CUSTOM_MAP_LIGHT
					: R.style.Theme_CUSTOM_MAP_DARK);
			return;
		} catch (Exception ex) {
			return;
		}
	}
	
	public static void saveMapTheme(Activity a, int mapThemeId){
		try {
			SharedPreferences preferences = a.getSharedPreferences("athp", 0);
			SharedPreferences.Editor editor = preferences.edit();
			
			editor.putInt("mati", mapThemeId);
			editor.commit();
			
			// The value is stored and applied at once, using the same rule as applyMapTheme: 0
			// gives dark, anything else gives light.
			if(mapThemeId != 0){
				a.setTheme(R.style.Theme_CUSTOM_MAP_LIGHT);	
			}else{
				a.setTheme(R.style.Theme_CUSTOM_MAP_DARK);
			}
		} catch (Exception ex) {
		}
	}
	
	public static void applyUiTheme(Activity a){
		try {
			SharedPreferences preferences = a.getSharedPreferences("athp", 0x0);
			int uiType = preferences.getInt("ati", -0x1);

			// On first run, 4 is stored under both "ati" and "lhsti", and the light blue style is
			// applied.
			if (uiType == -0x1) {
				uiType = 4;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("ati", 4); //default idi
				editor.putInt("lhsti", 4);
				editor.commit();
			}

			switch(uiType){
			case 0:
				a.setTheme(R.style.Local_CUSTOM_BLACK);
				break;
			case 1:
				a.setTheme(R.style.Local_CUSTOM_DARK_BLUE);
				break;
			case 2:
				a.setTheme(R.style.Local_CUSTOM_GRAPHITE);
				break;
			case 3:
				a.setTheme(R.style.Local_CUSTOM_DARK_PURPLE);
				break;
			case 4:
				a.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE);
				break;
			case 5:
				a.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE2);
				break;
			case 6:
				a.setTheme(R.style.Local_CUSTOM_LIGHT_BLUE3);
				break;
			}
			
		}catch(Exception ex){
		}
	}
	
	public static void setUiThemeName(Activity context, Button btn){
		try{
			SharedPreferences preferences = context.getSharedPreferences("athp", 0);
			int uiType = preferences.getInt("ati", 0);
			String sUiName = "";
			switch(uiType){
			case 0:
				sUiName = context.getString(R.string.text_uiTheme0_name);
				break;
			case 1:
				sUiName = context.getString(R.string.text_uiTheme1_name);
				break;
			case 2:
				sUiName = context.getString(R.string.text_uiTheme2_name);
				break;
			case 3:
				sUiName = context.getString(R.string.text_uiTheme3_name);
				break;
			case 4:
				sUiName = context.getString(R.string.text_uiTheme4_name);
				break;
			case 5:
				sUiName = context.getString(R.string.text_uiTheme5_name);
				break;
			case 6:
				sUiName = context.getString(R.string.text_uiTheme6_name);
				break;
			// An unknown index returns early, leaving the button's text unchanged.
			default:
				return;
			}		
			btn.setText(sUiName);
		}catch(Exception ex){
		}
	}
	
	
	public static void showUsageHint(Context context, String hintText, String hintBlueText, 
			final Handler.Callback checkObeyedCallback){
		final CustomDialog mainPopup = new CustomDialog(context, R.style.notitle_dialog_style);
		mainPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);	
		mainPopup.setContentView(R.layout.usage_hint_dlg);
		mainPopup.findViewById(R.id.dnsa_rl).setVisibility(View.GONE);
		mainPopup.setCancelable(true);
		
		// A null or empty text hides its view, so the dialog can show either line, both lines, or
		// neither.
		if(hintText != null && !hintText.isEmpty()){
		((TextView) mainPopup.findViewById(R.id.hint_tv_white)).setText(hintText);
		}else{
			mainPopup.findViewById(R.id.hint_tv_white).setVisibility(View.GONE);
		}
		if(hintBlueText != null && !hintBlueText.isEmpty()){
		((TextView) mainPopup.findViewById(R.id.hint_tv_blue)).setText(hintBlueText);
		mainPopup.findViewById(R.id.hint_tv_blue).setVisibility(View.VISIBLE);
		}else{
			mainPopup.findViewById(R.id.hint_tv_blue).setVisibility(View.GONE);
		}
		
		mainPopup.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the OK button reports back, with arg1 = 1; cancelling with back sends
				// nothing. The message is delivered asynchronously on the calling thread's Looper,
				// after onClick has returned.
				if(checkObeyedCallback != null){
					Handler handler = new Handler(checkObeyedCallback);
					
					Message message = new Message();
					message.arg1 = 1;
					handler.sendMessage(message);
				}
				mainPopup.dismiss();
			}
		});

		mainPopup.show();
		
	}
		
	public static void showEmailSmsPopup(Activity activity, View anchorView, String message, final Handler.Callback callback){
		PopupDialog mainPopup = new PopupDialog();
		mainPopup.init(activity, R.layout.dlg_email_sms);
		
		final View menuView = mainPopup.getContentView();
		final PopupWindow popupWindow = mainPopup.getPopupWindow();		
		
		mainPopup.setMessage(message);
		
		menuView.findViewById(R.id.email_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Handler handler = new Handler(callback);
				Message resAction = new Message();
				// arg1 carries the clicked button's id, so the callback can tell R.id.email_btn
				// from R.id.sms_btn. The popup is dismissed before the message is sent.
				resAction.arg1 = v.getId();
				handler.sendMessage(resAction);
				
			}
		});
		menuView.findViewById(R.id.sms_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				Handler handler = new Handler(callback);
				Message resAction = new Message();
				resAction.arg1 = v.getId();
				handler.sendMessage(resAction);
				
			}
		});
		
		// The popup is shown with the current UI theme index.
		mainPopup.show(activity, anchorView, getUiTheme(activity));
		
	
	}
	
	public static Dialog showTimedMessage(Context context, String message){		
		final Dialog alertDialog = new Dialog(context);
		alertDialog.setContentView(R.layout.tmessage);
		// Hiding the title is wrapped in a try because the title view may be missing, and the cast
		// would then fail on null.
		try{
			((TextView) alertDialog.findViewById(android.R.id.title)).setVisibility(View.GONE);
		}catch(Exception ex){
		}
		ThemeUtils.setDialogTitleStyle(alertDialog);
		// The user cannot cancel this dialog; it closes itself after 1200 ms, or the caller can
		// dismiss it earlier with the returned reference.
		alertDialog.setCancelable(false);
		((TextView) alertDialog.findViewById(R.id.alert_text1)).setText(message);
		alertDialog.show();
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Checking isShowing skips the cancel when the caller has already dismissed the
				// dialog.
				if(alertDialog != null && alertDialog.isShowing()){
					try{
						alertDialog.cancel();
					}catch(Exception ex){
					}
				}
			}
		}, 1200);
		
		return alertDialog;
	}
	
	public static void switchUiTheme(final Activity activity){
		try{
			SharedPreferences extPref = activity.getSharedPreferences("athp", 0);
			
			SharedPreferences.Editor toEditPref = extPref.edit();		
			// An unset "ati" reads as 0, so the first switch moves to 1.
			int cur_uiTheme = extPref.getInt("ati", 0);
			
			//advance to the next theme, wrapping around after the last one
			int new_uiTheme = ++cur_uiTheme;
			// After 6 the index wraps to 0: 6 becomes 7, which is reset to 0.
			if(new_uiTheme > 6){
				new_uiTheme = 0;
			}		
			toEditPref.putInt("ati", new_uiTheme);
			// "lhsti" is kept equal to "ati", in the same way applyUiTheme writes both keys on
			// first run.
			toEditPref.putInt("lhsti", new_uiTheme);
			toEditPref.commit();			
		}catch(Exception ex){}
		
		if(activity.findViewById(R.id.running_circle_progress_rl) != null){
			activity.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		}
		if(activity.findViewById(R.id.progress_spinner_tv) != null){
			activity.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
				// The same activity class is started again, so the saved theme is applied when it
				// is created.
				activity.startActivity(new Intent(activity, activity.getClass()));
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}, 300);		
		
	}

				
}
