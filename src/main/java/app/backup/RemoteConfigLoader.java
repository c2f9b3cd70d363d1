/*
 * Pulls five values from Firebase Remote Config, copies them into the app's package-named
 * SharedPreferences, then tells the caller whether the device currently falls inside the
 * configured campaign. fetchRemoteConfig starts the fetch; on success its listener hands the
 * values to saveRemoteConfig, which writes them and evaluates isWithinCampaign against what it
 * just stored. isWithinCampaign can also be called on its own and answers from whatever was saved
 * last.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import gmin.app.reservations.hr2g.free.R;

import java.util.Locale;

public class RemoteConfigLoader {

    private void saveRemoteConfig(final Context context, final Handler.Callback callback, String alist_cap,
                                 long today_start_cap, long end_cap, long cooldown_beforeFirstStart, long dismissedBlocks_expiry){

        SharedPreferences appSharedPreferences = context.getSharedPreferences(context.getPackageName(),
                Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = appSharedPreferences.edit();
        editor.putString(context.getString(R.string.FCMRC_CMTX_101), alist_cap);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_102), today_start_cap);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_103), end_cap);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_7012), cooldown_beforeFirstStart);
        editor.putLong(context.getString(R.string.FCMRC_CMTX_7112), dismissedBlocks_expiry);
        // commit writes synchronously, so the isWithinCampaign check below reads the values just
        // stored.
        editor.commit();

        // With no callback the values are still saved, but no message is sent.
        if(callback == null) return;

        Handler h = new Handler(callback);
        Message msg = new Message();

        msg.arg1 = 0; // 0 --not applicable (not in the list)
        if(isWithinCampaign(context)) {
            msg.arg1 = 1;// 1 --applicable (contained in the list)
        }

        h.sendMessage(msg);
    }

    public boolean isWithinCampaign(Context c){
        SharedPreferences appSharedPreferences = c.getSharedPreferences(c.getPackageName(),Activity.MODE_PRIVATE);
        String alist_cap = appSharedPreferences.getString(c.getString(R.string.FCMRC_CMTX_101), null);
        long today_start_cap = appSharedPreferences.getLong(c.getString(R.string.FCMRC_CMTX_102), -1);
        long end_cap = appSharedPreferences.getLong(c.getString(R.string.FCMRC_CMTX_103) , -1);
        appSharedPreferences.getLong(c.getString(R.string.FCMRC_CMTX_7012), 1l);

        if(alist_cap == null) return false;

        // The list is split on bare commas and each entry compared whole with the device language,
        // ignoring case: with "en,de" a German device matches, but with "en, de" the entry " de"
        // keeps its space and does not.
        String  [] ads_alist = alist_cap.split(",");
        boolean isInCap = false;
        for(int i=0 ; i< ads_alist.length ; i++)
            if(ads_alist[i].toLowerCase().equals(Locale.getDefault().getLanguage().toLowerCase())) {
                isInCap = true;
                break;
            }

        // A matching language is not enough: the current time must lie strictly between the two
        // stored times. When they were never stored both read -1, and no current time is below -1,
        // so the result is false.
        if(!isInCap) return false;

        return System.currentTimeMillis() > today_start_cap
                && System.currentTimeMillis() < end_cap;
    }


    // loads the remote config and stores its values in the shared preferences
    public void fetchRemoteConfig(final Activity activity, final Handler.Callback callback){

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Values fetched less than 60 seconds ago are served from cache instead of triggering a
        // new fetch.
        com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings configSettings = new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings)  ;

        remoteConfig.setDefaultsAsync(R.xml.fb_rcfg_ad_defaults);

        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(activity, new com.google.android.gms.tasks.OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            String alist_cap = remoteConfig.getString(activity.getString(R.string.FCMRC_CMTX_101))  ;
                            long today_start_cap = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_102)) ;
                            long end_cap = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_103))  ;
                            long cooldown_beforeFirstStart = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_7012))  ;
                            long dismissedBlocks_expiry_time = remoteConfig.getLong(activity.getString(R.string.FCMRC_CMTX_7112))  ;

                            saveRemoteConfig(activity, callback, alist_cap, today_start_cap ,end_cap, cooldown_beforeFirstStart, dismissedBlocks_expiry_time);
                        }
                    }
                });
    }
}
