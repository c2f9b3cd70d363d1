/*
 * Creates or edits a single service record holding a name, note, price, enabled flag and default
 * duration, then returns to the caller. The "id" extra picks the mode: -1 means a new service, and
 * any other value loads that record in onStart. The duration is chosen in an ItemListDialog, which
 * reports the tapped button to durationCallback; that callback stores the minutes in durationMins
 * and updates the button label. OK validates the fields and then inserts or updates through
 * ServiceTable. Delete goes through a confirm dialog and deleteCallback. Both finish with
 * RESULT_OK, and cancel finishes with RESULT_CANCELED.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.backup.DatabaseHelper;
import app.backup.AppConfig;
import app.backup.DeleteConfirmDialog;
import app.backup.FooterAnimator;
import app.backup.ItemListDialog;
import app.backup.ServiceTable;
import app.backup.ThemeUtils;

public class ServiceEditAct extends Activity {
    private FooterAnimator footerAnimator;
    Activity activity = this;
    private DatabaseHelper database;
    /**
     * -1 means no duration is chosen yet, and OK refuses to save while it stays -1.
     */
    private int durationMins=-1;
    /**
     * -1 marks a new service: the delete button is hidden and OK inserts instead of updating.
     */
    private long serviceId=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyUiTheme(activity);
        // Both the theme and the no-title window feature are applied before setContentView, which
        // requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.service_edit_act);

        database = new DatabaseHelper(getApplicationContext());

        serviceId = getIntent().getLongExtra("id",-1);

        findViewById(R.id.duration_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog passes the id of the tapped duration button to durationCallback in
                // msg.arg1.
                ItemListDialog.showItemList(activity,
                        v,
                        activity.getString(R.string.text_reserv_duration),
                        ItemListDialog.MODE_AUTO_DURATION,
                        durationCallback);
            }
        });

        ((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction(v.getId());
            }
        });
        // Delete button displayed only when editing existing item
        if (serviceId!=-1){
            ((ImageButton)findViewById(R.id.delete_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion happens only through deleteCallback, and only when the dialog reports
                    // the ok_btn id.
                    DeleteConfirmDialog.showDeleteDialog(v, "?", "", deleteCallback,false);
                }
            });
        } else {
            ((ImageButton)findViewById(R.id.delete_btn)).setVisibility(View.GONE);
        }
        ((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Setup app footer
        footerAnimator = new FooterAnimator();
        // The footer menu is set up after the content view exists, since it works on this
        // activity's layout.
        footerAnimator.setupFooterMenu(activity);
   }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fields are refilled each time the activity becomes visible; the durationMins check
        // in loadService keeps a duration the user has already picked.
        loadService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onDestroy() {
        if (database!=null) {
            database.close();
        }
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////
    // Data retrieval and storing methods
    ////////////////////////////////////////////////////////////////////////

    private void loadService() {
        // A new service only gets the price "0" and the payment unit label.
        if (serviceId!=-1) {
            ContentValues serviceValues = ServiceTable.loadServiceValues(serviceId, activity,database);
            // A record that cannot be found leaves the fields empty and also skips the payment
            // unit label, because the method returns here.
            if (serviceValues==null || serviceValues.size() == 0) {
                return;
            }
            // Bind data
            ((EditText) findViewById(R.id.item_name)).setText(serviceValues.getAsString(activity.getString(R.string.tc_srvc_name)));
            ((EditText) findViewById(R.id.item_descr)).setText(serviceValues.getAsString(activity.getString(R.string.tc_srvc_note)));

            // Whole prices are shown without decimals and others with two, e.g. 25.0 becomes "25"
            // and 12.5 becomes "12.50". String.format uses the default locale, so the separator
            // may be a comma; handleAction turns a comma back into a dot.
            double srvPrice = serviceValues.getAsDouble(activity.getString(R.string.tc_srvc_price));
            String priceFormat="";
            if (srvPrice%1==0) {
                priceFormat="%.0f";
            } else {
                priceFormat="%.2f";
            }
            ((EditText) findViewById(R.id.price_et)).setText(String.format(priceFormat,srvPrice));

            // The enabled flag is stored as an integer: 0 leaves the box unticked and any other
            // value ticks it.
            if (serviceValues.getAsInteger(activity.getString(R.string.tc_srvc_enabled))==0) {
                ((CheckBox) findViewById(R.id.isEnabled_cb)).setChecked(false);
            } else {
                ((CheckBox) findViewById(R.id.isEnabled_cb)).setChecked(true);
            }

            // The stored duration is used only when the user has not picked one, so a choice made
            // before a restart of onStart is kept.
            if (durationMins==-1) {
                durationMins = serviceValues.getAsInteger(activity.getString(R.string.tc_srvc_def_dur_mins));
            }
            updateDurationLabel();
        } else{
            ((EditText) findViewById(R.id.price_et)).setText("0");
        }

        /**
         * Units of payment
         */
        String paymentUnit = " "+ AppConfig.getConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
        if (paymentUnit!=null && !paymentUnit.isEmpty()){
            ((TextView)findViewById(R.id.price_unit_tv)).setText(paymentUnit);
        }
    }


    // Reservation duration
    Handler.Callback durationCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each known button id maps to a fixed number of minutes; any other id leaves
            // durationMins and the label unchanged.
            switch (msg.arg1) {
                case R.id.btn_rsvDur_5min:
                    durationMins = 5;
                    break;
                case R.id.btn_rsvDur_10min:
                    durationMins = 10;
                    break;
                case R.id.btn_rsvDur_15min:
                    durationMins = 15;
                    break;
                case R.id.btn_rsvDur_20min:
                    durationMins = 20;
                    break;
                case R.id.btn_rsvDur_30min:
                    durationMins = 30;
                    break;
                case R.id.btn_rsvDur_45min:
                    durationMins = 45;
                    break;
                case R.id.btn_rsvDur_1h:
                    durationMins = 60;
                    break;
                case R.id.btn_rsvDur_1h5:
                    durationMins = 90;
                    break;
                case R.id.btn_rsvDur_2h:
                    durationMins = 120;
                    break;
                case R.id.btn_rsvDur_2h5:
                    durationMins = 150;
                    break;
                case R.id.btn_rsvDur_3h:
                    durationMins = 180;
                    break;
                case R.id.btn_rsvDur_3h5:
                    durationMins = 210;
                    break;
                case R.id.btn_rsvDur_4h:
                    durationMins = 240;
                    break;
                case R.id.btn_rsvDur_4h5:
                    durationMins = 270;
                    break;
                case R.id.btn_rsvDur_5h:
                    durationMins = 300;
                    break;
                case R.id.btn_rsvDur_6h:
                    durationMins = 360;
                    break;
                case R.id.btn_rsvDur_7h:
                    durationMins = 420;
                    break;
                case R.id.btn_rsvDur_8h:
                    durationMins = 480;
                    break;
                case R.id.btn_rsvDur_10h:
                    durationMins = 600;
                    break;
                case R.id.btn_rsvDur_12h:
                    durationMins = 720;
                    break;
                default:
                    return true;
            }
            updateDurationLabel();
            return true;
        }
    };

    /**
     * Maps durationMins back to its label text; a value outside the listed minutes, including -1,
     * leaves the button text as it is.
     */
    private void updateDurationLabel() {
        int stringResId = -1;
        switch(durationMins){
            case 5: stringResId=R.string.text_rsvDur_5min;break;
            case 10: stringResId=R.string.text_rsvDur_10min;break;
            case 15: stringResId=R.string.text_rsvDur_15min;break;
            case 20: stringResId=R.string.text_rsvDur_20min;break;
            case 30: stringResId=R.string.text_rsvDur_30min;break;
            case 45: stringResId=R.string.text_rsvDur_45min;break;
            case 60: stringResId=R.string.text_rsvDur_1h;break;
            case 90: stringResId=R.string.text_rsvDur_1h5;break;
            case 120: stringResId=R.string.text_rsvDur_2h;break;
            case 150: stringResId=R.string.text_rsvDur_2h5;break;
            case 180: stringResId=R.string.text_rsvDur_3h;break;
            case 210: stringResId=R.string.text_rsvDur_3h5;break;
            case 240: stringResId=R.string.text_rsvDur_4h;break;
            case 270: stringResId=R.string.text_rsvDur_4h5;break;
            case 300: stringResId=R.string.text_rsvDur_5h;break;
            case 360: stringResId=R.string.text_rsvDur_6h;break;
            case 420: stringResId=R.string.text_rsvDur_7h;break;
            case 480: stringResId=R.string.text_rsvDur_8h;break;
            case 600: stringResId=R.string.text_rsvDur_10h;break;
            case 720: stringResId=R.string.text_rsvDur_12h;break;
        }
        if (stringResId==-1){
            return;
        }
        ((Button)activity.findViewById(R.id.duration_btn)).setText(activity.getString(stringResId));
    }


    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any other result from the confirm dialog leaves the service untouched and keeps the
            // screen open.
            if (msg.arg1!= R.id.ok_btn){
                return false;
            }
            // Only a stored service can be deleted; the caller then gets RESULT_OK.
            if (serviceId != -1) {
                // Delete the service
                ServiceTable.deleteById(serviceId,activity,database);
                // Exit and return
                setResult(RESULT_OK);
                finish();
            }
            return false;
        }
    };

    private void handleAction(int viewId) {
        ContentValues serviceValues = new ContentValues();

        // This branch deletes without the confirm dialog. The listeners shown call handleAction
        // only from ok_btn.
        if (viewId == R.id.delete_btn){
            ServiceTable.deleteById(serviceId,activity,database);
        }
        else if (viewId == R.id.ok_btn){
            // When the name is empty, a short message appears and the screen stays open without
            // saving.
            if (((EditText) findViewById(R.id.item_name)).getText().toString()==null ||
                    ((EditText) findViewById(R.id.item_name)).getText().toString().isEmpty()){
                ThemeUtils.showTimedMessage(activity, getString(R.string.text_itemName).replace(":","")+" !");
                return;
            }
            if (durationMins==-1){
                ThemeUtils.showTimedMessage(activity, getString(R.string.text_reserv_duration).replace(":","")+" !");
                return;
            }
            serviceValues.put(getResources().getString(R.string.tc_srvc_name), ((EditText) findViewById(R.id.item_name)).getText().toString().trim());
            serviceValues.put(getResources().getString(R.string.tc_srvc_note), ((EditText) findViewById(R.id.item_descr)).getText().toString().trim());
            serviceValues.put(getResources().getString(R.string.tc_srvc_def_dur_mins), durationMins);

            // An empty or unparsable price is saved as 0, and a comma is read as the decimal
            // point, so "12,50" is stored as 12.5.
            double price=0;
            if (((EditText) findViewById(R.id.price_et)).getText().toString()!=null &&
                !((EditText) findViewById(R.id.price_et)).getText().toString().isEmpty()
            ){
                try {
                    price = Double.parseDouble(((EditText) findViewById(R.id.price_et)).getText().toString().replace(",","."));
                } catch (Exception e) {

                }
            }
            serviceValues.put(getResources().getString(R.string.tc_srvc_price),price);
            // The checkbox state is stored as 1 or 0, matching the integer read in loadService.
            serviceValues.put(getResources().getString(R.string.tc_srvc_enabled), ((CheckBox) findViewById(R.id.isEnabled_cb)).isChecked() ? 1 : 0);

            // The id from the intent decides between an insert and an update of that record.
            if (serviceId==-1) {
                ServiceTable.insertService(serviceValues, activity, database);
            } else {
                ServiceTable.updateService(serviceId, serviceValues, activity, database);
            }

        }
        // Reached only after a delete or a successful save; the validation failures above return
        // early without finishing.
        setResult(RESULT_OK);
        finish();
    }

}
