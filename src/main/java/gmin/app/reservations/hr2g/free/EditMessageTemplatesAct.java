/*
 * Edits one of five stored SMS templates, chosen by the integer intent extra "md" (0 to 4).
 * onCreate sets the header text for that type and hides the date, duration and GPS placeholder
 * rows for type 0. It wires buttons that insert placeholder tokens at the cursor, then loads the
 * current template text for the type into the field. The OK button writes the trimmed text under
 * the matching AppConfig key and finishes; Cancel finishes without writing anything. If "md" is
 * missing, onCreate returns right after setContentView, so the layout shows with no listeners, no
 * loaded text and no footer menu.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import app.backup.AppConfig;
import app.backup.FooterAnimator;
import app.backup.ThemeUtils;

/**
 * Each template type maps to one config key, and the same mapping appears three times: the header,
 * the loading of the text and the saving. Adding a type means extending all three chains in
 * onCreate.
 */
public class EditMessageTemplatesAct extends Activity {

    // variables to hold external sms templates store instance
    private AppConfig templateStore;

    // variables to hold SMS templete types
    private int templateType;

    /**
     * Built and set up at the end of onCreate, so it stays null when onCreate returns early
     * because "md" is missing.
     */
    private FooterAnimator helper;

    // variables to hold original Activity
    Activity activity= EditMessageTemplatesAct.this;



    /**
     * Only delegates to the superclass; this screen starts no activity for a result and handles
     * none here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set activity theme
        ThemeUtils.applyUiTheme(activity);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.edit_msg_templates_act);

        // retrieve SMS template type data from intent bundle - mandatory
        if((templateType= getIntent().getIntExtra("md", -1))==-1) return;

        // templates store instance initialization
        templateStore= new AppConfig(activity);


        // accept button click method
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {
            // The result is set to RESULT_OK before the type is checked. For a type outside 0 to
            // 4, such as 5, no key is written and the final else returns before finish, so the
            // screen stays open with RESULT_OK already set.
            public void onClick(View view) {

                // input control
                if(((EditText) findViewById(R.id.sms_text))
                        .getText().toString()==null) return;
                // An empty field leaves the screen open and stores nothing. Text of only spaces
                // passes this check and is saved as an empty string after trim.
                if(((EditText) findViewById(R.id.sms_text))
                        .getText().toString().isEmpty()) return;


                // close activity with result to store field data
                setResult(RESULT_OK);

                // store SMS pattern according to SMS template type value
                if(templateType == 2){
                    // store reminder template
                    AppConfig.setConfigValue(activity,
                            activity.getString(R.string.appCfg_msgRmdTemplate),
                            ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
                } else {
                    // Type 0 is checked only after type 2, so the order of tests differs from the
                    // numbers. Each branch trims the field again when it reads it.
                    if(templateType == 0) {
                        // store simple template
                        AppConfig.setConfigValue(activity,
                                activity.getString(R.string.appCfg_msgSimpleTemplate),
                                ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
                    } else {
                        // Type 1 is the extended template, which can use the date, duration and
                        // GPS tokens.
                        if(templateType == 1) {
                            // store extended template
                            AppConfig.setConfigValue(activity,
                                    activity.getString(R.string.appCfg_msgExtTemplate),
                                    ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
                        } else {
                            // Type 3 holds the text for a confirmation on a newly created
                            // reservation.
                            if(templateType == 3) {
                                // store reservation created confirmation template
                                AppConfig.setConfigValue(activity,
                                        activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate),
                                        ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
                            } else {
                                // Type 4 holds the text for a confirmation on a cancelled
                                // reservation. Any other value reaches the else return, which
                                // skips finish.
                                if(templateType == 4) {
                                    // store reservation cancelled confirmation template
                                    AppConfig.setConfigValue(activity,
                                            activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate),
                                            ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
                                } else return;
                            }
                        }
                    }
                }

                // close activity
                finish();

            }
        });

        // cancel button click method
        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new OnClickListener() {
            // Leaves the stored template as it was, because no setConfigValue call runs on this
            // path.
            public void onClick(View view) {

                // close activity with result to keep field data
                setResult(RESULT_CANCELED);

                // close activity
                finish();

            }
        });


        // SMS templates pattern button filler service
        if(templateType==2) ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_ReminderPattern));
        else if(templateType==0) {
            ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SimplePattern));
            ((TableRow) findViewById(R.id.pattern_date_tr)).setVisibility(View.GONE);
            ((TableRow) findViewById(R.id.pattern_duration_tr)).setVisibility(View.GONE);
            ((TableRow) findViewById(R.id.pattern_gpslocation_tr)).setVisibility(View.GONE);
        }
        else if(templateType==1) ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_ExtendedPattern));
        else if(templateType==3) ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SMSonCreatedAppointmentC));
        else if(templateType==4) ((TextView) findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SMSonCancelledAppointmentC));

        // pattern full name button click method
        ((Button) findViewById(R.id.pattern_fname_btn)).setOnClickListener(new OnClickListener() {
            // The token is inserted at the selection start with a space on each side. For example,
            // with the text "Hi" and the cursor at 2, the field becomes "Hi " followed by the
            // token and a trailing space.
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.sms_text)).getText().insert(
                        ((EditText) findViewById(R.id.sms_text)).getSelectionStart(),
                        " "+activity.getString(R.string.smsPattern_fname)+" ");
            }
        });

        // pattern name button click method
        ((Button) findViewById(R.id.pattern_name_btn)).setOnClickListener(new OnClickListener() {
            // Works like the full name button, inserting the name token at the cursor with a space
            // on each side.
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.sms_text)).getText().insert(
                        ((EditText) findViewById(R.id.sms_text)).getSelectionStart(),
                        " "+activity.getString(R.string.smsPattern_name)+" ");
            }
        });

        // following buttons for all templates except the simple one
        if(templateType!=0) {
            // pattern date button click method
            ((Button) findViewById(R.id.pattern_date_btn)).setOnClickListener(new OnClickListener() {
                // These three listeners are attached only when the type is not 0. For type 0 their
                // rows were already set to GONE above, so those buttons stay hidden and unwired.
                @Override
                public void onClick(View view) {
                    ((EditText) findViewById(R.id.sms_text)).getText().insert(
                            ((EditText) findViewById(R.id.sms_text)).getSelectionStart(),
                            " " + activity.getString(R.string.smsPattern_date) + " ");
                }
            });

            // pattern duration button click method
            ((Button) findViewById(R.id.pattern_duration_btn)).setOnClickListener(new OnClickListener() {
                // Inserts the duration token at the cursor, padded by spaces like the other
                // tokens.
                @Override
                public void onClick(View view) {
                    ((EditText) findViewById(R.id.sms_text)).getText().insert(
                            ((EditText) findViewById(R.id.sms_text)).getSelectionStart(),
                            " " + activity.getString(R.string.smsPattern_duration) + " ");
                }
            });

            // pattern GPS location button click method
            ((Button) findViewById(R.id.pattern_gpslocation_btn)).setOnClickListener(new OnClickListener() {
                // Inserts the GPS location token at the cursor, padded by spaces like the other
                // tokens.
                @Override
                public void onClick(View view) {
                    ((EditText) findViewById(R.id.sms_text)).getText().insert(
                            ((EditText) findViewById(R.id.sms_text)).getSelectionStart(),
                            " " + activity.getString(R.string.smsPattern_gpsLocation) + " ");
                }
            });
        }

        // pattern signature button click method
        ((Button) findViewById(R.id.pattern_signature_btn)).setOnClickListener(new OnClickListener() {
            // Wired for every type, like the name buttons, and inserted at the cursor in the same
            // padded form.
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.sms_text)).getText().insert(
                        ((EditText) findViewById(R.id.sms_text)).getSelectionStart(),
                        " "+activity.getString(R.string.smsPattern_signature)+" ");
            }
        });


        // SMS templates field filler
        String body="";
        // body starts as "", so a type with no matching branch shows an empty field. This uses the
        // static AppConfig.getConfigValue, not the templateStore instance.
        if(templateType==2) body= AppConfig.getConfigValue(activity,activity.getString(R.string.appCfg_msgRmdTemplate));
        else if(templateType==0) body= AppConfig.getConfigValue(activity,activity.getString(R.string.appCfg_msgSimpleTemplate));
        else if(templateType==1) body= AppConfig.getConfigValue(activity,activity.getString(R.string.appCfg_msgExtTemplate));
        else if(templateType==3) body= AppConfig.getConfigValue(activity,activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
        else if(templateType==4) body= AppConfig.getConfigValue(activity,activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
        ((EditText) findViewById(R.id.sms_text)).setText(body);


        //---------enable sliding menu footer animator
        helper= new FooterAnimator();
        // Runs last, after every view has its listener and text.
        helper.setupFooterMenu(activity);

    }


    /**
     * Only delegates to the superclass; the template text is loaded once in onCreate, not again
     * here.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }


    /**
     * Only delegates; there is no database helper or other resource to close here, unlike screens
     * that open one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only delegates; nothing is refreshed when the screen comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only delegates; edits are not saved on pause and are kept only through the OK button.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

}
