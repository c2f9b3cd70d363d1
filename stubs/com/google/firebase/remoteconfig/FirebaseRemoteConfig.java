// Stand-in for Firebase Remote Config (no Firebase server here): a fetch completes from the
// defaults given with setDefaultsAsync (an XML <defaultsMap> of <entry><key/><value/></entry>).
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> values = new HashMap<>();
    private int defaultsResId;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return new Task<Void>(context -> null);
    }

    /**
     * This stub only keeps the resource id, and getString sees these defaults only after a
     * fetchAndActivate task has run. Firebase, unlike this stub, returns defaults set here before
     * any fetch.
     */
    public Task<Void> setDefaultsAsync(int xmlResId) {
        defaultsResId = xmlResId;
        return new Task<Void>(context -> null);
    }

    public Task<Boolean> fetchAndActivate() {
        return new Task<Boolean>(context -> {
            readDefaults(context);
            return true;
        });
    }

    public String getString(String key) {
        return values.containsKey(key) ? values.get(key) : "";
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void readDefaults(Context context) throws Exception {
        XmlResourceParser parser = context.getResources().getXml(defaultsResId);
        String tag = "", key = null;
        for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) tag = parser.getName();
            else if (ev == XmlPullParser.TEXT && tag.equals("key")) key = parser.getText().trim();
            else if (ev == XmlPullParser.TEXT && tag.equals("value") && key != null) values.put(key, parser.getText());
            else if (ev == XmlPullParser.END_TAG) tag = "";
        }
        parser.close();
    }
}
