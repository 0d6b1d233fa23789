/*
 * Drives KeyKeeper as Cordova would: through execute, with JSON text arguments and a ResultKeeper
 * that keeps each reply. The first test round-trips a text, then checks that bad Base64 gives an
 * error and an unknown action gives false. The second test encrypts outside the plugin with the
 * key that decryptRecovery is expected to rebuild, then lets the plugin decrypt under a newer API
 * level.
 */
package net.velberio.plugins.KeyKeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Build;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.velberio.plugins.DeviceInformation.DeviceIdProvider;
import net.velberio.tua.ResultKeeper;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeyKeeperTest {

    private AppCompatActivity activity;
    private KeyKeeper plugin;

    @Before
    public void initialize() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        plugin = new KeyKeeper();
        plugin.initialize(new CordovaInterfaceImpl(activity), null);
    }

    /**
     * call requires exactly one result per action, so an action that answers twice or never fails
     * here before its status is read.
     */
    private PluginResult call(String action, String text) throws Exception {
        ResultKeeper callback = new ResultKeeper();
        assertTrue(plugin.execute(action, new JSONArray().put(text).toString(), callback));
        assertEquals(1, callback.results.size());
        return callback.results.get(0);
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        PluginResult encrypted = call("encrypt", "segreto");
        assertEquals(PluginResult.Status.OK.ordinal(), encrypted.getStatus());
        // The test checks only that the output differs from the input, not what form the
        // ciphertext takes.
        assertNotEquals("segreto", encrypted.getStrMessage());

        PluginResult decrypted = call("decrypt", encrypted.getStrMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), decrypted.getStatus());
        assertEquals("segreto", decrypted.getStrMessage());

        // Text that is not Base64 must make the provider return null, which KeyKeeper reports as
        // an ERROR result rather than an exception.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("decrypt", "not base64 !").getStatus());
        assertFalse(plugin.execute("unknown", "[]", new ResultKeeper()));
    }

    @Test
    public void decryptRecoveryFindsTheSavedDeviceId() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // The recovery key is the saved data-protection key followed by the hashed device id. This
        // is why the permission and API 28 are set first.
        String key = DataProtectionKeyProvider.GetInstance(null, null).GetDataSecurityKey(activity, true)
                + DeviceIdProvider.getHashedDeviceID(activity);
        // SHA-1 gives 20 bytes, and the first 16 become an AES-128 key.
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        // 'AES' alone means the JDK's AES/ECB/PKCS5Padding, which decryptRecovery must match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
        // Base64.DEFAULT ends with a newline, so decryptRecovery must accept that form as well.
        String encrypted = Base64.encodeToString(cipher.doFinal("recuperato".getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);

        // Moving to API 35 after encrypting means recovery must still reach the device id computed
        // under API 28. DeviceIdProviderTest shows that this id is also kept in preferences.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        PluginResult recovered = call("decryptRecovery", encrypted);
        assertEquals(PluginResult.Status.OK.ordinal(), recovered.getStatus());
        assertEquals("recuperato", recovered.getStrMessage());
    }
}
