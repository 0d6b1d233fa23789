/*
 * Holds a public client id, which callers can send along, and a private secret that serves only as
 * the HMAC key in sign.
 */
package net.velberio.plusnetworking.signing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests with the client's secret.
 */
public class RequestSigner {

    public final String clientId;
    private final String clientSecret;

    public RequestSigner(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** Gives the Base64 HMAC-SHA256, keyed by the client secret, of the data and the base URL. */
    public String sign(String data, String baseUrl) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal((data + baseUrl).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // The checked exceptions from getInstance and init become an unchecked one, so callers
            // of sign need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
