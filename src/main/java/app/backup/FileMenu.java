/*
 * Builds and shows a popup menu for one backup file or directory with view, share, delete and
 * cancel actions. showMenu decides which buttons appear from whether the path is a directory and
 * from its extension. Delete goes through DeleteClickListener and ConfirmHandler, which call back
 * into deleteRecursive and sendResultAndDismiss here. The caller's callback is told 1 after a
 * delete or 0 after a cancelled confirmation; view, share and cancel only close the menu.
 */
package app.backup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.core.content.FileProvider;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr2g.free.PhotoView2Act;
import gmin.app.reservations.hr2g.free.R;

import java.io.File;
import java.util.Calendar;

import dialog.CustomDialog;

public class FileMenu {

    /**
     * Deletes children depth-first before the path itself, because File.delete removes only an
     * empty directory. A plain file, or an empty or unlistable directory, skips the loop and is
     * deleted directly, and any exception is swallowed.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory() && null != fileOrDirectory.listFiles() && fileOrDirectory.listFiles().length > 0) {
            for (File child : fileOrDirectory.listFiles())
                deleteEntry(child);
        }
        try { fileOrDirectory.delete(); }
        catch (Exception e) {}
    }

    /**
     * Runs the same depth-first walk on each nested entry until it reaches the leaves.
     */
    private static void deleteEntry(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory() && null != fileOrDirectory.listFiles() && fileOrDirectory.listFiles().length > 0) {
            for (File child : fileOrDirectory.listFiles())
                deleteEntry(child);
        }
        try { fileOrDirectory.delete(); }
        catch (Exception e) {}
    }

    /**
     * Posts resCode as arg1 through a Handler bound to the calling thread's looper. The callback
     * therefore runs after this method returns and after the dialog has been dismissed; the return
     * value is always true.
     */
    public static boolean sendResultAndDismiss(int resCode, Dialog dialog, Handler.Callback mHandlerCallBack) {
        Handler mHandler= new Handler(mHandlerCallBack);
        Message msg = new Message(); msg.arg1= resCode;
        mHandler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    public static void showMenu(Activity activity, File fileToOpen, Handler.Callback mHandlerCallBack) {

        CustomDialog dialog= new CustomDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.dlg_file_menu);
        //--- Title :--
        dialog.setTitle("?");
        ThemeUtils.setDialogTitleStyle(dialog);
        dialog.setCancelable(true);

        // A directory cannot be viewed or shared, so those buttons and their separator lines are
        // hidden, leaving delete and cancel.
        if (fileToOpen.isDirectory()) {
           dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
           dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
           dialog.findViewById(R.id.share_btn).setVisibility(View.GONE);
           dialog.findViewById(R.id.share_btn_sepln).setVisibility(View.GONE);
        }
        else {
            // Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the
            // substring starts at 0; "backup" stays "backup" and falls through to the no-viewer
            // branch.
            String extension= fileToOpen.getName().substring(fileToOpen.getName().lastIndexOf(".")+1, fileToOpen.getName().length());
            // The check is endsWith on the lowercased extension, so "HTML" and "xhtml" both open
            // in the HTML viewer.
            if (extension.toLowerCase().endsWith("html") || extension.toLowerCase().endsWith("txt")) {
                dialog.findViewById(R.id.view_btn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The HTML viewer receives the path under the "fp" extra, while the image
                        // viewer below uses "ifp".
                        Intent i=new Intent(activity, ActHtmlViewerCL.class);
                        i.putExtra("fp",fileToOpen.getPath());
                        i.setAction(android.content.Intent.ACTION_VIEW);
                        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        i.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                        activity.startActivity(i);
                        dialog.dismiss();
                    }
                });
            }
            else if (extension.toLowerCase().endsWith("jpg") || extension.toLowerCase().endsWith("jpeg") ||
                    extension.toLowerCase().endsWith("gif")  || extension.toLowerCase().endsWith("tile")||
                    extension.toLowerCase().endsWith("tiff") ) {
                dialog.findViewById(R.id.view_btn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i=new Intent(activity, PhotoView2Act.class);
                        i.putExtra("ifp",fileToOpen.getPath());
                        i.setAction(android.content.Intent.ACTION_VIEW);
                        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                        activity.startActivity(i);
                        dialog.dismiss();
                    }
                });
            }
            else {
                // Other file types have no viewer, so only the view button is hidden and share
                // stays available.
                dialog.findViewById(R.id.view_btn).setVisibility(View.GONE);
                dialog.findViewById(R.id.view_btn_sepln).setVisibility(View.GONE);
            }
            dialog.findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent target= new Intent(Intent.ACTION_SEND);
                    // The file is exposed as a content URI under the authority packageName +
                    // ".provider". Read permission is granted so the chosen app can open it, and
                    // the subject line carries the app name with the current date and time.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName()+".provider", fileToOpen);
                    target.setDataAndType(uri, activity.getContentResolver().getType(uri));
                    target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    target.putExtra(Intent.EXTRA_STREAM, uri);
                    target.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) +" - "+activity.getString(R.string.text_BackupC)+"  " + DateTimeUtils.formatDateTime(activity, Calendar.getInstance()));
                    Intent intent = Intent.createChooser(target, activity.getResources().getText(R.string.text_Send));
                    activity.startActivity(intent);
                    dialog.dismiss();
                }
            });
        }

        // Nothing is removed until a second dialog confirms the delete, and only that path reports
        // a result to mHandlerCallBack.
        dialog.findViewById(R.id.delete_btn).setOnClickListener(new DeleteClickListener(activity, fileToOpen, dialog, mHandlerCallBack));
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


}
