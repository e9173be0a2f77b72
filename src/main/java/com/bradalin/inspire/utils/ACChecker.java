/*
 * Validates the app's setup and the names it is given. checkBasicConfiguration returns false when
 * the manifest does not request the INTERNET permission. checkKey and checkKeyInProperties throw
 * IllegalArgumentException on any name that does not match KEY_PATTERN, so a bad name is refused
 * before anything is stored or sent.
 */
package com.bradalin.inspire.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Checks the app's configuration and the names that go into request URLs and stored records.
 */
public class ACChecker {
    private static final String TAG = "ACChecker";
    /**
     * This pattern must match the whole string: a letter, then letters, digits or underscores. For
     * example, "ok_1" passes, while "1st event" and "bad key" fail.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");

    /**
     * Missing meta-data is left to ACConfig, which throws when it reads the manifest.
     */
    public static boolean checkBasicConfiguration(Context context) {
        String[] permissions = null;
        // An unknown package and an empty permission list both leave permissions null, and null is
        // treated the same as a missing INTERNET permission.
        try {
            permissions = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (permissions == null || !Arrays.asList(permissions).contains(Manifest.permission.INTERNET)) {
            Log.e(TAG, "Package requires INTERNET permission. Add it to AndroidManifest.xml");
            return false;
        }
        return true;
    }

    public static void checkKey(String key) {
        // A null key is rejected as well, and the message quotes the key so the caller can see
        // which one failed.
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("The key '" + key + "' is invalid: use letters, digits and underscores, starting with a letter");
        }
    }

    public static void checkKeyInProperties(JSONObject properties) {
        if (properties == null)
            return;
        for (Iterator<String> iter = properties.keys(); iter.hasNext(); ) {
            checkKey(iter.next());
        }
    }
}
