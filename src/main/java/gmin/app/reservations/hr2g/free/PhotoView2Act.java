/*
 * Shows one image file full-screen in a zoomable view. onCreate takes the path from the "ifp"
 * extra, checks that the file is readable and not a directory, and shows its name as the title.
 * onStart shows the spinner and, 100 ms later, passes the path to loadImage, which decodes it
 * through Picasso and hides the spinner.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Callback;

import app.backup.ThemeUtils;

public class PhotoView2Act  extends Activity {

    Activity activity=this;
    private String imagePath=null;


    /**
     * Static, so the view and spinner are passed in. Both callbacks hide the spinner, so a failed
     * decode does not leave it on screen.
     */
    public static void loadImage(Context context, String imagePath, ImageView imageView, View progressBar) {

        Picasso.with(context)
                .load("file:///"+imagePath)
                .fit()
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        progressBar.setVisibility(View.GONE); // Hide spinner
                    }

                    @Override
                    public void onError() {
                        progressBar.setVisibility(View.GONE); // Hide spinner
                    }
                });

    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       ThemeUtils.applyUiTheme(activity);

       requestWindowFeature(Window.FEATURE_NO_TITLE);
       setContentView(R.layout.act_photo_viewer);

        // The layout's info pane stays hidden on this screen.
        activity.findViewById(R.id.info_views_ll).setVisibility(View.GONE);

        // The extra may be absent, null or empty, and each case skips the title.
        if (getIntent().hasExtra("ifp") && getIntent().getStringExtra("ifp")!=null && !getIntent().getStringExtra("ifp").isEmpty()){
             imagePath=getIntent().getStringExtra("ifp");
             File file = new File(imagePath);
             if (!file.canRead()) {return;}
             if (file.isDirectory() ) {return;}
             ((TextView)findViewById(R.id.title_tv)).setText(file.getName());
        }

        findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

     }

     @Override
     protected void onDestroy() {
          super.onDestroy();
     }


     @Override
     protected void onResume() {
          super.onResume();
     }

     @Override
     protected void onStart() {
          super.onStart();

         findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

         // The load runs on the main thread 100 ms after onStart returns. The view must be a
         // ZoomImageView for the cast, and zoom is capped at ten times.
         new Handler().postDelayed(new Runnable() {
             @Override
             public void run() {
                 loadImage(activity, imagePath, ((ImageView) findViewById(R.id.imageView1)),findViewById(R.id.running_circle_progress_rl));
                 ((ZoomImageView) activity.findViewById(R.id.imageView1)).setMaxZoom(10f);
             }
         }, 100);

    }


}
