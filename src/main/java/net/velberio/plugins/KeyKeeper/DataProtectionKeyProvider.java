/*
 * Hands out one shared provider, made on the first GetInstance call. Its GetDataSecurityKey reads
 * a Base64 key from the app's private preferences and, when the key is missing and create is set,
 * saves a random one. KeyKeeperTest joins this key with a hashed device id to build an AES key, so
 * the saved string must stay the same once written.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Keeps the app's data-protection key: made at random once and saved in the app's shared
 * preferences, so that every call and every start gets the same key.
 */
class DataProtectionKeyProvider {

    private static final String SHARED_PREFERENCE_NAME = "net.velberio.plugins.KeyKeeper";
    private static final String SHARED_PREFERENCE_KEY = SHARED_PREFERENCE_NAME + ".DataProtectionKey";

    private static DataProtectionKeyProvider instance;

    static DataProtectionKeyProvider GetInstance(CordovaInterface cordova, CordovaWebView webView)
            throws InstantiationException {
        // The provider keeps no state of its own because the key lives in the preferences, so
        // reusing one instance changes nothing.
        if (instance == null) {
            instance = new DataProtectionKeyProvider();
        }
        return instance;
    }

    /** Gives the saved key; when there is none, makes and saves one if create is set, else gives null. */
    String GetDataSecurityKey(Context context, boolean create) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String key = preferences.getString(SHARED_PREFERENCE_KEY, null);
        // When create is false, a missing key stays null and the caller must handle that.
        if (key == null && create) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            // 32 bytes make 44 Base64 characters, ending in one '='. NO_WRAP leaves out the
            // newline that would otherwise become part of the key.
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // apply writes to disk later but updates the in-memory preferences at once, so a read
            // right after already sees this key.
            preferences.edit().putString(SHARED_PREFERENCE_KEY, key).apply();
        }
        return key;
    }
}
