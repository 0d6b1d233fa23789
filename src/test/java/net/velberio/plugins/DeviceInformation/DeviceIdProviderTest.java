/*
 * Rebuilds DeviceIdProvider's ids here and compares them with the provider's results. Each id is a
 * UUID whose high half is one hashCode and whose low half is another hashCode shifted up 32 bits,
 * hashed by AeSimpleSHA1. Without the phone-state permission, the device id hashes the empty
 * string and nothing is saved.
 */
package net.velberio.plugins.DeviceInformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    @Test
    public void hashesTheInstanceIdTheDeviceIdAndTheSavedDeviceId() throws Exception {
        String instanceId = FirebaseInstanceId.getInstance().getId();
        // The instance id supplies both halves. A hashCode of 5 would give
        // 00000000-0000-0005-0000-000500000000.
        assertEquals(AeSimpleSHA1.SHA1(new UUID(instanceId.hashCode(), (long) instanceId.hashCode() << 32).toString()),
                DeviceIdProvider.getHashedInstanceID());

        Application context = RuntimeEnvironment.getApplication();
        assertEquals(AeSimpleSHA1.SHA1(""), DeviceIdProvider.getHashedDeviceID(context));
        assertNull(DeviceIdProvider.getHashedDeviceIDFromPreferences(context));

        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission granted and SDK_INT forced to 28, the ANDROID_ID and IMEI set below
        // are read as on an API 28 device.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // The long cast comes before the shift because Java shifts an int by 32 modulo 32, which
        // would leave the value unchanged.
        String deviceId = new UUID("a1b2c3".hashCode(), (long) "356938035643809".hashCode() << 32).toString();
        assertEquals(AeSimpleSHA1.SHA1(deviceId), DeviceIdProvider.getHashedDeviceID(context));
        assertEquals(AeSimpleSHA1.SHA1(deviceId), DeviceIdProvider.getHashedDeviceIDFromPreferences(context));
    }
}
