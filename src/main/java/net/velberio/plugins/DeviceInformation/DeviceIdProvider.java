/*
 * Derives device identifiers as UUID strings and returns them hashed through AeSimpleSHA1.SHA1.
 * One source is the Firebase instance id. The other, on API level 28 or lower with
 * READ_PHONE_STATE granted, combines ANDROID_ID with the telephony device id and is also stored in
 * private SharedPreferences each time it is built. getHashedDeviceIDFromPreferences hashes that
 * stored copy when the live source is unavailable, so it returns something only after
 * getHashedDeviceID has succeeded once. Hash exceptions are logged and rethrown unchanged.
 */
package net.velberio.plugins.DeviceInformation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceIdProvider {

    private static final String TAG = "DeviceIdProvider";

    private static final String SHARED_PREFERENCE_NAME = "net.velberio.plugins.DeviceInformation";
    private static final String SHARED_PREFERENCE_DEVICE_ID_KEY = SHARED_PREFERENCE_NAME + ".DeviceID";

    private static void saveDeviceIdInPreferences(Context context, String deviceId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // a read right after sees the new value.
        editor.putString(SHARED_PREFERENCE_DEVICE_ID_KEY, deviceId).apply();
    }

    private static String getDeviceIdFromPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Null means nothing was ever stored; an empty string comes back only if an empty string
        // was stored.
        if(sharedPreferences.contains(SHARED_PREFERENCE_DEVICE_ID_KEY)) {
            return sharedPreferences.getString(SHARED_PREFERENCE_DEVICE_ID_KEY, "");
        }
        return null;
    }

    private static String getInstanceId() {
        String instanceId = FirebaseInstanceId.getInstance().getId();
        // Both halves come from one 32-bit hashCode: the high half is sign-extended and the low
        // half is the hash shifted up 32 with zeros below. A hash of 1 gives
        // 00000000-0000-0001-0000-000100000000, and any two ids with equal hashCode give the same
        // UUID.
        UUID deviceUuid = new UUID(instanceId.hashCode(), (long)instanceId.hashCode() << 32);
        return deviceUuid.toString();
    }

    /**
     * Returns "" unless API level is 28 or lower and READ_PHONE_STATE is granted; the lint
     * suppressions rely on that hand-made check.
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private static String getDeviceID(Context context) {
        boolean hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        if (Build.VERSION.SDK_INT <= 28 && hasReadPhoneStatePermission) {
            try {
                // Concatenating with "" turns a null result into the text "null", so hashCode is
                // never called on null.
                String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                String deviceId = "" + ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

                // Unlike getInstanceId, the halves come from different sources: ANDROID_ID's hash
                // fills the high bits, and the device id's hash, shifted up 32, fills the low
                // bits.
                UUID deviceUuid = new UUID(androidId.hashCode(), (long)deviceId.hashCode() << 32);
                // Stored on every successful build so the preferences path can return the same
                // value once this branch is no longer reachable.
                saveDeviceIdInPreferences(context, deviceUuid.toString());
                return deviceUuid.toString();
            } catch (SecurityException e) {
                Log.e(TAG, "Need READ_PHONE_STATE permission to get deviceId: " + e.getMessage());
                throw e;
            }
        }
        // Not stored; callers hash this empty result as it is.
        return "";
    }

    public static String getHashedInstanceID() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            // The instance id is fetched again on every call, so the hash stays the same only as
            // long as that id does.
            return AeSimpleSHA1.SHA1(getInstanceId());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
            throw e;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
            throw e;
        }
    }
    public static String getHashedDeviceID(Context context) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            return AeSimpleSHA1.SHA1(getDeviceID(context));
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
            throw e;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
            throw e;
        }
    }

    public static String getHashedDeviceIDFromPreferences(Context context) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            String data = getDeviceIdFromPreferences(context);
            // Hashing is skipped for both a missing and an empty stored value, and null tells the
            // caller that no id is stored.
            if(data == null || data.isEmpty()) {
                return  null;
            }
            return AeSimpleSHA1.SHA1(data);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
            throw e;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Cannot create SHA1 hash of UUID: " + e.getMessage());
            throw e;
        }
    }

}
