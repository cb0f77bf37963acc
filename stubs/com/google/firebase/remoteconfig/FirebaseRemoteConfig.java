/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig of Firebase Remote Config,
 * which is not served by any registry here. It never fetches: it holds the defaults read from the
 * app's defaults xml resource in memory.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig sInstance;

    private final Context mContext;
    private final Map<String, String> mValues = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        mContext = context;
    }

    /** The instance of the default FirebaseApp, which must have been initialized. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Reads the {@code <defaultsMap><entry><key>..</key><value>..</value></entry></defaultsMap>}
     * xml resource into the values. The task is already complete when returned; it fails with the
     * parse error if the resource cannot be read.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = mContext.getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())
                        && key != null && value != null) {
                    defaults.put(key, value);
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        // These defaults are merged into earlier ones, unlike Firebase, whose setDefaultsAsync
        // replaces the whole set of defaults.
        synchronized (mValues) {
            mValues.putAll(defaults);
        }
        return Tasks.forResult(null);
    }
}
