package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import app.backup.CustomerPhotoDb;
import app.backup.DatabaseHelper;
import app.backup.FooterAnimator;
import app.backup.ThemeUtils;

/**
 * Class handles text form editor with some custom buttons.
 */
public class EditDescrTextAct extends Activity {

    // variables to hold original Activity
    Activity activity= EditDescrTextAct.this;

    // variables to hold various external data
    private DatabaseHelper dbHelper;
    private String tableName;
    private String titleColumn;
    private String descrColumn;
    private long   recordId;

    private FooterAnimator helper;


    // Generate save record content method
    private void save(View v){

        // intent / result bundle
        Intent data= new Intent();

        // Only a record id passed in as "rid" is written; without that extra the id stays -1,
        // nothing is stored and the result is RESULT_CANCELED.
        if(recordId>-1) {

            // prepare data container for database storage
            ContentValues values = new ContentValues();
            // Both fields are trimmed before storage, so leading and trailing blanks typed by the
            // user are dropped.
            values.put(titleColumn, ((EditText) findViewById(R.id.title_etv)).getText().toString().trim());
            values.put(descrColumn, ((EditText) findViewById(R.id.descr_etv)).getText().toString().trim());

            // database storage processed by proper methods
            // customer photo processing
            if(tableName.equals(getResources().getString(R.string.db_tbl_cuphoto))){
                // Storage runs only when the table name matches the customer photo table resource.
                CustomerPhotoDb.updatePhoto(recordId,values,activity,dbHelper);
            }

        } else {
            // error - no processed records, rid=-1
            setResult(RESULT_CANCELED, data);
        }

        // close activity
        finish();
    }


    // Create activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set activity theme
        ThemeUtils.applyUiTheme(activity);

        // hide standard layout title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set activity layout
        setContentView(R.layout.edit_desc_act);

        ((TextView) findViewById(R.id.hdr_label)).setText(getIntent().getStringExtra("tl"));

        /** ---- initialize class environmental variables ---- */
        dbHelper= new DatabaseHelper(getApplicationContext());
        // -1 is the "no record" marker tested in save() and onStart().
        recordId= getIntent().getLongExtra("rid",-1);
        tableName= getIntent().getStringExtra("tn");
        // "dcn1" and "dcn2" name the columns written from the title and description fields and
        // read back into them.
        titleColumn= getIntent().getStringExtra("dcn1");
        descrColumn= getIntent().getStringExtra("dcn2");

        // add sep line to text and append icon click
        ((ImageView) findViewById(R.id.ico_hrsep)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.descr_etv)).append("\n------\n");
            }
        });

        // add date-time signature to title and append icon click
        ((ImageView) findViewById(R.id.ico_dt_title)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date and time formats follow the device locale settings, so the appended
                // text looks like " * <date>  <time> *  " in the user's own format.
                DateFormat df= android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat tf= android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText) findViewById(R.id.title_etv)).append(" * "+(df.format(new Date())+"  "+tf.format(new Date())+" * "+" "));
            }
        });

        // add date-time signature to description and append icon click
        ((ImageView) findViewById(R.id.ico_dt)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same signature as the title icon, but appended to the description field.
                DateFormat df= android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat tf= android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText) findViewById(R.id.descr_etv)).append(" * "+(df.format(new Date())+"  "+tf.format(new Date())+" * "+" "));
            }
        });

        // accept button click
        ((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) { save(view); }
        });

        // cancel button click
        ((ImageButton) findViewById(R.id.cancel_btn)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) { finish(); }
        });

        //---------enable sliding menu footer animator
        helper= new FooterAnimator();
        // Footer menu setup runs after setContentView so it can reach the inflated layout.
        helper.setupFooterMenu(activity);

    }


    @Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onDestroy() {

        // database close
        if (dbHelper != null) {
            // The helper is created in onCreate and released here, once the activity is finished
            // with the database.
            dbHelper.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so each return to this screen reloads the stored title and
        // description over the current field text.
        if(recordId>-1){
            ContentValues values=null;

            // customer photo processing
            if(tableName.equals(getResources().getString(R.string.db_tbl_cuphoto))){
                // Values stay null for any other table name, and then the fields keep their
                // current text.
                values= CustomerPhotoDb.getPhotoValues(recordId, activity, dbHelper);
            }

            // extract appropriate data from content container
            if(values!=null){
                ((EditText) findViewById(R.id.title_etv)).setText(values.getAsString(titleColumn));
                ((EditText) findViewById(R.id.descr_etv)).setText(values.getAsString(descrColumn));
            }
        }
    }

}
