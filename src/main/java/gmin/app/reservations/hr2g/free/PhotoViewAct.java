/*
 * Shows one stored customer photo with its title and description, and lets the user edit the text,
 * share the file through WhatsApp or delete the record. onCreate reads the record id, folder and
 * client name from the intent and wires the footer buttons. It then looks up the record's file
 * name in CustomerPhotoDb to build fullPath. onStart later hands that path to PhotoManager to draw
 * the image. onResume rereads the title and description each time the screen comes back, so
 * changes made in EditDescrTextAct appear. One DatabaseHelper, opened in onCreate, serves the
 * lookup, the reread and the delete, and is closed in onDestroy.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import app.backup.CustomerPhotoDb;
import app.backup.DatabaseHelper;
import app.backup.DeleteConfirmDialog;
import app.backup.FooterAnimator;
import app.backup.PhotoManager;
import app.backup.ThemeUtils;
import app.backup.WhatsAppDialogs;

public class PhotoViewAct extends Activity {

    Activity activity=this;
     private DatabaseHelper dbHelper;
    private String filePath;
    private String clientName;
    private String fullPath;
     /**
      * -1 means the "id" extra was absent, and onCreate then stops before loading anything.
      */
     long  recordId=-1;
     /**
      * Tracks whether the info pane is showing; the info button flips it.
      */
     boolean infoVisible;
     private FooterAnimator footerAnimator;
   /**
    * The confirm dialog calls this handler. Only a message whose arg1 is the OK button id deletes
    * the record, returns RESULT_OK to the caller and closes the screen; any other arg1 does
    * nothing.
    */
   Handler.Callback deleteCallback = new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
             switch (msg.arg1) {
                   case R.id.ok_btn:
                            CustomerPhotoDb.deletePhoto(recordId ,activity,dbHelper);
                            setResult(RESULT_OK);
                            finish();
                       break;
              }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
         ThemeUtils.applyUiTheme(activity);

       requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView(R.layout.photo_view_dialog);

       dbHelper = new DatabaseHelper(getApplicationContext());

        recordId=getIntent().getLongExtra("id",-1);
       filePath=getIntent().getStringExtra("pfd");
        clientName=getIntent().getStringExtra("cn");
        activity.findViewById(R.id.info_views_ll).setVisibility(View.GONE);

        findViewById(R.id.info_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isVisible=infoVisible;
                View infoViewPane= activity.findViewById(R.id.info_views_ll);
                if (!isVisible) {
                    infoViewPane.setVisibility(View.VISIBLE);
                    infoVisible = true;
                } else {
                    infoViewPane.setVisibility(View.GONE);
                    infoVisible = false;
                }
            }
        });

        findViewById(R.id.ico_edit_desc).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(activity, EditDescrTextAct.class);
                // EditDescrTextAct gets the record id as a boxed Long, plus the table name and the
                // title and description column names.
                intent.putExtra("rid",new Long(recordId));
                intent.putExtra("tl", clientName + " / " + activity.getString(R.string.take_photo) );
                intent.putExtra("tn",  activity.getString(R.string.db_tbl_cuphoto));
                intent.putExtra("dcn1",  activity.getString(R.string.tc_cuphoto_title));
                intent.putExtra("dcn2",  activity.getString(R.string.tc_cuphoto_descr));
                startActivity(intent);
           }

        });


         findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
             @Override
             public void onClick(View v) {
                 finish();
             }

         });

        findViewById(R.id.delete_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteConfirmDialog.showDeleteDialog(v,"?",  "", deleteCallback,false);
            }

        });

        infoVisible=false;
           //show data.......................................................................................
        if (recordId==-1) {return;}
        if (filePath==null) {return;}
        if (filePath.trim().length()==0) {return;}

        ContentValues photocv= CustomerPhotoDb.getPhotoValues(recordId, activity,dbHelper);
        if (photocv==null) {return;}
       // Joins the folder and the stored file name: folder /storage/emulated/0/Pictures and name
       // a.jpg give /storage/emulated/0/Pictures/a.jpg. onStart and the share button both read
       // this.
       fullPath=filePath+"/"+photocv.getAsString( activity.getString(R.string.tc_cuphoto_fname));
           // device storage root: the part of the app's external files dir before "Android"
           String filesDirPath = ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0].toString();
           // In /storage/emulated/0/Android/data/pkg/files, "Android" starts at index 20, so the
           // root is the first 19 characters, /storage/emulated/0, without the trailing slash.
           String storageRoot=filesDirPath.substring(0,filesDirPath.indexOf("Android")-1);
           // Folders under that root get the device-storage label. The shown path also drops the
           // root, so /storage/emulated/0/Pictures/a.jpg appears as /Pictures/a.jpg.
           if (filePath.startsWith(storageRoot))  {
               ((TextView) findViewById(R.id.file_lbl_tv)).setText(activity.getString(R.string.text_File).replace(":", " ") + "( " + getString(R.string.text_DeviceStorageC).replace(":", "") + " ): ");
           } else {
               ((TextView) findViewById(R.id.file_lbl_tv)).setText(activity.getString(R.string.text_File)+ ": ");
           }

           ((TextView)findViewById(R.id.file_path_tv)).setText(filePath .replace(storageRoot,"") +"/"+ photocv.getAsString( activity.getString(R.string.tc_cuphoto_fname)));
            File file = new File(fullPath);

            // The share intent below is tied to the WhatsApp package, so the button is shown only
            // when WhatsApp is installed.
            if (!WhatsAppDialogs.isWhatsAppInstalled(activity)) {
                  findViewById(R.id.share_btn).setVisibility(View.GONE);
            } else {
                  findViewById(R.id.share_btn).setVisibility(View.VISIBLE);
                 findViewById(R.id.share_btn).setOnClickListener(new OnClickListener() {
                       @Override
                       public void onClick(View v) {

                             Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                             File file = new File(fullPath);
                             // The file goes out as a FileProvider content URI under the authority
                             // <package>.provider. The read grant lets the receiving app open it,
                             // and the same URI is attached as EXTRA_STREAM.
                             intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName()+".provider", file), "image/*");
                             intent.putExtra(Intent.EXTRA_STREAM, intent.getData());
                             intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                             intent.setPackage(activity.getString(R.string.whatsApp_pkg_name));
                             startActivity(Intent.createChooser(intent, getResources().getText(R.string.text_Send)));
                        }
                 });
            }
       footerAnimator=  new FooterAnimator();
       footerAnimator.setupFooterMenu(activity);
       int uiTheme = ThemeUtils.getUiTheme(activity);
       // Themes numbered above 4 give all four footer buttons the light blue background.
       if (uiTheme>4) {
             findViewById(R.id.share_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
           findViewById(R.id.info_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
           findViewById(R.id.delete_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
           findViewById(R.id.ok_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);

       }

     }

     @Override
     protected void onDestroy() {
          if (dbHelper!=null)
               dbHelper.close();
          super.onDestroy();
     }


     @Override
     protected void onResume() {
          super.onResume();
           if (dbHelper==null)
                return;

         ContentValues photocv= CustomerPhotoDb.getPhotoValues(recordId, activity,dbHelper);
         // If the record is missing, the title and description views keep their current text.
         if (photocv==null) {return;}

         ((TextView)findViewById(R.id.title_tv)).setText(photocv.getAsString(  activity.getString(R.string.tc_cuphoto_title)));
         ((TextView)findViewById(R.id.info_tv)).setText( photocv.getAsString(   activity.getString(R.string.tc_cuphoto_descr)));
    }



    @Override
    protected void onStart() {
          super.onStart();

          findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

          // The load starts 100 ms after onStart returns and uses whatever fullPath onCreate set.
          // The spinner view is passed to PhotoManager along with the image view, and zoom is
          // capped at ten times.
          new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                  PhotoManager.loadPhoto(activity, fullPath, ((ImageView) findViewById(R.id.imageView1)), findViewById(R.id.running_circle_progress_rl));
                  ((ZoomImageView) activity.findViewById(R.id.imageView1)).setMaxZoom(10f);
              }
          }, 100);

    }

    @Override
    protected void onStop() {
         super.onStop();
    }


}
