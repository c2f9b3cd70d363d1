/*
 * Loads ads for an activity: a banner into the given AdView and, when a stored preference value is
 * nonzero, an interstitial that showInterstitial displays later. The AsyncTask's background step
 * only posts a runnable to the handler, so SDK initialization, the banner request and the
 * interstitial load all run on that handler's thread. The loaded interstitial sits in a field
 * shared by the load callbacks and showInterstitial, and closing it finishes the activity after a
 * short delay. start sets the enabled flag and passes handlerCallback to RemoteConfigLoader, so
 * messages sent back through it can change that flag.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import gmin.app.reservations.hr2g.free.R;

import ui.ActivitySetup;

public class AdLoadTask extends AsyncTask {

    /**
     * The activity's layout must already be set, because both content layouts are looked up here.
     * interstitialAd starts null, so showInterstitial returns 1 until a load succeeds.
     */
    public AdLoadTask(Activity act, Handler h, AdView av) {
        super();
        activity = act;
        adView = av;
        interstitialAd = null;
        uiHandler = h;

        contentALayout = act.findViewById(R.id.content_A_ll);
        contentBLayout = act.findViewById(R.id.content_B_ll);
    }

    Activity activity = null;
    private AdView adView = null;
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd = null;
    LinearLayout contentALayout = null;
    LinearLayout contentBLayout = null;
    Handler uiHandler = null;
    final String adUnitId = "ca-app-pub-0000000000000000/0000000000";

    // arg1 == 0 disables, arg1 == 1 enables
    Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // A null message is ignored, and arg1 values other than 0 and 1 leave the flag as it
            // was. Returning false leaves the message unconsumed, so the Handler's own
            // handleMessage also runs.
            if(message == null)
                return false;
            if(message.arg1 == 0)
                enabled = false;
            else if(message.arg1 == 1)
                enabled = true;
            if(enabled == true)
                enabled = true;
            else
                enabled = false;
            return false;
        }
    };
    /**
     * enabled starts true and is changed only by start, stop and handlerCallback.
     */
    private boolean ready = false, enabled = true;
    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Integer doInBackground(Object... params) {
        // All the work is in the posted runnable, so this returns 1 at once, before any ad has
        // loaded, and the result says nothing about load success.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                // Initialize the Google Mobile Ads SDK.
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initStat) {

                    }
                });

                // Requests are built right after initialize is called, without waiting for its
                // empty completion listener.
                AdRequestBuilder adReqBldr = new AdRequestBuilder();
                ActivitySetup.apply(activity);
                // The banner is requested only when an AdView was supplied and the builder
                // returned a request. The listener only forwards each event to the base class.
                if(adView != null) {
                    adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                        }

                        @Override
                        public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                        }

                        @Override
                        protected void finalize() throws Throwable {
                            super.finalize();
                        }

                        @Override
                        public void onAdImpression() {
                            super.onAdImpression();
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }
                    });
                    com.google.android.gms.ads.AdRequest ar = adReqBldr.buildRequest(activity);
                    if(ar != null)
                        adView.loadAd(ar);
                }
                // Any exception while building the request or reading preferences is swallowed,
                // and then no interstitial load is started.
                try {
                    com.google.android.gms.ads.AdRequest adRequest1 = adReqBldr.buildRequest(activity);

                    Context cntxt = activity;
                    SharedPreferences prefs = cntxt.getSharedPreferences(cntxt.getPackageName(), Context.MODE_PRIVATE);
                    // The stored long defaults to 0 when the key is absent. A value of 0 stops the
                    // load here, and showInterstitial checks the same key again before showing.
                    long adt = prefs.getLong(activity.getString(R.string.FCMRC_CMTX_7112), 0);

                    if(adRequest1 != null && adt != 0)
                        com.google.android.gms.ads.interstitial.InterstitialAd.load(activity, adUnitId, adRequest1, new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(final com.google.android.gms.ads.LoadAdError aerr) {
                                // Clearing the field makes showInterstitial return 1.
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ia)
                            {
                                interstitialAd = ia;
                                interstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent()
                                    {
                                        if(activity != null) {
                                            try {
                                                // The activity is finished 600 ms after the
                                                // interstitial is closed, posted through the same
                                                // handler. A failure to post is ignored.
                                                uiHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        activity.finish();
                                                    }
                                                }, 600);
                                            }
                                            catch (Exception ex2) {}
                                        }
                                    }
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError avexc) {

                                    }
                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // The ad is dropped once shown, so each loaded
                                        // interstitial is shown at most once, and later calls
                                        // return 1 until another load succeeds.
                                        interstitialAd = null;
                                    }
                                });
                            }
                        });
                }
                catch (Exception e) {}

            }
        });
        return 1;
    }

    public void stop() {
        enabled = false;
    }

    public void start() {
        enabled = true;

        // Only the flag is set and the fetch started; the ad loading in doInBackground still needs
        // the task to be executed.
        new RemoteConfigLoader().fetchRemoteConfig(activity, handlerCallback);
    }

    // Returns 0 when the interstitial was shown, 1 otherwise.
    public int showInterstitial() {
        // All three must hold to show: a loaded ad, an activity, and a nonzero value under the key
        // checked at load time. An exception from reading the preference or from show returns 1.
        if(interstitialAd != null && activity != null) {
            try {
                Context ctxt = activity;
                SharedPreferences prefs = ctxt.getSharedPreferences(ctxt.getPackageName(), Context.MODE_PRIVATE);
                long dur = prefs.getLong(activity.getString(R.string.FCMRC_CMTX_7112), 0);
                if(dur != 0) {
                    interstitialAd.show(activity);
                    return 0;
                }
            }
            catch (Exception ex1) {
                return 1;
            }
        }
        return 1;
    }
}
