package app.backup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.views.photoThumb;

import gmin.app.reservations.hr2g.free.PhotoViewAct;
import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** 
* Handles photos management: loading, scaling DOWN, rotating, displaying, deleting
* both in database and on SD card, and addition to database and SD card. Opens a larger
* view of a photo when its thumbnail is clicked. 
*/
public class PhotoManager {
	/** Mode of photo scaling.
	 * 1: width and height are scaled by the same ratio
	 * any other value: width and height are scaled independently to the requested size
	 */ 
	public static int scaleMode = 1;
	
	/**
	* Deletes a photo when its delete button is clicked: removes its files, its database
	* record and its thumbnail view from the photo list. The message carries the photo id.
	*/
	Handler.Callback photoDeleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			// Returns false on every path, so the message is never marked handled here. Only
			// messages from the delete button are processed.
			if (message.arg1 != R.id.delete_btn)   return false;
			
			final AppConfig appConfig = new AppConfig(activity);
			final String bcpPath = appConfig.readConfig(activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
			if (bcpPath == null)   return false;
			if (bcpPath.equals(""))   return false;
			final String bcpPhotoPath = bcpPath + "/" + activity.getResources().getString(R.string.photo_dir);
			
			final long photoId = (Long) message.obj;
			final ContentValues photo = CustomerPhotoDb.getPhotoValues(photoId, activity, dbHelper);
			if (photo == null)   return false;
			
			final String fileName = photo.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
			try {
				// The photo file is stored as the recorded name and its thumbnail as the same name
				// prefixed with "t".
				new File(bcpPhotoPath + "/" + fileName).delete();
				if (new File(bcpPhotoPath + "/" + "t" + fileName).exists()) {
					new File(bcpPhotoPath + "/" + "t" + fileName).delete();
				}
			} catch (Exception e) {
				return false;
			}
			
			// Runs only after the file deletions did not throw; a failure there keeps the database
			// record.
			CustomerPhotoDb.deletePhoto(photoId, activity, dbHelper);
			
			// Remove the thumbnail view of the deleted photo
			for (int i = 0; i < ((LinearLayout) activity.findViewById(R.id.photo_list)).getChildCount(); i++) {
				final View child = ((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(i);
				if (child instanceof photoThumb && ((photoThumb) child).photoId == photoId) {
					((LinearLayout) activity.findViewById(R.id.photo_list)).removeViewAt(i);
					break;
				}
			}
			return false;
		}
	};
	
	/** Parent activity */
	Activity activity;
	/** Database connection */
	DatabaseHelper dbHelper;
	
	/**
	* Constructor.
	* @param activity Activity
	* @param dbHelper DatabaseHelper
	*/
	public PhotoManager(final Activity activity, final DatabaseHelper dbHelper) {
		this.activity = activity;
		this.dbHelper = dbHelper;
	}//constructor
	
	/**
	* Computes inSampleSize for BitmapFactory.Options
	* @param options BitmapFactory.Options
	* @param reqWidth int
	* @param reqHeight int
	* @return int
	*/
	public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
		// Raw height and width of image
	   final int height = options.outHeight;
	   final int width = options.outWidth;
	   int inSampleSize = 1;
	
	   // Example: a 4000x3000 image and request 200x150 gives halves 2000x1500; the loop doubles
	   // while both halves divided by the size stay at least the request, ending at 16, which
	   // decodes 250x188.
	   if (height > reqHeight || width > reqWidth) {
	
	      // Halved height and width of image
	      final int heightRatio = height / 2;
	      final int widthRatio = width / 2;
	
	      // Choose the largest power of two that keeps both halved dimensions
	      // larger than or equal to the requested height and width.
	      while (heightRatio / inSampleSize >= reqHeight
	            && widthRatio / inSampleSize >= reqWidth) {
	         inSampleSize *= 2;
	      }
	   }
	
	   return inSampleSize;
	}//calculateInSampleSize
	
	/**
	* Extract EXIF rotation info from photo file
	* @param filePath String
	* @return rotation in degrees
	*/
    private static int readExifRotation(final String filePath) {
    	int result = 0;
        ExifInterface exif;
        try {
            final File file = new File(filePath);
            exif = new ExifInterface(file.getAbsolutePath());
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            	result = 90;
            	break;
            case ExifInterface.ORIENTATION_ROTATE_180:
            	result = 180;
            	break;
            case ExifInterface.ORIENTATION_ROTATE_270:
            	result = 270;
            	break;
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
		return result;
    }//readExifRotation
	
	/**
	* Decodes file from file path, creates matrix with scaling to specified width and height and EXIF rotation.
	* Creates bitmap with the matrix. If this fails, shrinks the source region and retries, up to four times.
	* @param filePath String
	* @param width int, -1 for no scaling
	* @param height int
	* @param scaleMode int matrix scale mode
	* @return Bitmap, scaled and rotated or null if creation fails
	*/
	public static Bitmap decodeScaledBitmap(final String filePath, int width, int height, final int scaleMode) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = true;
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		BitmapFactory.decodeFile(filePath, options);
		
		// Calculate inSampleSize
		if (width != -1 && width != -1) {
			options.inSampleSize = calculateInSampleSize(options, width*1, height*1);
		} else {
			options.inSampleSize = 1;
		}
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		Bitmap bitmapSource = BitmapFactory.decodeFile(filePath, options);
		
		if (bitmapSource == null) return null;
		
		int orgWidth = bitmapSource.getWidth();
		int orgHeight = bitmapSource.getHeight();
		
		float ratioW;
		float ratioH;
		// In the ratio-preserving mode both axes use the width ratio, so the requested height only
		// affects the subsample size.
		if (width != -1) {
			ratioW = ((float)width) / orgWidth;
			if (scaleMode != PhotoManager.scaleMode)
				ratioH = ((float)height) / orgHeight;
			else ratioH = ratioW;
		} else {
			ratioW = 1;
			ratioH = 1;
		}
		
		// Setting scaling and rotation.
	    Matrix matrix = new Matrix();
	    if (width != -1)   matrix.postScale(ratioW, ratioH);
	    // Rotation is applied after scaling, so a 90 or 270 degree photo swaps its final width and
	    // height.
	    matrix.postRotate(readExifRotation(filePath));
	    
	    // Loop to create the bitmap. If it fails, reduce the source region and retry.
	    final int maxCount = 4;
	    Bitmap result = null;
	    boolean succeeded = false;
	    for (int i = 0; i < maxCount; i++) {
	    	try {
				// Each failed attempt shrinks the copied source region to three quarters, cropping
				// from the top-left corner; after four failures null is returned.
				result = Bitmap.createBitmap(bitmapSource, 0, 0, orgWidth, orgHeight, matrix, false);
				succeeded = true;
	    	} catch (Exception e) {
	    		orgWidth *= 0.75;
	    		orgHeight *=0.75;
	    	}
	    	
	    	if (succeeded == true)   break;
	    }//for each attempt to create bitmap
	   
	    return result;
	}//decodeScaledBitmap
	
	/**
	* Loads specified picture to specified ImageView without memory caching.
	* Hides coveringView when loading succeeds or fails.
	* @param context Context
	* @param filePath String
	* @param displayView ImageView
	* @param coveringView View
	*/
	public static void loadPhoto(final Context context, final String filePath, final ImageView displayView, final View coveringView) {
		final String fileSource = "file:///";
		final String source = fileSource + filePath;
		
		// here we do NOT check if photo is already loaded, by filePath
        com.squareup.picasso.Picasso.with(context)
        .load(source)
        .fit()
        .memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_STORE)
        .into(displayView, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				coveringView.setVisibility(View.GONE);
			}
			@Override
			public void onError() {
				coveringView.setVisibility(View.GONE);
			}
        });
	  }//loadPhoto
	
	/**
	* Deletes photo files - works only if we have bcpPath
	* @param customerId long
	* @param activity Activity
	* @param dbHelper DatabaseHelper
	*/
	public static void deletePhotoFiles(final long customerId, final Activity activity, final DatabaseHelper dbHelper) {
		final AppConfig appConfig = new AppConfig(activity);
		final String bcpPath = appConfig.readConfig(activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
	    if (bcpPath == null)   return;
		if (bcpPath.equals(""))   return;
		final String bcpPhotoPath = bcpPath + "/" + activity.getResources().getString(R.string.photo_dir);
		
    	final ArrayList<ContactEntry> photos = CustomerPhotoDb.getPhotoRecords(customerId, activity, dbHelper);
    	if (photos == null)   return;
    	for (final ContactEntry photo : photos) {
    		final String fileName = photo.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
    		final String bcpFullName = bcpPhotoPath + "/" + fileName;
    		final File bcpFileObject = new File(bcpFullName);
	    	try {
	    		bcpFileObject.delete();
	    	} catch (Exception e) {}
	    	
			final String bcpThumbFullName = bcpPhotoPath + "/" + "t" + fileName;
			final File bcpThumbFileObject = new File(bcpThumbFullName);
			try {
				bcpThumbFileObject.delete();
			} catch (Exception e) {}
    	}//for
    	
	}//deletePhotoFiles
	
	/**
	* Deletes a SINGLE photo file - works only if we have bcpPath
	* @param id long
	* @param activity Activity
	* @param dbHelper DatabaseHelper
	*/
	public static void deletePhotoFile(final long id, final Activity activity, final DatabaseHelper dbHelper) {
		final AppConfig appConfig = new AppConfig(activity);
		final String bcpPath = appConfig.readConfig(activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
	    if (bcpPath == null)   return;
		if (bcpPath.equals(""))   return;
		final String bcpPhotoPath = bcpPath + "/" + activity.getResources().getString(R.string.photo_dir);
		
    	final ContentValues photo = CustomerPhotoDb.getPhotoValues(id, activity, dbHelper);
    	if (photo == null)   return;
    	
    	final String fileName = photo.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
		final String bcpFullName = bcpPhotoPath + "/" + fileName;
		final File bcpFileObject = new File(bcpFullName);
	    try {
	    	bcpFileObject.delete();
	    } catch (Exception e) {}
	    	
		final String bcpThumbFullName = bcpPhotoPath + "/" + "t" + fileName;
		final File bcpThumbFileObject = new File(bcpThumbFullName);
		try {
			bcpThumbFileObject.delete();
		} catch (Exception e) {}
	}//deletePhotoFile
	
	/**
	* Adds photo by copying it to the standard photo location. Used after photo 
	* has been taken with camera or selected from images database.  
	* Deletes the original image file at filePath - since it has been saved.
	* @param context Context
	* @param customerId long
	* @param filePath String abs path to where picture was copied on sdcard after camera fotographing
	*/
	public void addPhoto(final Context context, final long customerId, final String filePath) {
		if (filePath == null)   return;
		if (filePath.equals(""))   return;
		
		final byte[] buf;
		final File file;
		final String bcpFileName;
		try {
			file = new File(filePath);
			bcpFileName = file.getName();
			// The result of replace is discarded, so this line has no effect.
			file.getAbsolutePath().replace(file.getName(), "");
		} catch (Exception e) {
			return;
		}
		
		// Copy the file and rename
		final AppConfig appConfig = new AppConfig(activity);
		final String bcpPath = appConfig.readConfig(activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
	    if (bcpPath == null)   return;
		if (bcpPath.equals(""))   return;
		final String bcpPhotoPath = bcpPath + "/" + activity.getResources().getString(R.string.photo_dir);
		
		try {
			buf = new byte[1024];
			int len;
			
			final File dir = new File(bcpPhotoPath);
	        // The photo directory is created on first use under the configured backup path.
	        if (!dir.exists())   dir.mkdirs();
	        
	        // Copy photo to bcp path
			InputStream in = new FileInputStream(filePath);
			OutputStream out = new FileOutputStream(bcpPhotoPath + "/" +bcpFileName);
			while ((len = in.read(buf)) != -1){
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			
			// Delete source file after copying
			new File(filePath).delete();
		} catch (Exception e) {
			return;
		}
	      
	     // Store the filename to database 
		 final ContentValues cv  = new ContentValues();
		 cv.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), customerId);
		 cv.put(activity.getResources().getString(R.string.tc_cuphoto_fname), bcpFileName);
		 CustomerPhotoDb.insertPhoto(cv, activity, dbHelper);
		 
		 // delete source file
		  new File(filePath).delete();
	}//addPhoto
	
	/**
	* Loads photos of specified customer from database and displays their thumbnails in specified container.
	* If the backup path is not specified, it does nothing more than clearing the container.
	* A missing thumbnail file is created from the photo, using dimensions of a sample land photo.
	* Views are added to the container on the specified handler's thread.
	* Clicking a thumbnail opens the photo in PhotoViewAct.
	* @param h Handler
	* @param pd ProgressDialog
	* @param container LinearLayout
	* @param customerId long id of the customer in database
	* @param customerName String
	*/
	public void showPhotos(final Handler h, final ProgressDialog pd, final LinearLayout container, final long customerId, final String customerName) {
		// Clearing is posted to the handler's thread even when the method returns early, so a
		// missing backup path still empties the container.
		h.post(new Runnable() {
			  public void run() {
				  container.removeAllViews();
			  }
		  });
		
		// Read path to photo files
		final AppConfig appConfig = new AppConfig(activity);
		final String bcpPath = appConfig.readConfig(activity).getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
	    if (bcpPath == null)   return;
		if (bcpPath.equals(""))   return;
		final String bcpPhotoPath = bcpPath + "/" + activity.getResources().getString(R.string.photo_dir);
		
		// Get list of photos
    	final ArrayList<ContactEntry> photos = CustomerPhotoDb.getPhotoRecords(customerId, activity, dbHelper);
    	if (photos == null)   return;
	      
	    // Loop to read photos, and for each photo create its thumbnail view
    	for (final ContactEntry photo : photos) {
    		final photoThumb v;
    		final LinearLayout.LayoutParams layoutParams;
    		
    		final String fileName = photo.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
    		final String bcpFullName = bcpPhotoPath + "/" + fileName;
    		final File bcpFileObject = new File(bcpFullName);
			final String bcpThumbFullName = bcpPhotoPath + "/" + "t" + fileName;
			final File bcpThumbFileObject = new File(bcpThumbFullName);
			final Bitmap bitmap;
			
		    // 2. Find thumbnail or create it
			if (!bcpThumbFileObject.exists()) {
				// A new thumbnail is scaled to the land dimensions and written as JPEG; if
				// decoding failed, bitmap is null, compress throws, the exception is swallowed and
				// the photo is skipped below.
				bitmap = decodeScaledBitmap(bcpPhotoPath + "/" + fileName,  
    					activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landWidth), 
    		    		activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_landHeight),
    		    		scaleMode);
			
				// 2.2 Save thumbnail as file to speed up display later
				try {
					OutputStream outStream = new FileOutputStream(bcpThumbFileObject);
				    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				    outStream.flush();
				    outStream.close();
				} catch (Exception e) {}
			}//if thumb not created
			else {
				// An existing thumbnail is decoded without scaling, only EXIF rotation is applied.
				bitmap = decodeScaledBitmap(bcpThumbFullName, -1, -1, scaleMode);
			}//thumb exists
	    	if (bitmap == null) {
	    		continue;
	    	}
	    	
			// 3. Create thumbnail view
			v = new photoThumb(activity, photo.getId());
			
			v.setImageBitmap(bitmap);
			
			// Add thumbnail view to layout
			layoutParams = new LinearLayout.LayoutParams(
			         LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH);
			layoutParams.rightMargin = 0;
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
		                 new Handler().post(new Runnable() {
		                     @Override
		                     public void run () {
		                    	Intent intent = new Intent(activity, PhotoViewAct.class);
						     	intent.putExtra("id", photo.getId());
					     		intent.putExtra("pfd", bcpPhotoPath);
					     		intent.putExtra("cn", customerName);
					     		// The photo id, photo folder and customer name are passed under
					     		// the keys "id", "pfd" and "cn"; the result arrives with request
					     		// code 21091.
					     		activity.startActivityForResult(intent, 21091);  
		                     }});
				}});
			
			// Views are built on the calling thread but attached on the handler's thread, in the
			// order of the records.
			h.post(new Runnable() {
				public void run() {
					container.addView(v, layoutParams);
					container.invalidate();
				  }
			  });
	    }//for each photo
	}//showPhotos
	
}//class
