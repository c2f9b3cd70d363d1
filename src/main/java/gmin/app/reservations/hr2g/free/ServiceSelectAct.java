/*
 * Lets the user choose services for a reservation from the stored service table, adjust each
 * chosen service's price, and hand the choice back to the caller. onCreate fills the static
 * selectedServices list from the "svi" extra. onStart and onActivityResult redraw one row per
 * stored service through rebuildServiceRows, ticking those already in the list unless their id is
 * in uncheckedIds. The checkbox and price listeners update selectedServices and uncheckedIds, then
 * call updateTotals, which scans the checked rows to show the summed duration and price. OK
 * returns the checked rows as a string in the "svi" extra; the add button and row clicks open
 * ServiceEditAct.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.backup.ContactEntry;
import app.backup.DatabaseHelper;
import app.backup.DateTimeUtils;
import app.backup.AppConfig;
import app.backup.FooterAnimator;
import app.backup.ServiceInfo;
import app.backup.ServiceItemBuilder;
import app.backup.ServiceTable;
import app.backup.ThemeUtils;
import model.ServiceEntry;

public class ServiceSelectAct extends Activity
{
/**
 * Kept as a Context for the anonymous listeners below, where "this" would mean the listener
 * instead of the activity.
 */
Activity activity=this;
/**
 * Shown after every price; onCreate replaces it with a space plus the first token of the payment
 * units setting.
 */
String unitSuffix=" ";
private int rowHeight=48; 

private DatabaseHelper dbHelper;
private FooterAnimator footerAnimator;
/**
 * Static, so all instances of this activity share it; onCreate replaces it each time. Entries stay
 * here after their box is unchecked, so an edited price survives later redraws.
 */
private static ArrayList<ServiceEntry> selectedServices;
/**
 * Ids whose box was unchecked. rebuildServiceRows leaves these unticked even though their entry is
 * still in selectedServices; onServiceCheckChanged removes an id when its box is ticked again.
 */
private ArrayList<Long> uncheckedIds=new ArrayList<Long>();
private AppConfig appConfig;

/**
 * Carries the service id so the view scans in buildSelectionString and updateTotals can map a
 * ticked box back to its entry in selectedServices.
 */
class ServiceCheckBox extends CheckBox{
	private long serviceId;
	public ServiceCheckBox(Context context, long id){
		super(context);
		this.serviceId=id;
	}

	public long getServiceId(){return this.serviceId;}
}
private class ServiceRowLayout extends LinearLayout{
	private long serviceId;
	public ServiceRowLayout(Context context, long id){
		super(context);
		this.serviceId=id;
	}
}

/**
 * Walks each row under text_rows_ll, looks only at its direct children for a ServiceCheckBox, and
 * joins the ticked ones in on-screen order. The quantity field is always 1.
 */
private String buildSelectionString(){
	String selectionString="";
	for (int j = 0; j < ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildCount(); j++) {
		if (((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(j) instanceof LinearLayout) {
			LinearLayout crLayout = (LinearLayout) ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(j);
			for (int y = 0; y < crLayout.getChildCount(); y++) {
				if (crLayout.getChildAt(y) instanceof ServiceCheckBox) {
					if (((ServiceCheckBox) crLayout.getChildAt(y)).isChecked()) {
						long ckbId =((ServiceCheckBox) crLayout.getChildAt(y)).getServiceId();
						if(!selectionString.isEmpty()){
							selectionString+=",";
						}
						// Stays -1 when the ticked id has no entry in selectedServices, and that
						// -1 is then written into the string.
						double servPrice=-1f;
						int vDuration=0;
						for(ServiceEntry svi:selectedServices){
							if(svi.getServiceId()==ckbId){
								servPrice=svi.getPrice();
								vDuration=svi.getDuration();
								break;
							}
						}
						// For example, id 7 at price 25.5 gives "7:1:25.5"; two ticked rows give
						// "7:1:25.5,9:1:40.0".
						selectionString+=ckbId+ ":" + 1+":"+servPrice;
					}
				}
			}
		}
	}
	return selectionString;
}


/**
 * Called only by a checkbox listener, so it runs on user toggles and never on the initial ticking
 * in rebuildServiceRows, which happens before the listener is attached.
 */
private void onServiceCheckChanged(long svId, boolean isChecked){
	if(!isChecked){
		uncheckedIds.add(Long.valueOf(svId));
	}
	if(isChecked){
		uncheckedIds.remove(Long.valueOf(svId));
		boolean hasId=false;
		for (ServiceEntry svi:selectedServices ){
			if(svi.getServiceId()==svId){ hasId=true;break;
			}
		}
		if(hasId==false){
			// Placeholder of duration 0 and price -1. If the table lookup below throws, it keeps
			// those values and is still added.
			ServiceEntry nwService=new ServiceEntry(svId,0,-1f);
			try{nwService.setPrice(ServiceTable.loadServiceValues(svId,activity,dbHelper).getAsDouble(getString(R.string.tc_srvc_price)));
				nwService.setDuration(ServiceTable.loadServiceValues(svId,activity,dbHelper).getAsInteger(getString(R.string.tc_srvc_def_dur_mins))); }catch(Exception ex){}
			selectedServices.add(nwService);
		}
	}
	updateTotals();
}	

/**
 * Only the string built by buildSelectionString reaches the caller, under the "svi" key.
 */
private void confirmSelection(){
	ContentValues newReservationValues=new ContentValues();
	newReservationValues.put(activity.getString(R.string.tc_rsv_srvcs),buildSelectionString());
	Intent mIntent = new Intent();
	mIntent.putExtra("svi", this.buildSelectionString());
	setResult(RESULT_OK, mIntent);
	finish();
}

/**
 * Clears both row containers and rebuilds everything from the table, so it can be called any
 * number of times. Durations in selectedServices are reset to each service's stored default along
 * the way. It ends with updateTotals, which reads the new rows.
 */
private void rebuildServiceRows(){
	LinearLayout.LayoutParams servicesLlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
	LinearLayout.LayoutParams.WRAP_CONTENT);
	servicesLlParams.setMargins(0,0,0,0);
	servicesLlParams.gravity=Gravity.CENTER_VERTICAL;
	LinearLayout.LayoutParams cellCbLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	LinearLayout.LayoutParams.WRAP_CONTENT);
	cellCbLayoutParams.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
		activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)*2,
		activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
		activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)*2);
	cellCbLayoutParams.gravity=Gravity.CENTER_VERTICAL;
	LinearLayout.LayoutParams chbParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	LinearLayout.LayoutParams.WRAP_CONTENT);
	chbParams.gravity=Gravity.CENTER_VERTICAL;
	chbParams.setMargins((int)(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)*1.3f),0,(int)(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)*1.3f),0);
	LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(1,
	LinearLayout.LayoutParams.WRAP_CONTENT);
	cellParams.setMargins(0,0,0,0);
	cellParams.gravity=Gravity.CENTER_VERTICAL;
	((LinearLayout) findViewById(R.id.qty_rows_ll)).removeAllViews();
	((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();
	
	int resCheckBoxBgId=ThemeUtils.getThemeAttrResourceId(activity,R.attr.cb_custom);
	// Every stored service gets a row, whether or not it is selected.
	List<ContactEntry> services=ServiceTable.loadAllServices(activity,dbHelper);
	for(ContactEntry nextService:services){
		final ServiceCheckBox serviceCb=new ServiceCheckBox(activity,nextService.getId());
		serviceCb.setButtonDrawable(resCheckBoxBgId);
		serviceCb.setPadding(0,0,0,0);
		// Ticked only if the id is in the list and has not been unchecked since.
		for(ServiceEntry svi:selectedServices ){
			if(svi.getServiceId()==nextService.getId() && !uncheckedIds.contains(Long.valueOf(nextService.getId()))){
				serviceCb.setChecked(true);break;
			}
		}
		// A disabled service (enabled column 0) is forced off and cannot be toggled, even if the
		// incoming selection held it. The listener is not attached yet, so uncheckedIds is not
		// touched here.
		if(nextService.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled))==0){
			serviceCb.setChecked(false);
			serviceCb.setEnabled(false);
		}
		serviceCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {							
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				onServiceCheckChanged(serviceCb.getServiceId(),isChecked);
			}
		});
		CheckBox cellCb=new CheckBox(activity);
		cellCb.setButtonDrawable(resCheckBoxBgId);
		cellCb.setMaxWidth(1);
		cellCb.setPadding(0,0,0,0);
		TextView cellName=new TextView(activity); 
		ThemeUtils.setTextViewStyle(activity,cellName, R.style.textInput_style);
		cellName.setTextColor(ThemeUtils.getThemeAttrColor(activity,R.attr.textWhiteColor));
		if(nextService.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled))==0)
			cellName.setTextColor(ThemeUtils.getThemeAttrColor(activity,R.attr.textGrayColor));
		cellName.setSingleLine();
		cellName.setText(nextService.getValues().getAsString(activity.getString(R.string.tc_srvc_name)));
		// The row always shows the stored default duration, and any matching list entry is
		// overwritten with it, so totals use stored durations, not those parsed from the extra.
		int vDuration=nextService.getValues().getAsInteger(activity.getString(R.string.tc_srvc_def_dur_mins)); 
		for(int i=0; i<selectedServices.size(); i++){
			if(selectedServices.get(i).getServiceId()==nextService.getId()){
				selectedServices.get(i).setDuration(vDuration);
				break;
			}
		}

		// Example: 90 minutes gives hours 1 and minutes 30, producing the hours text, two spaces,
		// "30", a space and the minutes unit. 45 gives only the minutes part with a leading space,
		// and 0 gives an empty string.
		int vHours=vDuration/60;
		String strDuration="";
		if(vHours>0){
			strDuration+=vHours+activity.getString(R.string.text_unit_hours);
		}
		int vMins=vDuration%60;
		if(vMins>0){
			if(!strDuration.isEmpty()){strDuration+=" ";}
			strDuration+=" "+vMins;
			strDuration+=" "+activity.getString(R.string.text_unit_minutes);
		}
		TextView cellDuration=new TextView(activity);
		ThemeUtils.setTextViewStyle(activity,cellDuration, R.style.textInput_style);
		cellDuration.setTextColor(ThemeUtils.getThemeAttrColor(activity,R.attr.textColor_r2));
		cellDuration.setSingleLine();
		cellDuration.setText("  "+strDuration+"  ");
		// A price from the list wins; -1 (no entry, or a price never loaded) falls back to the
		// stored price.
		double vPrice=-1f;
		for(ServiceEntry svi:selectedServices){
			if(svi.getServiceId()==nextService.getId()){
				vPrice=svi.getPrice();
				break;
			}
		}
		if(vPrice==-1f){vPrice=nextService.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price));}
		final String priceFormat;
	    // A fractional price such as 12.5 is shown with two decimals; a whole price such as 30 is
	    // shown with none.
	    if(vPrice%1 != 0)
	        priceFormat=("%.2f");
	    else
	    	priceFormat=("%.0f");			

		
		final EditText cellPrice=new EditText(activity); 
		cellPrice.setBackgroundResource(ThemeUtils.getThemeAttrResourceId(activity,R.attr.textInputBackground));
		ThemeUtils.setTextViewStyle(activity,cellPrice, R.style.textInput_style);
		
		cellPrice.setTextColor(ThemeUtils.getThemeAttrColor(activity,R.attr.textColor_r3));
		cellPrice.setSingleLine();
		// Set before the TextWatcher is added, so this initial text does not write back into the
		// list or trigger updateTotals.
		cellPrice.setText("  "+String.format(priceFormat,vPrice));
		try{
			// Blue marks a price that differs from the stored one. If the lookup throws, the color
			// set above stays.
			if(vPrice!=nextService.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price))){
				cellPrice.setTextColor(ThemeUtils.getThemeAttrColor(activity,R.attr.textBlueColor));
			}else{
				cellPrice.setTextColor(ThemeUtils.getThemeAttrColor(activity,R.attr.textColor_r3));
			}
		}catch(Exception ex){}
		cellPrice.setMinEms(3);
		cellPrice.setGravity(Gravity.CENTER);
		cellPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		cellPrice.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try{
					// The text is parsed with a comma taken as a decimal point. Unparsable or
					// empty text is ignored, so the last valid price stays in the list. An id not
					// yet in the list is added as an unchecked entry.
					double vPrice=Double.parseDouble(s.toString().replace(",","."));
					boolean hasId=false;
					for(int i=0; i<selectedServices.size(); i++){
						if(selectedServices.get(i).getServiceId()==nextService.getId()) {
							selectedServices.get(i).setPrice(vPrice); 
							hasId=true;
							break;
						}
					}
					if(!hasId){
						uncheckedIds.add(Long.valueOf(nextService.getId()));
						selectedServices.add(new ServiceEntry(nextService.getId(),vDuration,vPrice));
					}
					updateTotals();
				}catch(Exception ex){;}
			}
			@Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			@Override
		    public void onTextChanged(CharSequence s, int start, int before, int count){
				// Recolors as the user types, using the same comparison as the initial coloring.
				// Text that cannot be parsed leaves the color unchanged.
				try{
				double vPrice=Double.parseDouble(s.toString().replace(",",".")); 
				if(vPrice!=nextService.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price))) {
					cellPrice.setTextColor(ThemeUtils.getThemeAttrColor(activity,R.attr.textBlueColor));
				}else{
					cellPrice.setTextColor(ThemeUtils.getThemeAttrColor(activity,R.attr.textColor_r3));
				}
				}catch(Exception ex){;}
			}
		});
		cellPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (!hasFocus) {
	            	// The price is shown with a comma once focus leaves. setText fires the watcher
	            	// again, and the comma is turned back into a point before parsing, so the
	            	// stored price does not change.
	            	cellPrice.setText(cellPrice.getText().toString().replace(".",","));
	            }
	        }
	    });
		
		
		TextView cellCurrency=new TextView(activity); 
		ThemeUtils.setTextViewStyle(activity,cellCurrency, R.style.textInput_style);
		cellCurrency.setTextColor(ThemeUtils.getThemeAttrColor(activity,R.attr.textColor_r3));
		cellCurrency.setSingleLine();
		cellCurrency.setText(unitSuffix);
		// The row id is stored but not read here. The tappable part is serviceSubRl; the checkbox
		// sits outside it.
		ServiceRowLayout serviceRl=new ServiceRowLayout(activity,nextService.getId());
		serviceRl.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
		serviceRl.setLayoutParams(relativeParams);
		serviceRl.setPadding(0,0,0,0);
		ServiceRowLayout serviceSubRl=new ServiceRowLayout(activity,nextService.getId()); 
		serviceSubRl.setOrientation(LinearLayout.HORIZONTAL);
		serviceSubRl.setLayoutParams(relativeParams);
		serviceSubRl.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0,activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
		serviceSubRl.setBackgroundResource(R.drawable.td_row_selector);
		serviceSubRl.addView(cellName,cellCbLayoutParams);
		serviceSubRl.addView(cellDuration,cellCbLayoutParams);
		serviceSubRl.addView(cellPrice,cellCbLayoutParams);
		serviceSubRl.addView(cellCurrency,cellCbLayoutParams);
		serviceSubRl.addView(cellCb,cellParams);

		LinearLayout service_ll=new LinearLayout(activity);
		service_ll.setOrientation(LinearLayout.HORIZONTAL);
		service_ll.setLayoutParams(relativeParams); 
		// The checkbox must stay a direct child of service_ll, because the scans in
		// buildSelectionString and updateTotals look only one level below each row.
		service_ll.addView(serviceCb,chbParams);
		service_ll.addView(serviceSubRl,servicesLlParams);
		((LinearLayout) findViewById(R.id.text_rows_ll)).addView(service_ll,servicesLlParams);
		// Opens the editor for this row's service; a RESULT_OK return triggers a full redraw.
		serviceSubRl.setOnClickListener(new LinearLayout.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openServiceEdit = new Intent(activity, ServiceEditAct.class);
				openServiceEdit.putExtra("id", nextService.getId());
				startActivityForResult(openServiceEdit, 20392);
			}
		});
	}
	updateTotals();
}

/**
 * Repeats the row scan of buildSelectionString, summing the durations of ticked entries, and hands
 * the built string to ServiceItemBuilder for the price total.
 */
private void updateTotals(){
	ServiceItemBuilder serviceBuilder=new ServiceItemBuilder();
	String totalText="";
	int vDuration=0;
	// The checked rows as "id:1:price" joined by commas, as in buildSelectionString.
	String selectionString="";
	for (int j = 0; j < ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildCount(); j++) {
		if (((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(j) instanceof LinearLayout) {
			LinearLayout crLayout = (LinearLayout) ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(j);
			for (int y = 0; y < crLayout.getChildCount(); y++) {
				if (crLayout.getChildAt(y) instanceof ServiceCheckBox) {
					if (((ServiceCheckBox) crLayout.getChildAt(y)).isChecked()) {
						long ckbId =((ServiceCheckBox) crLayout.getChildAt(y)).getServiceId();
						// Starts at 0 here rather than -1, so a ticked id with no list entry adds
						// nothing to the duration and sends price 0.
						double servPrice=0f;
						for(ServiceEntry svi:ServiceSelectAct.selectedServices){
							if(svi.getServiceId()==ckbId){
								vDuration+=svi.getDuration();
								servPrice=svi.getPrice();
								break;
							}
						}						

						if(!selectionString.isEmpty()){
							selectionString+=",";
						}
						selectionString+=ckbId+ ":" +1+":"+servPrice;
					}
				}
			}
		}
	}
	if(!selectionString.isEmpty()){
		// Only the item named "S00R00U00N" supplies the total. If none is returned, or nothing is
		// ticked, the price text stays empty.
		List<ServiceInfo> priceInfos=serviceBuilder.buildServiceItems(activity,dbHelper,selectionString);
		for(ServiceInfo nfo:priceInfos){
			if(nfo.getName().equals("S00R00U00N")){
				totalText=nfo.getNote();
			}
		}
	}
	((TextView) findViewById(R.id.sum_time_tv)).setText(DateTimeUtils.formatDuration(activity, vDuration));
	// Keeps the text after the first "/". If there is no "/", indexOf gives -1, the start becomes
	// 0, and the whole note is kept.
	totalText=totalText.substring(totalText.indexOf("/")+1);
	((TextView) findViewById(R.id.sum_price_tv)).setText(totalText);
}

/**
 * The request code is not checked; any RESULT_OK reply redraws the rows so added or edited
 * services appear.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent returnValue)
{
	super.onActivityResult(requestCode, resultCode, returnValue);
	if (resultCode != Activity.RESULT_OK) {return;}
	rebuildServiceRows();
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	ThemeUtils.applyUiTheme(activity);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.service_select_act); 

	// Initialize our database connection
	dbHelper = new DatabaseHelper(getApplicationContext());
	appConfig = new AppConfig(getApplicationContext());
	// The incoming string is parsed into entries. Missing prices (-1) are then filled from the
	// table, and every duration is reloaded from it; a lookup that throws leaves the parsed value
	// in place.
	if(getIntent().hasExtra("svi") && !getIntent().getStringExtra("svi").isEmpty()){
		selectedServices=AppointmentDb.parseServices(getIntent().getStringExtra("svi"));
		for(int x=0; x<selectedServices.size(); x++){
			if(selectedServices.get(x).getPrice()==-1f){ 
				try{selectedServices.get(x).setPrice(ServiceTable.loadServiceValues(selectedServices.get(x).getServiceId(),activity,dbHelper).getAsDouble(getString(R.string.tc_srvc_price)));}
				catch(Exception ex){}
			}
			try{selectedServices.get(x).setDuration(ServiceTable.loadServiceValues(selectedServices.get(x).getServiceId(),activity,dbHelper).getAsInteger(getString(R.string.tc_srvc_def_dur_mins)));}catch(Exception ex){}
		}			
	}else{
		selectedServices=new ArrayList<ServiceEntry>();
	}
	// The setting is trimmed and split on commas or spaces, and the first token is kept; for
	// example "EUR, USD" gives " EUR".
	unitSuffix=" "+ AppConfig.getConfigValue(activity,activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
	findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent openServiceEdit = new Intent(activity, ServiceEditAct.class);
			// Uses the same request code as a row click, with -1 in place of an existing service
			// id.
			openServiceEdit.putExtra("id", new Long(-1));
			startActivityForResult(openServiceEdit, 20392);
		}
	});
	findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			confirmSelection();
		}
	});

	footerAnimator = new FooterAnimator();
	footerAnimator.setupFooterMenu(activity);

	}
	

/**
 * Closes the helper opened in onCreate; the null check covers a destroy that happens before
 * onCreate has assigned it.
 */
@Override
protected void onDestroy()
{
	// Close database connection
	SQLiteOpenHelper helper = dbHelper;
	if (helper != null)
	{
		helper.close();
	}
	super.onDestroy();
}

@Override
protected void onPause() {
	super.onPause();
}

@Override
protected void onResume() {
	super.onResume();
}

/**
 * Redraws on every start, so the rows reflect the table each time the activity becomes visible
 * again.
 */
@Override
protected void onStart()
{
	super.onStart();
	rebuildServiceRows();
	}

}
