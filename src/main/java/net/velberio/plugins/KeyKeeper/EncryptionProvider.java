/*
 * Encrypts and decrypts strings with AES under a key built from two strings: a data-security key
 * from DataProtectionKeyProvider and a hashed device identifier from DeviceIdProvider. buildKey
 * joins them, buildAes128Key reduces the joined text to 16 bytes through SHA-1, and ciphertext
 * travels as Base64 text. encrypt and decrypt always use the instance-id identifier, while
 * decryptRecovery rebuilds the key from the live or stored device-id identifier instead. Every
 * failure is logged and turned into a null or empty result, never thrown.
 */
package net.velberio.plugins.KeyKeeper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.velberio.plugins.DeviceInformation.DeviceIdProvider;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

class EncryptionProvider {
    private final String TAG = "EncryptionProvider";
    private final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    private final String AES = "AES";
    /**
     * Mode tags matched by buildKey's switch; they are not stored with the ciphertext.
     */
    private final String MODE_FROM_INSTANCE_ID = "net.velberio.plugins.KeyKeeper.ModeFromInstanceId";
    private final String MODE_FROM_DEVICE_ID = "net.velberio.plugins.KeyKeeper.ModeFromDeviceId";
    private final String MODE_FROM_SHARED_PREFERENCES = "net.velberio.plugins.KeyKeeper.ModeFromSharedPreferences";

    private final Context mContext;
    private final CordovaInterface cordova;
    private final CordovaWebView webView;

    EncryptionProvider(Context context,
                       CordovaInterface cordova,
                       CordovaWebView webView) {
        this.mContext = context;
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Returns Base64 ciphertext, or null if building the key or encrypting throws, including when
     * data is null.
     */
    String encrypt(String data) {
        String result = null;
        try {
            String key = buildKey(MODE_FROM_INSTANCE_ID);
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.ENCRYPT_MODE, buildAes128Key(key));
            // Base64.DEFAULT breaks long output into lines; decryptDataWithKey decodes with the
            // same flag, which accepts them.
            result = Base64.encodeToString(
                    cipher.doFinal(data.getBytes(UTF8_CHARSET)),
                    Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "Exception in encrypt(): " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns null when any step throws, such as Base64 decoding or doFinal under a key other than
     * the one used to encrypt.
     */
    private String decryptDataWithKey(String data, String key) {
        String result = null;
        try {
            Cipher cipher = Cipher.getInstance(AES);
            cipher.init(Cipher.DECRYPT_MODE, buildAes128Key(key));
            result = new String(cipher.doFinal(Base64.decode(data,Base64.DEFAULT)),UTF8_CHARSET);
        } catch (Exception e) {
            Log.e(TAG, "Exception in decryptDataWithKey(): " + e.getMessage());
        }
        return  result;
    }

    /**
     * Builds the same instance-id key as encrypt, so text from encrypt comes back only while both
     * key parts stay unchanged.
     */
    String decrypt(String data) {
        String result = null;
        try {
            String key = buildKey(MODE_FROM_INSTANCE_ID);
            result = decryptDataWithKey(data, key);
        } catch (Exception e) {
            Log.w(TAG, "Exception in decrypt()" + e.getMessage());
        }

        return result;
    }

    String decryptRecovery(String encryptedData) {
        try {
            String key;

            boolean hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

            // Same guard as DeviceIdProvider.getDeviceID; when it passes, building the key also
            // refreshes the stored device id.
            if (Build.VERSION.SDK_INT <= 28 && hasReadPhoneStatePermission) {
                Log.i(TAG, "Provo a generare la key mediante deviceId");
                key = buildKey(MODE_FROM_DEVICE_ID);
            } else {
                Log.i(TAG, "DeviceId non accessibile. Provo a ricostruire la key mediante shared preferences");
                key = buildKey(MODE_FROM_SHARED_PREFERENCES);
            }

            // A failed decryption comes back as null from decryptDataWithKey; the empty string
            // below is returned only for exceptions thrown in this block.
            return decryptDataWithKey(encryptedData, key);
        }catch (Exception ex){
            Log.e(TAG,"Exception in decryptRecovery(): "+ex.getMessage());
            return "";
        }
    }

    private SecretKeySpec buildAes128Key(String data) {
        try {
            final byte[] utf8Bytes = data.getBytes(UTF8_CHARSET);
            final MessageDigest digest = MessageDigest.getInstance("SHA-1");
            final byte[] sha1 = digest.digest(utf8Bytes);
            // SHA-1 yields 20 bytes, and keeping the first 16 gives a 128-bit AES key. If any step
            // throws, for example on null data, this method returns null, and the callers' catch
            // blocks handle the failure that follows.
            final byte[] key = Arrays.copyOf(sha1, 16);
            return new SecretKeySpec(key, AES);
        } catch (Exception e) {
            Log.e(TAG, "Exception inside EncryptionProvider");
        }
        return null;
    }

    private String buildKey(String mode) {
        String keyPart = null;
        String dataProtectionKey;
        try {
            // The flag passed here is forwarded as is. If the provider cannot be created, this
            // stays null, and the concatenation below then adds the text "null" instead of
            // failing.
            dataProtectionKey = GetKeyProvider().GetDataSecurityKey(mContext, true);
        } catch (InstantiationException e) {
            e.printStackTrace();
            dataProtectionKey = null;
        }

        // Hash failures and an unknown mode leave keyPart null, so a key is still built, as
        // dataProtectionKey followed by "null".
        try {
            switch (mode) {
                case MODE_FROM_INSTANCE_ID:
                    keyPart = DeviceIdProvider.getHashedInstanceID();
                    break;
                case MODE_FROM_DEVICE_ID:
                    keyPart = DeviceIdProvider.getHashedDeviceID(mContext);
                    break;
                case MODE_FROM_SHARED_PREFERENCES:
                    keyPart = DeviceIdProvider.getHashedDeviceIDFromPreferences(mContext);
                    break;
                default:
                    throw new Exception("Mode non valido: impossibile generare chiave");
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Impossibile recuperare Instance ID: " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Impossibile recuperare Instance ID: " + e.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        // With key "K" and part "abc" the result is "Kabc"; a null on either side becomes "null",
        // so in recovery mode a missing stored id gives a key ending in "null".
        return dataProtectionKey + keyPart;
    }

    /**
     * Each call goes to DataProtectionKeyProvider.GetInstance with the stored cordova and webView;
     * buildKey handles its InstantiationException.
     */
    private DataProtectionKeyProvider GetKeyProvider() throws InstantiationException {
        return DataProtectionKeyProvider.GetInstance(cordova, webView);
    }
}
