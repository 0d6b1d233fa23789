/*
 * Builds a PlusNetworking with one pin rule and reads its private OkHttp client by reflection to
 * check that the pin reached the CertificatePinner. It then calls post to check the exception it
 * stops on.
 */
package net.velberio.plusnetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlusNetworkingTest {

    /**
     * Only the form matters here: OkHttp accepts pins written as sha256/ followed by the Base64 of
     * a 32-byte hash.
     */
    private static final String PIN = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";

    @Test
    public void pinsReachTheClientAndPostStopsAtItsHiddenHeaderName() throws Exception {
        PlusNetworking networking = new PlusNetworking("https://api.example.com", "11.10.0", Ambiente.Test,
                new CertificatePinningRule[] {new CertificatePinningRule("api.example.com", PIN)});
        Field field = PlusNetworking.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        CertificatePinner pinner = ((OkHttpClient) field.get(networking)).certificatePinner();
        // findMatchingPins is not public, so it is called by reflection. It lists the pins whose
        // host pattern matches the given name.
        Method findMatchingPins = CertificatePinner.class.getDeclaredMethod("findMatchingPins", String.class);
        findMatchingPins.setAccessible(true);
        assertEquals("[" + PIN + "]", findMatchingPins.invoke(pinner, "api.example.com").toString());
        assertEquals("[]", findMatchingPins.invoke(pinner, "other.example.com").toString());

        // OkHttp rejects an empty header name with 'name is empty', so post fails while building
        // its request headers, before anything is sent.
        IllegalArgumentException stop = assertThrows(IllegalArgumentException.class,
                () -> networking.post("https://api.example.com/login", new JSONObject(), null));
        assertEquals("name is empty", stop.getMessage());
    }
}
