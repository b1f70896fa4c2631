/*
 * Reads the timestamp and the optional nonce from the Base64-encoded middle section of a
 * dot-separated JWS, and derives an expiry thirty calendar days after that timestamp. Any parsing
 * problem, such as fewer than two sections, bad Base64, invalid JSON or a missing timestampMs,
 * surfaces as an IllegalArgumentException.
 */
package app.device;

import android.util.Base64;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public final class JwsPayload {

    public final String nonce;
    public final long timestampMs;

    public JwsPayload(String jws) {
        try {
            String encodedPayload = jws.split("[.]")[1];
            byte[] decodedPayloadBytes = Base64.decode(encodedPayload, Base64.DEFAULT);
            String decodedPayload = new String(decodedPayloadBytes);
            JSONObject payloadJson = new JSONObject(decodedPayload);
            timestampMs = payloadJson.getLong("timestampMs");
            nonce = payloadJson.optString("nonce");
        } catch (Exception e) {
            throw new IllegalArgumentException("Error parsing JWS payload");
        }
    }

    @SuppressWarnings("WeakerAccess")
    public long getExpiryMillis() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timestampMs));
        cal.add(Calendar.DAY_OF_MONTH, 30);
        return cal.getTime().getTime();
    }
}
