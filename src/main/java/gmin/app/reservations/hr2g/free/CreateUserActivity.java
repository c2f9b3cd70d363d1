/*
 * Edits one customer row of the user table, or creates a new one when no "user_db_id" extra is
 * given. It also keeps an optional linked phonebook contact, a customer group, a map location and
 * camera photos in step with that row. onCreate wires the views and listeners; onStart prefills a
 * new record from intent extras and picks the default group, then loadUser fills any still-empty
 * fields from the database and starts PhotoLoadTask. The ok, cancel and delete buttons all go
 * through handleButtonClick, which writes or removes the row and finishes with a result carrying
 * "user_db_id". Latitude and longitude pass between this screen and the map screen through shared
 * preferences that onCreate resets and onResume reads back. Photos taken before the first save are
 * stored under noId until the insert gives the record a real id.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import app.backup.AdPolicy;
import app.backup.AdRequestBuilder;
import app.backup.ClickableListPopup;
import app.backup.ContactsReader;
import app.backup.ContactHelper;
import app.backup.CustomerPhotoDb;
import app.backup.DatabaseHelper;
import app.backup.AppConfig;
import app.backup.DeleteConfirmDialog;
import app.backup.FooterAnimator;
import app.backup.GroupSelectDialogs;
import app.backup.PermissionHelper;
import app.backup.PhoneCapabilities;
import app.backup.PhotoManager;
import app.backup.ServantDao;
import app.backup.ServantIds;
import app.backup.ThemeUtils;
import app.backup.WhatsAppDialogs;
import ui.DialogHelper;
import dialog.PopupDialog;

/**
 * The suppressed deprecation warnings come from ProgressDialog, AsyncTask and the Float
 * constructor, all used below.
 */
@SuppressWarnings("deprecation")
public class CreateUserActivity extends Activity 
	{
	/**
	 * Name of the customer table, read from resources in onCreate; every query, insert, update and
	 * delete here targets it.
	 */
	private String tableName;
	/**
	 * Row id of the customer being edited. It equals noId while the record is new and takes the
	 * inserted row id once the first save succeeds, which also stops onDestroy from deleting the
	 * photos.
	 */
	private long userId;
	/**
	 * Sentinel for "no row", set to -1 in onCreate and compared against userId and phonebookId
	 * throughout.
	 */
	private static long noId;
	/**
	 * Value of the "servant_id" extra, handed back unchanged as "servant_db_id" in the ok and
	 * cancel results.
	 */
	private long servantId;
	/**
	 * Telephone number and name taken from intent extras in onStart to prefill a new record.
	 */
	private String pendingTel;
	private String pendingName;
    AppConfig appConfig;
	/**
	 * Configuration snapshot read once in onCreate; its useGsm value decides whether phonebook
	 * changes and SMS or call actions apply.
	 */
	private ContentValues settings;
	/**
	 * Main-thread handler that PhotoLoadTask and PhotoManager use to reach the views from the
	 * background thread.
	 */
	final Handler uiHandler = new Handler();
    
	/**
	 * Customer coordinates; -1 in both means no location has been set.
	 */
	private double latitude;
    private double longitude;
	/**
	 * Request code for the map screen opened from location_iv.
	 */
	private final int locationRequestCode = 43615;
    /**
     * Camera target: photoUri is the FileProvider URI given to the camera app and photoPath the
     * matching file; both are cleared once the camera result arrives.
     */
    Uri photoUri;
    String photoPath;
    private FooterAnimator footerAnimator;

    /**
     * Creates an empty JPEG file in the app's external pictures directory for the camera to write
     * into, after deleting every file already in that directory. The absolute path is kept in
     * photoPath so onActivityResult can hand it to PhotoManager.
     */
    private File createImageFile() throws IOException 
		{
		File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if(true == storageDir.isDirectory())
			{
			File[] files = storageDir.listFiles();
			for(File f : files)
				f.delete();
			}
		// createTempFile puts a unique part between the "photo-" prefix and the ".jpg" suffix, so
		// each capture gets a new name.
		File image = File.createTempFile("photo-", ".jpg", storageDir);
		this.photoPath = image.getAbsolutePath();
		return image;
		}
	
	/**
	 * Tells the user the separate call-log component is required; shown when
	 * isCallLogServiceInstalled finds no matching service.
	 */
	public static void showCallLogLibDialog(Activity activity)
	{
		DialogHelper.showInfoDialog(activity,
				"!", 
				activity.getString( R.string.text_CallLogLibRequired), 
				"http://www.vendor.example/apps/CallLogLib");
	}

	private EditText firstNameField = null;
	private EditText nameField = null;
	private EditText telField = null;
	/**
	 * Gate for the phone-number popup in telField's focus listener. While it is true, an empty
	 * field that gains focus opens the popup. The enter-number choice sets it to false, so the
	 * focus change it causes shows the keyboard instead, and the listener then sets it back to
	 * true.
	 */
	private boolean suppressPhoneDialog = true;
	private EditText emailField = null;
	private EditText noteField = null;
	private Button groupButton = null;
	/**
	 * Selected customer group (servant) id; -1 until onStart, loadUser, the group popup or
	 * onActivityResult sets it through showGroup.
	 */
	private long groupId = -1;
	/**
	 * Handles the choice made in the phone-number popup; msg.arg1 carries the id of the pressed
	 * button.
	 */
	Handler.Callback phoneDialogCallback = new Handler.Callback()
		{
		@Override public boolean handleMessage(Message msg)
			{
			// From call log: if the external call-log service cannot be resolved, an info dialog
			// says it is required. Otherwise its list activity starts with request code 21092, and
			// the chosen number comes back in the "cn" extra.
			if(msg.arg1 == R.id.from_calllog_btn)
				{
				// CallLogLib is installed?
				if(isCallLogServiceInstalled(activity)==false)
					{
					CreateUserActivity.showCallLogLibDialog(activity);
					}
				else
					{
					Intent launchIntent = new Intent(Intent.ACTION_MAIN);
					launchIntent.setClassName(
							getString(R.string.libcalllog_pkg),
							getString(R.string.libcalllog_clist_act));
					// Passes the current UI theme id in the "thi" extra.
					launchIntent.putExtra("thi", ThemeUtils.getUiTheme(activity));
					startActivityForResult(launchIntent, 21092);
					}
				}
			else
			if(msg.arg1 == R.id.enter_number_btn)
				{
				// Runs 30 ms later, after the popup click has returned. suppressPhoneDialog is
				// cleared before focus moves, so that focus change does not reopen the popup.
				// Exceptions are swallowed, so a failure here only skips the keyboard.
				new Handler().postDelayed(new Runnable() {
		            public void run() {
		                try {
			                suppressPhoneDialog = false;
							((EditText) findViewById(R.id.tel_no)).requestFocus();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		                	}
		                catch(Exception e)
		                	{}
		            }
		        }, 30);
				}
			return false;
			}
		};

	
	/**
	 * This activity, for use inside the anonymous listeners, callbacks and the inner task.
	 */
	private final Activity activity = this;
	/**
	 * Id of the linked phonebook contact; any value not above 0 means none is linked.
	 */
	private int phonebookId = -1;
	
	/**
	 * Dispatches on the request code. Every result first hides the progress overlay that
	 * location_iv shows before opening the map. A request code not matched below, such as the
	 * group editor's, falls to the last branch, which redraws the group button.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent in) 
		{
		super.onActivityResult(requestCode, resultCode, in);
		
		try {
			((RelativeLayout) this.findViewById(R.id.running_circle_progress_rl)).setVisibility(RelativeLayout.GONE);
			} catch(Exception e) {}
		
		// Call-log pick: a null intent, or one without "cn", leaves the telephone field untouched.
		if( requestCode == 21092)
			{
			if(null==in)
				return;
			if(false==in.hasExtra("cn"))
				return;
			telField.setText(in.getStringExtra("cn"));
			}
		else
		if(requestCode == this.getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID))
			{
	        // Only a successful capture stores the photo, under the current userId, which is still
	        // noId for an unsaved record. The photo list is then reloaded and the camera app's URI
	        // grants are revoked. Any exception drops the photo silently.
	        if (resultCode == RESULT_OK)
	        	{
				try 
					{
					new PhotoManager(activity, dbHelper).addPhoto(activity, userId, photoPath);
					new PhotoLoadTask(firstNameField.getText().toString().trim() + " " + nameField.getText().toString().trim(), userId).execute();
					this.getApplicationContext().revokeUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
		                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} 
				catch (Exception e) {}
	        	}
	        // Cleared after failures and cancellations too, so the next capture starts from a
	        // fresh file.
	        photoPath = null;
	        photoUri = null;
			}
		else
		if(requestCode == 21091)
			{
			try
				{
				// Request 21091 only redraws this customer's photo list, with an empty name.
				new PhotoManager(activity, dbHelper).showPhotos(uiHandler, progressDialog, (LinearLayout) findViewById(R.id.photo_list), userId, "");
				}
			catch (Exception e)
				{
				}
			}
		else
		if(requestCode == this.getResources().getInteger(R.integer.EDIT_TEXT_ACTIVITY_ID) && resultCode == RESULT_OK)
			{
			final Intent data = in;
			// A returned text replaces the note only when its "dcn" extra equals the note column
			// name. The change is posted to run after the current callback.
			if(data.getStringExtra("dcn").equals(activity.getString(R.string.tc_user_note)))
				new Handler().post(new Runnable()
					{
					@Override public void run()
						{
						((EditText) findViewById(R.id.note)).setText(data.getStringExtra("t"));
						}
					});
			}
		else
		if(requestCode == this.locationRequestCode && null!=in && true==in.hasExtra("lat") && true==in.hasExtra("lng"))
			{
			// This branch is reached only when both extras are present; a map result without them
			// falls to the final branch. onResume runs after this callback and reloads both values
			// from shared preferences, so whatever the map stored there wins.
			latitude = in.getDoubleExtra("lat", -1d);
			longitude = in.getDoubleExtra("lng", -1d);
			}
		else
			{
			// Coming back from UpdateServantActivity or any other screen: uses the default group
			// when none is set, then redraws the button with the group's current icon and name.
			if(groupId==-1)
				groupId = ServantDao.getDefaultServantId(this.getApplicationContext());
			showGroup(groupId);
			}
		}

	ProgressDialog progressDialog = null; 
	DatabaseHelper dbHelper;
	private AdView adView;

	/**
	 * Releases the dialog, the ad and the database. Photos under noId belong to a record that was
	 * never saved, so they are deleted only when the activity is really finishing and userId is
	 * still noId. A configuration change destroys the activity without finishing it and keeps
	 * them.
	 */
	@Override
	protected void onDestroy()
		{
		if(progressDialog!=null) progressDialog.hide();
		if(adView!=null) adView.destroy();
		if(isFinishing() && userId == noId && null!=dbHelper) CustomerPhotoDb.deleteByCustomerId(noId, activity, dbHelper);
		if(null!=dbHelper) dbHelper.close();
		super.onDestroy();
		}

	/**
	 * The theme and window feature are applied before setContentView; requestWindowFeature throws
	 * if it is called after content is set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		ThemeUtils.applyUiTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.create_user);

		// Ads load only when AdPolicy reports the app is not ad-free. Otherwise the banner is
		// hidden and adView stays null, which onPause, onResume and onDestroy check.
		if(AdPolicy.isAdFree(activity)==false)
			{
			AdRequestBuilder adBuilder = new AdRequestBuilder();
			AdRequest ar = adBuilder.build(activity);

			
			adView = this.findViewById(R.id.adView);
			adView.loadAd(ar);
			this.findViewById(R.id.adView).setVisibility(View.VISIBLE);
			}
		else
			{
			this.findViewById(R.id.adView).setVisibility(View.GONE);
			}
		
		photoPath = null;
		photoUri = null;
		latitude = -1; longitude = -1; 
		// Starts with no location: both fields and both shared-preference keys are set to -1, so
		// coordinates left by an earlier customer are not picked up by onResume. commit writes
		// synchronously, before onResume reads the keys.
		getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0).edit()
		.putFloat( getString(R.string.appShPref_retValCuGpsLat), -1f)
		.putFloat( getString(R.string.appShPref_retValCuGpsLng), -1f)
		.commit();
		
		appConfig = new AppConfig(this.getApplicationContext());
		// settings is read once here; later configuration changes are not seen by code that uses
		// this snapshot.
		settings = AppConfig.readConfig(this.getApplicationContext());

		dbHelper = new DatabaseHelper(activity);;
		
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.text_Wait));
		progressDialog.setCancelable(false);
    	
    	firstNameField = findViewById(R.id.first_name);
        nameField = findViewById(R.id.name);
        telField = findViewById(R.id.tel_no);
        emailField = findViewById(R.id.email);
        noteField = findViewById(R.id.note);
        groupButton = findViewById(R.id.customer_group_sel_btn);
		tableName = getApplicationContext().getResources().getString(R.string.db_tbl_user);
		// noId must be set before the extras are read, because it is the default for both ids.
		noId = -1L;
		// A missing "user_db_id" extra leaves userId at noId and makes this a new record.
		userId = getIntent().getLongExtra("user_db_id", noId);
		pendingTel = "";
		servantId = getIntent().getLongExtra("servant_id", noId);

		findViewById(R.id.callsms_btn).setOnClickListener(new View.OnClickListener() 
			{
			@Override
			public void onClick(View v) 
				{
				showContactOptions(v, "?");
				}
			});
		
			
		
		((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
	    		handleButtonClick(v);
			}
		});
		// A new record has nothing to delete, so its delete button is hidden and never gets a
		// listener.
		if(userId == -1)
			((ImageButton)findViewById(R.id.delete_btn)).setVisibility(View.GONE);
		else
			((ImageButton)findViewById(R.id.delete_btn)).setOnClickListener(new android.view.View.OnClickListener() 
				{
				@Override
				public void onClick(View v) 
					{
			    	handleButtonClick(v);
					}
				});
			
		((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				handleButtonClick(v);
			}
		});
		
		// The group popup reports the chosen servant id in msg.obj; showGroup redraws the button
		// and stores that id in groupId.
		Handler.Callback groupCallback = new Handler.Callback()
		{
		@Override public boolean handleMessage(Message msg)
			{
			long servantId = (long) msg.obj;
			showGroup(servantId);
			return true;
			}
		};
		groupButton.setOnClickListener(new android.view.View.OnClickListener() 
			{
			@Override
			public void onClick(View v) 
				{
	    		GroupSelectDialogs.showGroupSelectPopup(activity, v, dbHelper, groupCallback);
				}
			});

		((ImageButton)findViewById(R.id.add_photo_btn)).setOnClickListener(new android.view.View.OnClickListener() 
			{
			@Override
			public void onClick(View v) 
				{
				// Photo capture returns at once on devices without a camera. It also returns while
				// PermissionHelper is requesting permissions (request code 3);
				// onRequestPermissionsResult clicks this button again once the camera permission
				// is granted.
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
				{
				        return;
				    }
			if(true == PermissionHelper.requestPermissions(activity, new Handler(), 3)) return;				    
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File photoFile = null;
                try 
                	{
                    photoFile = createImageFile();
            		} 
                catch (IOException ex) 
                	{
                    ex.printStackTrace();
                	}
                if (photoFile != null) 
                	{
                    // The authority is the package name plus ".provider" and must match a
                    // FileProvider declared in the manifest, or getUriForFile throws. Read and
                    // write access is granted to every activity that can handle the capture intent
                    // and also through the intent flags; onActivityResult revokes it.
                    photoUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", photoFile);
                    for (ResolveInfo resolvedIntentInfo : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) 
                    
                    	{
                        String packageName = resolvedIntentInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    	}
                    intent.addFlags(
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					startActivityForResult(intent, getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID));
                	}
				}
			});

		((ImageButton)findViewById(R.id.edit_cu_group_btn)).setOnClickListener(new android.view.View.OnClickListener() 
			{
			@Override
			public void onClick(View v) 
				{
				// Opens the editor for the current group; the final branch of onActivityResult
				// handles its result by redrawing the group button.
				Intent i = new Intent(getApplicationContext(), UpdateServantActivity.class);
				i.putExtra("servant_id", groupId);
				startActivityForResult(i, 
						getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
				}
			});
		
		((ImageButton)findViewById(R.id.email_now)).setOnClickListener(new android.view.View.OnClickListener() 
		    {
		    @Override
		    public void onClick(View v) {
				// Emailing needs a saved record, because the names are read from the database by
				// userId, and an address of at least two characters. The first-name, name and
				// signature placeholders in the simple message template are replaced before the
				// chooser opens.
				if(noId==userId)
					return;
		    	if(((EditText)findViewById(R.id.email)).getText().toString().trim().length()<2)
		    		return;
		    	String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
		    	String msg = AppConfig.getConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate));
				msg = msg.replace(activity.getString(R.string.smsPattern_fname),
						ContactHelper.getDisplayName(activity, dbHelper, userId, 0));
				msg = msg.replace(activity.getString(R.string.smsPattern_name),
						ContactHelper.getDisplayName(activity, dbHelper, userId, 1));
				msg = msg.replace(activity.getString(R.string.smsPattern_signature),
						AppConfig.getConfigValue(activity, activity.getString(R.string.app_cfg_param_sms_sign)));
				Intent i = new Intent(Intent.ACTION_SEND);
		    	i.putExtra(Intent.EXTRA_EMAIL, new String[] {email });
		    	i.putExtra(Intent.EXTRA_SUBJECT, "... ?");
		    	i.putExtra(Intent.EXTRA_TEXT, msg);
		    	i.setType("message/rfc822");
		    	startActivity(Intent.createChooser(i, getResources().getString(R.string.text_email)));
		    	}
		    });
		    
		    ((ImageView) findViewById(R.id.ico_search_text)).setOnClickListener(new android.view.View.OnClickListener() 
		    {
		    @Override
		    public void onClick(View v) 
		    	{
		    	// Searches reservations for the trimmed note text.
		    	Intent i = new Intent(getApplicationContext(), SearchReservationActivity.class);
		    	i.putExtra("tx", ((EditText)findViewById(R.id.note)).getText().toString().trim());
		    	startActivity(i);
		    	}
		    });
		    ((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new android.view.View.OnClickListener() 
		    {
		    @Override
		    public void onClick(View v) 
		    	{
		    	((EditText)findViewById(R.id.note)).append("\n------\n");
		    	}
		    });
		    ((ImageView) findViewById(R.id.ico_dt)).setOnClickListener(new android.view.View.OnClickListener() 
		    {
		    @Override
		    public void onClick(View v) 
		    	{
		    	// Appends a stamp of the form " * date  time *  " using the device's locale date
		    	// and time formats.
		    	java.text.DateFormat dfDate = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
		    	java.text.DateFormat dfTime = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
		    	((EditText)findViewById(R.id.note)).append(" * " + dfDate.format(new Date()) + "  " + dfTime.format(new Date()) + " *  ");
		    	}
		    });    
		    ((ImageView) findViewById(R.id.location_iv)).setOnClickListener(new android.view.View.OnClickListener() 
	        {
	        @Override
	        public void onClick(View v) {
	        	((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(RelativeLayout.VISIBLE);
	       		// Shows the progress overlay, which onActivityResult hides, then opens the map
	       		// with the current coordinates (-1 when unset). The label joins first name and
	       		// name with a space only when the first name is non-empty: "Ann" and "Lee" give
	       		// "Ann Lee", while "" and "Lee" give "Lee".
	       		Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
	       		intent.putExtra("l4", 1);
	       		intent.putExtra("lat", latitude);
	       		intent.putExtra("lng", longitude);
                intent.putExtra("ee", 123);
                String name = "";
	       		if(((EditText)findViewById(R.id.first_name)).getText().toString() !=null)
	       			name = ((EditText)findViewById(R.id.first_name)).getText().toString();
	       		if(((EditText)findViewById(R.id.name)).getText().toString() !=null)
	       			name += (name.isEmpty() ? "" : " ")
	       			+ ((EditText)findViewById(R.id.name)).getText().toString();
	       		intent.putExtra("lt", name);
	       		startActivityForResult(intent, locationRequestCode);
	        	}
	        });
	        
		    ((RelativeLayout) findViewById(R.id.running_circle_progress_rl)).setVisibility(RelativeLayout.GONE);

		    // The phone-number popup opens only when the field gains focus, the gate is true and
		    // the field is empty. Losing focus, or a closed gate, only resets the gate to true.
		    // The keyboard is hidden before the popup is shown.
		    telField.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
			@Override public void onFocusChange(View v, boolean hasFocus)
				{
				if(false==hasFocus || false == suppressPhoneDialog)
					{
					suppressPhoneDialog = true;
					return;
					}
				EditText et = (EditText)v;
				if(et.getText().toString()!=null && false == et.getText().toString().isEmpty())
					return;
				ThemeUtils.hideKeyboard(activity, v);
				ClickableListPopup.showListPopup(
						activity,
						phoneDialogCallback,
						R.layout.phone_number_dlg, 
						new int[] { R.id.from_calllog_btn, R.id.enter_number_btn },
						getString( R.string.text_tel_no ),
						telField );
				}
			});
		    // The footer menu is set up last, once the layout and all listeners are in place.
		    this.footerAnimator = new FooterAnimator();
		    this.footerAnimator.setupFooterMenu(activity);
		}

	/**
	 * When PermissionHelper reports 0 and the camera permission was among those requested, the
	 * capture is retried by clicking the photo button again. Other permissions, such as the one
	 * asked for when saving to the phonebook, are not retried here, so ok must be pressed again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
		{
		if (PermissionHelper.onRequestPermissionsResult(this, new Handler(), requestCode, permissions, grantResults) == 0) 
			{
			for(String s : permissions)
				{
				if(s.equals("android.permission.CAMERA"))
					findViewById(R.id.add_photo_btn).callOnClick();
				}
			}
		}

	@Override
	protected void onPause()
		{
		if(null!=adView) adView.pause();
		super.onPause();
		}
	
	/**
	 * Reads back the coordinates that the map screen or loadUser left in shared preferences and
	 * picks the location icon. The ON icon shows when either coordinate differs from -1; for
	 * example, lat 52.1 with lng -1 still shows ON.
	 */
	@Override
	protected void onResume() 
		{
		super.onResume();
		if(null!=progressDialog) progressDialog.hide();
		if(null!=adView) adView.resume();
		
		SharedPreferences shPref = getApplicationContext().getSharedPreferences(
				getApplicationContext().getPackageName(), 0);
		latitude = shPref.getFloat(getString(R.string.appShPref_retValCuGpsLat), -1);
		longitude = shPref.getFloat(getString(R.string.appShPref_retValCuGpsLng), -1);
		if(latitude != -1 || longitude != -1)
			((ImageView) findViewById(R.id.location_iv)).setImageResource( ThemeUtils.getThemeAttrResourceId(activity, R.attr.formBtnMapLocONico));
		else
			((ImageView) findViewById(R.id.location_iv)).setImageResource( ThemeUtils.getThemeAttrResourceId(activity, R.attr.formBtnMapLocOFFico));
		}

	/**
	 * For a new record, disables delete, fills empty telephone and name fields from intent extras
	 * keyed by column names, and picks the default group. Every start then calls loadUser, which
	 * fills only fields that are still empty, so text typed before the activity was stopped is
	 * kept.
	 */
	@Override
	protected void onStart() 
		{
		super.onStart();
		if(noId == userId)
			{
			((ImageButton)findViewById(R.id.delete_btn)).setEnabled(false);
			try {
				if(telField.getText().toString().trim().length()==0)
					{
					pendingTel = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_tel_no));
					telField.setText(pendingTel);
					}
				} catch(Exception e) {}
			try {
				if(firstNameField.getText().toString().trim().length()==0 &&
						nameField.getText().toString().trim().length()==0)
					{
					// The same name extra fills both the first-name and the name field; any
					// exception here is ignored.
					pendingName = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.tc_user_name));
					firstNameField.setText(pendingName);
					nameField.setText(pendingName);
					}
				} catch(Exception e) {}
			// With no default group (-1), the screen finishes before loadUser runs.
			if(groupId == -1)
				{
				groupId = ServantDao.getDefaultServantId(this.getApplicationContext());
				if(groupId == -1)
					{
					finish();
					return;
					}
				showGroup(groupId);
				}
			}
		loadUser(userId);
		}

	/**
	 * Reads the row whose _id equals userId and copies each column into its field only when that
	 * field is empty. firstNameField maps to the surname column and nameField to the name column,
	 * the same mapping the save uses. Ends by starting PhotoLoadTask with "first name" + " " +
	 * "name".
	 */
	private void loadUser(long userId) 
		{
		// Uses its own DatabaseHelper, separate from dbHelper, and closes it before the photo load
		// starts.
		SQLiteOpenHelper dbh = new DatabaseHelper(this.getApplicationContext());
		SQLiteDatabase db = dbh.getReadableDatabase();
		String [] columns = new String[]{
				BaseColumns._ID,
				getResources().getString( R.string.tc_user_group_id ), 
				getResources().getString( R.string.tc_user_phonebook_id ), 
				getResources().getString( R.string.tc_user_name ),
				getResources().getString( R.string.tc_user_surname ),
				getResources().getString( R.string.tc_user_tel_no ),
				getResources().getString( R.string.tc_user_email ),
				getResources().getString( R.string.tc_user_address ),
				getResources().getString( R.string.tc_user_loc_lat ),
				getResources().getString( R.string.tc_user_loc_lng ),
				getResources().getString( R.string.tc_user_note )
				};
		// The id is bound as a string argument; when no row matches, no fields change.
		Cursor c = db.query(tableName, columns, 
						"_id = ?", new String[] { "" + userId}, null, null, null, null);
		if(null!=c && c.moveToFirst())
			{
			if(firstNameField.getText().toString().trim().length()==0)
				firstNameField.setText(c.getString(c.getColumnIndex(getResources().getString( R.string.tc_user_surname)))); 
			if(nameField.getText().toString().trim().length()==0)
				nameField.setText(c.getString(c.getColumnIndex(getResources().getString( R.string.tc_user_name))));
			if(telField.getText().toString().trim().length()==0)
				telField.setText(c.getString(c.getColumnIndex(getResources().getString( R.string.tc_user_tel_no))));
			if(emailField.getText().toString().trim().length()==0)
				emailField.setText(c.getString(c.getColumnIndex(getResources().getString( R.string.tc_user_email))));
			if(((EditText) findViewById(R.id.address)).getText().toString().trim().length()==0)
				((EditText) findViewById(R.id.address)).setText(c.getString(c.getColumnIndex(getResources().getString( R.string.tc_user_address))));
			if(noteField.getText().toString().trim().length()==0)
				noteField.setText(c.getString(c.getColumnIndex(getResources().getString( R.string.tc_user_note))));
			// A phonebookId above 0 means a phone contact is linked and ticks the copy-to-phone
			// box; otherwise the box stays unchecked.
			Integer storedPhonebookId = c.getInt(c.getColumnIndex(getResources().getString( R.string.tc_user_phonebook_id)));
			((CheckBox) findViewById(R.id.chk_cp_to_phone)).setChecked(false);
			if(null!=storedPhonebookId)
				{
				phonebookId = storedPhonebookId;
				if(phonebookId > 0)
					((CheckBox) findViewById(R.id.chk_cp_to_phone)).setChecked(true);
				}
			// A group already chosen on this screen takes precedence over the stored one.
			if(groupId == -1)
				groupId = c.getLong(c.getColumnIndex(getResources().getString( R.string.tc_user_group_id)));
			showGroup(groupId);
			// Stored coordinates are used only when neither coordinate has been set yet. They are
			// also written to shared preferences, because onResume, which follows onStart, reloads
			// the fields from there.
			if(-1 == latitude && -1 == longitude)
				{
				latitude = c.getDouble(c.getColumnIndex(getResources().getString( R.string.tc_user_loc_lat)));
				longitude = c.getDouble(c.getColumnIndex(getResources().getString( R.string.tc_user_loc_lng)));
				getApplicationContext().getSharedPreferences(
						getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit()
						.putFloat(getString(R.string.appShPref_retValCuGpsLat), new Float(latitude))
						.putFloat(getString(R.string.appShPref_retValCuGpsLng), new Float(longitude))
						.commit();
				((ImageView) findViewById(R.id.location_iv)).setImageResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.formBtnMapLocOFFico));
				}
			else
				((ImageView) findViewById(R.id.location_iv)).setImageResource(ThemeUtils.getThemeAttrResourceId(activity, R.attr.formBtnMapLocONico));
			
			}
		if(null!=c) 
			c.close();
		dbh.close();
		// Photos load even when no row matched, so a new record shows the photos already taken
		// under noId.
		new PhotoLoadTask(firstNameField.getText().toString().trim() + " " + nameField.getText().toString().trim(), userId).execute();
		}

	/**
	 * Loads the customer's photos into photo_list off the main thread. The spinner is shown and
	 * hidden through uiHandler posts, because views may be changed only on the main thread.
	 * showPhotos itself runs on the background thread and is given uiHandler and progressDialog to
	 * reach the UI.
	 */
	class PhotoLoadTask extends AsyncTask<Void, Void, Integer>
		{
		long userId = -1;
		String name = "";
		
		public PhotoLoadTask(String name, long userId)
			{
			super();
			this.name = name;
			this.userId = userId;
			}

		@Override
		protected void onPreExecute() 
			{
			}
		
		@Override
		protected Integer doInBackground(Void... scope) 
			{
			uiHandler.post(new Runnable()
				{
				@Override public void run() 
					{
					activity.findViewById(R.id.photo_progress).setVisibility(View.VISIBLE);
					}
				});
			PhotoManager pm = new PhotoManager(activity, dbHelper);
			pm.showPhotos(uiHandler, progressDialog, (LinearLayout) findViewById(R.id.photo_list), userId, name);
			uiHandler.post(new Runnable()
				{
				@Override public void run() 
					{
					activity.findViewById(R.id.photo_progress).setVisibility(View.GONE);
					}
				});
			return 0;
			}
		}
	/**
	 * Runs after the delete confirmation, and acts only for the ok button on a saved record. It
	 * removes the customer's photos and then the linked phone contact, if telephony is available,
	 * useGsm is "Y", a contact is linked and msg.arg2 is 1. It then removes the customer from
	 * appointments, deletes the row, and returns RESULT_OK with user_db_id set to noId.
	 */
	Handler.Callback deleteCallback = new Handler.Callback()
		{
		@Override public boolean handleMessage(Message msg)
			{
			if(msg.arg1 != R.id.ok_btn)
				return false;
			if(userId == noId)
				return false;
			
			// drop photos
			CustomerPhotoDb.deleteByCustomerId(userId, activity, dbHelper);
			
			String [] whereArgs = new String [] {"" + userId};
			if(true==PhoneCapabilities.isTelephonyAvailable(activity.getApplicationContext())
					&& settings.getAsString(
							getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")
					&& phonebookId>0 && msg.arg2 == 1)
				{
				ContactsReader.deletePhonebookContact(activity, phonebookId);
				}
			AppointmentDb.removePersonFromAppointments(userId, activity, dbHelper);
			dbHelper.getWritableDatabase().delete(tableName, BaseColumns._ID + " = ?", whereArgs);
			Intent in = new Intent();
			in.putExtra("user_db_id", noId);
			setResult(RESULT_OK, in);
	    	finish();
			return false;
			}
		};
	
	/**
	 * Shared handler for ok, cancel and delete, chosen by view id; it always returns true.
	 */
	public boolean handleButtonClick(View v) 
		{
    	Intent i = new Intent();
    	if(v.getId()==R.id.ok_btn)
    		{
			// At least one of first name and name needs two or more trimmed characters: "Al" with
			// an empty name saves, but "A" with "B" does nothing.
			if(firstNameField.getText().toString().trim().length()<2 && nameField.getText().toString().trim().length()<2 )
				return true;
			DatabaseHelper dbh = new DatabaseHelper(this.getApplicationContext());
			SQLiteDatabase db = dbh.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.clear();
			values.put(getResources().getString( R.string.tc_user_group_id ), this.groupId);
			values.put(getResources().getString( R.string.tc_user_surname ), firstNameField.getText().toString().trim());
			values.put(getResources().getString( R.string.tc_user_name ), nameField.getText().toString().trim());
			values.put(getResources().getString( R.string.tc_user_tel_no ), telField.getText().toString().trim());
			values.put(getResources().getString( R.string.tc_user_email ), emailField.getText().toString().trim());
			values.put(getResources().getString( R.string.tc_user_address ), ((EditText) findViewById(R.id.address)).getText().toString().trim());
			values.put(getResources().getString( R.string.tc_user_note ), noteField.getText().toString().trim());
			values.put(getResources().getString( R.string.tc_user_loc_lat ), latitude);
			values.put(getResources().getString( R.string.tc_user_loc_lng ), longitude);

			// With copy-to-phone ticked, a contact is created for a new record, or for a saved one
			// with no linked contact (phonebookId equal to noId, -1). If PermissionHelper starts a
			// permission request (code 1), the save stops here and nothing is written.
			if(true==((CheckBox) findViewById(R.id.chk_cp_to_phone)).isChecked())
				{
				if((userId!=noId && phonebookId==noId) || userId==noId)
					{
					if(true == PermissionHelper.requestPermissions(this, new Handler(), 1)) 
						return true;
			    	phonebookId = ContactsReader.createPhonebookContact(activity, 
			    			firstNameField.getText().toString().trim(),
			    			nameField.getText().toString().trim(), 
			    			telField.getText().toString().trim(), 
			    			emailField.getText().toString().trim(), 
			    			((EditText) findViewById(R.id.address)).getText().toString().trim());
			    	}
					}
				else
					{
					// With the box cleared, a linked contact is deleted and unlinked, but only
					// when telephony is available and useGsm is "Y". Otherwise phonebookId keeps
					// its value and is saved unchanged.
					if(true==PhoneCapabilities.isTelephonyAvailable(activity.getApplicationContext())
							&& settings.getAsString(
									getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")
							&& phonebookId>0)
						{
						if(true == PermissionHelper.requestPermissions(this, new Handler(), 1)) 
							return true;
						ContactsReader.deletePhonebookContact(activity, phonebookId);
						phonebookId = -1;
						}
					}
			
			// For a saved record, the phonebook id is saved with the other columns, and a linked
			// contact also receives the edited values.
			if(userId != noId)
	    		{
	    		String [] whereArgs = new String [] {"" + userId};
	    		values.put(getResources().getString( R.string.tc_user_phonebook_id ), this.phonebookId);
	    		// update phonebook
	    		if(phonebookId>0)
	    			{
			    	ContactsReader.updatePhonebookContact(activity, phonebookId, 
			    			firstNameField.getText().toString().trim(),
			    			nameField.getText().toString().trim(), 
			    			telField.getText().toString().trim(), 
			    			emailField.getText().toString().trim(), 
			    			((EditText) findViewById(R.id.address)).getText().toString().trim());
	    			}
	    		// update db
	    		db.update(tableName, values, BaseColumns._ID + " = ?", whereArgs);
	    		i.putExtra("user_db_id", userId);
				}
	    	else
	    		{
	    		// For a new record, insertOrThrow returns the new id and throws on failure. A
	    		// second update then writes the phonebook id, and CustomerPhotoDb.resetCustomerId
	    		// is called with the new id. Because userId no longer equals noId, onDestroy will
	    		// not delete the photos.
	    		userId = db.insertOrThrow(tableName, null, values);
	    		// update photoDb
	    		String [] whereArgs = new String [] {"" + userId};
	    		// values is cleared so this update touches only the phonebook id column.
	    		values.clear();
	    		values.put(getResources().getString( R.string.tc_user_phonebook_id ), this.phonebookId);
	    		db.update(tableName, values, BaseColumns._ID + " = ?", whereArgs);
	    		CustomerPhotoDb.resetCustomerId(userId, activity, dbh);
	    		
	    		i.putExtra("user_db_id", userId);
	    		}
			dbh.close();

			// The result carries the id, both name fields untrimmed, and servant_db_id.
			i.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname), 
					firstNameField.getText().toString());
			i.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name), 
					nameField.getText().toString());
            i.putExtra("servant_db_id", servantId);
            setResult(RESULT_OK, i);
            this.finish();
    		}
    	// Cancel on a saved record still returns RESULT_OK with its id and names; on a new record
    	// it returns RESULT_CANCELED.
    	if(v.getId()==R.id.cancel_btn)
    		{
        	i = new Intent();
	    	if(userId != noId)
	    		{
	    		i.putExtra("user_db_id", userId);
	    		
	    		i.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname), 
						firstNameField.getText().toString());
	    		i.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name), 
						nameField.getText().toString());
	    		setResult(RESULT_OK, i);
	    		}
	    	else
	    		setResult(RESULT_CANCELED, i);
            i.putExtra("servant_db_id", servantId);
	    	this.finish();
    		}
    	// Delete opens the confirmation; its last argument is true only when a phone contact is
    	// linked.
    	if(v.getId()==R.id.delete_btn && userId != noId)
    		{
    		if(phonebookId>0)
    			DeleteConfirmDialog.showDeleteDialog(v, "?", "", deleteCallback, true);
    		else
    			DeleteConfirmDialog.showDeleteDialog(v, "?", "", deleteCallback, false);
    		}
    	
		return true;
		}

	/**
	 * Returns true when the call-log component's service resolves by the explicit package and
	 * class names held in resources, and false when nothing matches.
	 */
	public static boolean isCallLogServiceInstalled(Context context)
		{
		Intent i = new Intent();
		i.setClassName(
				context.getString(R.string.libcalllog_pkg),
				context.getString(R.string.libcalllog_clist_srvc));
		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(i, 0);
		return resolveInfoList.size()>0;
		}

	/**
	 * Builds the contact popup from cu_list_item_dialog, hiding the edit, search, email and
	 * timeline rows. The call row needs useGsm "Y" and the ability to make calls; the SMS row
	 * needs useGsm and telephony. Bit 0x02 of the contact flags wires the email button; bit 0x01
	 * wires SMS and call and allows WhatsApp when it is installed. Example: flags 0x01 with
	 * WhatsApp installed and useGsm "N" leave only the WhatsApp row.
	 */
	public void showContactOptions(View vv, String caption)
		{
		final View v = vv;
		final PopupDialog pd = new PopupDialog();
		pd.inflate(activity, R.layout.cu_list_item_dialog);
		View innerView = pd.getContentView();
		final PopupWindow popup = pd.createWindow();
		pd.setTitle(caption);
		
		innerView.findViewById(R.id.edit_btn_ll).setVisibility(View.GONE);
		innerView.findViewById(R.id.search_btn_ll).setVisibility(View.GONE);
		innerView.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		innerView.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);
		
		boolean useGsm = AppConfig.getConfigValue(activity,
				activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
		
		if(true!=useGsm || false==PhoneCapabilities.canMakeCalls(activity))
				innerView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		if(true!=useGsm || false==PhoneCapabilities.isTelephonyAvailable(activity))
			innerView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		
		
		int flags = ContactHelper.getContactFlags(userId, activity, dbHelper);
		if( 0 != (flags & 0x02) )
			{
			((Button) innerView.findViewById(R.id.email_btn)).setOnClickListener(new View.OnClickListener() 
				{
				@Override
				public void onClick(View v) 
					{
					onContactActionClick(v, popup);
					}
				});
			}
		else
			innerView.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		if(settings.getAsString(
				getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y")
			&& 0 != (flags & 0x01))
			{
			((Button) innerView.findViewById(R.id.sms_btn)).setOnClickListener(new View.OnClickListener() 
				{
				@Override
				public void onClick(View v) 
					{
					onContactActionClick(v, popup);
					}
				});
			((Button) innerView.findViewById(R.id.call_btn)).setOnClickListener(new View.OnClickListener() 
			{
			@Override
			public void onClick(View v) 
				{
				onContactActionClick(v, popup);
				}
			});
			}
		else
			{
			innerView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
			innerView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
			}
		
		if(WhatsAppDialogs.isWhatsAppInstalled(activity)
				&& 0 != (flags & 0x01))
			{
			innerView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			innerView.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() 
				{
				@Override
				public void onClick(View v) 
					{
					onContactActionClick(v, popup);
					}
				});
			}
		else
			innerView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		
		// No popup appears when none of the SMS, call and WhatsApp rows is still visible.
		if(innerView.findViewById(R.id.sms_btn_ll).getVisibility()!=View.VISIBLE
				&& innerView.findViewById(R.id.call_btn_ll).getVisibility()!=View.VISIBLE
				&& innerView.findViewById(R.id.whatsapp_ll).getVisibility()!=View.VISIBLE)
			return;
		
		pd.show(activity, v, ThemeUtils.getUiTheme(activity));
		}
	/**
	 * Closes the popup, reloads the customer row and acts on the pressed button; nothing happens
	 * when the row cannot be loaded.
	 */
	private void onContactActionClick(View v, PopupWindow popup) 
		{
		popup.dismiss();

		switch (v.getId()) 
			{
	    	case R.id.whatsapp_btn:
	    	case R.id.whatsapp_ll:
				{
				ContentValues row = ContactHelper.loadValues(userId, activity, dbHelper);
				if(null == row)
					break;
				String tel = row.getAsString(getApplicationContext().getResources().getString( R.string.tc_user_tel_no )).trim();
				String surname = ""+ row.getAsString( getString( R.string.tc_user_surname ) );
				// The WhatsApp display name is "surname name" when the surname is non-empty,
				// otherwise the empty surname.
				String displayName = !surname.isEmpty() ? surname + " " + row.getAsString( getString( R.string.tc_user_name ) ) : surname;
				WhatsAppDialogs.showWhatsAppDialog(activity, tel, displayName);
				}
			break;
			case R.id.sms_btn:
		    case R.id.call_btn:
				{
				ContentValues row = ContactHelper.loadValues(userId, activity, dbHelper);
				if(null == row)
					break;
				String tel = row.getAsString(getApplicationContext().getResources().getString( R.string.tc_user_tel_no )).trim();
				// Fills the simple message template: the first-name placeholder gets display-name
				// part 0, the name placeholder gets part 1, and the signature placeholder gets the
				// configured SMS signature.
				String msg = AppConfig.getConfigValue(activity,
						activity.getString( R.string.appCfg_msgSimpleTemplate ) )
						.replace(activity.getString(R.string.smsPattern_fname),
								ContactHelper.getDisplayName(activity, dbHelper, userId, 0))
						.replace(activity.getString(R.string.smsPattern_name),
								ContactHelper.getDisplayName(activity, dbHelper, userId, 1))
						.replace(activity.getString(R.string.smsPattern_signature),
								AppConfig.getConfigValue(activity, activity.getString(R.string.app_cfg_param_sms_sign)));

				if(v.getId() == R.id.email_btn)
					{
					String email = row.getAsString( activity.getString( R.string.tc_user_email ) ).trim();
					if(email.length()<4)
						return;
			    	Intent i = new Intent(Intent.ACTION_SEND);
			    	i.putExtra(Intent.EXTRA_EMAIL, new String[] { email } );
			    	i.putExtra(Intent.EXTRA_SUBJECT, " ... ?" );
			    	i.putExtra(Intent.EXTRA_TEXT, msg);
			    	i.setType("message/rfc822");
			    	startActivity(Intent.createChooser(i, getResources().getString(R.string.text_email)));
					}
				else
				if(v.getId() == R.id.sms_btn)
					{
					// Numbers shorter than four characters are ignored for both SMS and calls.
					if(tel.length()<4)
						return;
			    	PhoneCapabilities.sendSms(this, tel, msg, false);
					}
				else
					{
					if(tel.length()<4)
						return;
					PhoneCapabilities.makeCall(this, tel);
					}
				}	
			break;
			
			}
		}

	/**
	 * Looks up the servant row for the id and shows its icon with white text reading surname
	 * directly followed by name, so "Ann" and "Lee" show as "AnnLee". An unknown id returns early
	 * and leaves groupId unchanged; otherwise groupId becomes this id.
	 */
	private void showGroup(long servantId)
		{
		ContentValues servant = ServantIds.getServantById(servantId, activity, dbHelper);
		if(null==servant) return;
		((Button)activity.findViewById(R.id.customer_group_sel_btn)).setBackgroundResource(
			ServantIds.getServantIcon(activity, servant.getAsInteger(
					activity.getString(R.string.tc_servant_const_id))));
		((Button)activity.findViewById(R.id.customer_group_sel_btn)).setTextColor(Color.WHITE);
		((Button)activity.findViewById(R.id.customer_group_sel_btn)).setText(
				servant.getAsString(activity.getString(R.string.tc_servant_surname)) +
				servant.getAsString(activity.getString(R.string.tc_servant_name)));
		this.groupId = servantId;
		}
	}
