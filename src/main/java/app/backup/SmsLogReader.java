/*
 * Builds a readable copy of the SMS log file kept in the configured backup folder: a header naming
 * the file, then each line with tabs widened to six spaces. The result is an empty string when the
 * config or its backup path is missing.
 */
package app.backup;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.hr2g.free.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class SmsLogReader {
    public static String readSmsLog(final Activity activity,
                                    final AppConfig dbi,
                                    final DatabaseHelper db) {

        ContentValues cv = AppConfig.readConfig(activity);
        if (cv == null)
            return "";

        String bcpPath = cv.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcpPath == null)
            return "";

        // "\mnt" is dropped only from the displayed path; the file is opened with the full path.
        String res = activity.getResources().getString(R.string.text_File) + ":  "
                + bcpPath.replace("\\mnt","") + "/"
                + activity.getResources().getString(R.string.text_smsLogFileName) + "\n\n";

        FileInputStream in;
        // Any read failure, such as a missing file, returns the header, plus any lines read before
        // the failure.
        try {
            in = new FileInputStream(
                    bcpPath + "/" + activity.getResources().getString(R.string.text_smsLogFileName));
            BufferedReader buf
                    = new BufferedReader(new InputStreamReader(in));
            String s;
            while ((s=buf.readLine())!=null) {
                res += s.replace("\t", "      ") + "\n";
            }
            buf.close();
            in.close();
        }
        catch (Exception e) {}

        return res;
}
}
