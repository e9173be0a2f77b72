/*
 * Records analytics events and profiles and hands each one to ACAnalysisMessages, which queues
 * them and posts them to the server on flush. getInstance keeps one instance per application
 * context, and creates it only when ACChecker accepts the configuration. The constructor compares
 * the version code saved in shared preferences with the current one to send an install or upgrade
 * event and a phone profile, then registers activity lifecycle callbacks. identify saves a user id
 * in the same preferences file, and track reads it back through getIdentify and adds it to every
 * event, together with the phone id and a UTC timestamp.
 */
package com.bradalin.inspire.clientservice;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bradalin.inspire.common.ACConfig;
import com.bradalin.inspire.common.ACDbObject;
import com.bradalin.inspire.common.ACProfileType;
import com.bradalin.inspire.utils.ACChecker;
import com.bradalin.inspire.utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Inspire {
    private static final String TAG = "Inspire";
    /**
     * Instances are keyed by application context, and every read and write happens while
     * synchronized on this map.
     */
    private static final Map<Context, Inspire> sInstanceMap = new HashMap<>();
    private final ACAnalysisMessages mMessages;
    private Context context;

    /**
     * mMessages and context are assigned first because track and setPhoneProfile, called further
     * down, use both.
     */
    Inspire(Context context) {
        mMessages = ACAnalysisMessages.getInstance(context);
        this.context = context;

        SharedPreferences sharedPreferences = context.getSharedPreferences(ACConfig.REFERRER_PREFS_NAME, Context.MODE_PRIVATE);
        String versionName = sharedPreferences.getString(ACConfig.KEY_HEAD + "version_name", "");
        // The -1 default means no version has been saved yet, which is the case on the first run
        // after install or after the preferences are cleared.
        int versionCode = sharedPreferences.getInt(ACConfig.KEY_HEAD + "version_code", -1);

        if (versionCode == -1) {
            JSONObject object = new JSONObject();
            try {
                object.put("version", DeviceUtils.getVersion(context));
                object.put("type", "install");
                track("app_install", object);
            } catch (JSONException ignored) {

            }
            setPhoneProfile(context);
            // The current version is saved only after the event and profile are queued, so later
            // constructions with the same version code send nothing.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(ACConfig.KEY_HEAD + "version_code", DeviceUtils.getVersionCode(context));
            editor.putString(ACConfig.KEY_HEAD + "version_name", DeviceUtils.getVersion(context));
            editor.apply();
        } else if (versionCode != DeviceUtils.getVersionCode(context)) {
            JSONObject object = new JSONObject();
            try {
                object.put("version", versionName);
                object.put("new_version", DeviceUtils.getVersion(context));
                object.put("type", "upgrade");
                track("app_install", object);
            } catch (JSONException ignored) {

            }
            setPhoneProfile(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(ACConfig.KEY_HEAD + "version_code", DeviceUtils.getVersionCode(context));
            editor.putString(ACConfig.KEY_HEAD + "version_name", DeviceUtils.getVersion(context));
            editor.apply();
        }

        Application app = (Application) context.getApplicationContext();
        // The callbacks receive this instance, so they can report activity events through it.
        app.registerActivityLifecycleCallbacks(new ACActivityLifecycleCallbacks(this, context));

    }

    public static Inspire getInstance(Context context) {
        if (null == context)
            return null;
        synchronized (sInstanceMap) {
            // Activity contexts are reduced to the application context, so every caller in the app
            // shares one instance.
            context = context.getApplicationContext();
            Inspire instance = sInstanceMap.get(context);
            // When the check fails, nothing is cached and null is returned, so the check runs
            // again on the next call.
            if (null == instance && ACChecker.checkBasicConfiguration(context)) {
                instance = new Inspire(context);
                sInstanceMap.put(context, instance);
            }

            return instance;
        }
    }

    public void identify(Object uid) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ACConfig.REFERRER_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // uid_type records which getter getIdentify must use. For example, identify(42) stores
        // long 42 with type 0, while identify("abc") stores the string "abc" with type 1.
        if (uid instanceof Integer || uid instanceof Long) {
            editor.putLong(ACConfig.KEY_HEAD + "uid", Long.valueOf(uid.toString()));
            editor.putInt(ACConfig.KEY_HEAD + "uid_type", 0);
        } else {
            editor.putString(ACConfig.KEY_HEAD + "uid", uid.toString());
            editor.putInt(ACConfig.KEY_HEAD + "uid_type", 1);
        }
        editor.apply();
    }

    public void setProfile(ACProfileType type, Object id, JSONObject properties) throws JSONException {
        ACChecker.checkKeyInProperties(properties);

        // properties must be non-null because put is called on it. The object is changed in place,
        // so the caller's JSONObject gains the id key.
        properties.put("id", id);
        // Each of the three enum values maps to its own batch_profile endpoint type.
        if (type == ACProfileType.USER) {
            mMessages.eventsMessage(new ACDbObject("batch_profile?type=actor", properties));
        } else if (type == ACProfileType.DEVICE) {
            mMessages.eventsMessage(new ACDbObject("batch_profile?type=object", properties));
        } else if (type == ACProfileType.PHONE) {
            mMessages.eventsMessage(new ACDbObject("batch_profile?type=mobilephone", properties));
        }
    }


    /**
     * With null properties, the event carries only uid, pid and event.
     */
    public void track(String collectionName) throws Exception {
        track(collectionName, null);
    }

    public void track(String collectionName, JSONObject properties) throws JSONException {
        ACChecker.checkKey(collectionName);
        ACChecker.checkKeyInProperties(properties);

        try {
            // Keys are copied into a new object, so the caller's JSONObject is left unchanged,
            // unlike in setProfile. The copy is shallow, so nested values are shared.
            JSONObject sendProperties = new JSONObject();

            if (properties != null) {
                for (Iterator<String> iter = properties.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    sendProperties.put(key, properties.get(key));
                }
            }

            // A uid supplied by the caller takes precedence. The stored id is added only when it
            // is a nonzero long or a non-empty string, so before identify runs (0L or "") no uid
            // is sent.
            if (!sendProperties.has("uid")) {
                Object uid = getIdentify();
                if ((uid instanceof Long && ((Long) uid).longValue() != 0L) || (uid instanceof String && !uid.equals(""))) {
                    sendProperties.put("uid", uid);
                }
            }

            // pid and event are put after the copy, so they overwrite any caller keys with the
            // same names.
            sendProperties.put("pid", DeviceUtils.getPhoneId(context));

            sendProperties.put("event", getTimeObject());

            // The collection name is appended as is to the query string of the batch path.
            mMessages.eventsMessage(new ACDbObject("batch_write?collection=" + collectionName, sendProperties));
        } catch (JSONException e) {
            Log.e(TAG, "Exception tracking event " + collectionName, e);
            throw e;
        }
    }

    public void flush() {
        mMessages.postToServer();
    }


    /**
     * The profile is grouped into hardware, system, network and app sections. A JSONException at
     * any step drops the whole profile without any report.
     */
    private void setPhoneProfile(Context context) {
        JSONObject object = new JSONObject();
        try {
            JSONObject hardware = new JSONObject();
            hardware.put("imei", DeviceUtils.getImei(context));
            hardware.put("imsi", DeviceUtils.getImsi(context));
            hardware.put("model", android.os.Build.MODEL);
            hardware.put("brand", android.os.Build.BRAND);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            hardware.put("screen_height", displayMetrics.heightPixels);
            hardware.put("screen_width", displayMetrics.widthPixels);
            hardware.put("mac", DeviceUtils.getMacAddress(context));
            object.put("hardware", hardware);

            JSONObject system = new JSONObject();
            system.put("os", "android");
            system.put("release", android.os.Build.VERSION.RELEASE);
            object.put("system", system);

            JSONObject network = new JSONObject();
            network.put("type", DeviceUtils.getCurrentNetType(context));
            network.put("type_name", DeviceUtils.getNetworkTypeName(context));
            object.put("network", network);

            JSONObject app = new JSONObject();
            app.put("version", DeviceUtils.getVersion(context));
            app.put("name", DeviceUtils.getAppName(context));
            object.put("app", app);

            // The phone id serves both as the profile id here and as pid on events.
            setProfile(ACProfileType.PHONE, DeviceUtils.getPhoneId(context), object);
        } catch (JSONException ignored) {
        }
    }

    private JSONObject getTimeObject() {
        JSONObject object = new JSONObject();
        // The literal '000' pads milliseconds out to six digits, so 123 ms becomes 123000. With
        // the zone set to UTC, the Z pattern prints +0000.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'000'Z");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            object.put("timestamp", simpleDateFormat.format(new Date()));
        } catch (JSONException ignored) {
        }
        return object;
    }

    public Object getIdentify() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ACConfig.REFERRER_PREFS_NAME, Context.MODE_PRIVATE);

        // The 0 default means that, when identify has never run, the long branch returns 0L.
        int uid_type = sharedPreferences.getInt(ACConfig.KEY_HEAD + "uid_type", 0);

        if (uid_type == 0) {
            return sharedPreferences.getLong(ACConfig.KEY_HEAD + "uid", 0L);
        } else {
            return sharedPreferences.getString(ACConfig.KEY_HEAD + "uid", "");
        }
    }

}
