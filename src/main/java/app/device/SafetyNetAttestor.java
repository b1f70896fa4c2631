package app.device;

import android.app.Activity;
import android.content.SharedPreferences;

import com.allavik.player.android.threex.R;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;

import java.security.SecureRandom;

import app.money.imaging.Logger;
import device.pairing.PairedDeviceStore;

/**
 * Device integrity check before an app-link login. A SafetyNet attestation token is kept and
 * reused until it expires (JwsPayload: 30 days); the token goes with the login as its security
 * token. Without Play services the login goes ahead without a token.
 */
public final class SafetyNetAttestor {

    public static final String TAG = "SafetyNetAttestor";
    public static final String PREF_JWS = "SAFETYNET_ATTESTATION_JWS";
    public static final String PREF_SKIPPED = "SAFETYNET_ATTESTATION_SKIPPED";

    /** The screen that logs in once the device has been checked. */
    public interface LoginHost {
        void performLogin(String securityToken);

        void showIntegrityFailedDialog();

        void dismissProgress();
    }

    /**
     * Logs in with the stored token while it is valid; otherwise asks SafetyNet for a new one,
     * keeps it and logs in with it. A failed attestation stops the login and tells the user.
     */
    public static void startAttestation(Activity activity, LoginHost host) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != 0) {
            host.performLogin(null);
            return;
        }
        String stored = PairedDeviceStore.preferences().getString(PREF_JWS, null);
        if (stored != null && isValid(stored, System.currentTimeMillis())) {
            host.performLogin(stored);
            return;
        }
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        SafetyNet.getClient(activity).attest(nonce, activity.getString(R.string.safetynet_api_key))
                .addOnSuccessListener(response -> {
                    String jws = response.getJwsResult();
                    PairedDeviceStore.preferences().edit().putString(PREF_JWS, jws).remove(PREF_SKIPPED).apply();
                    host.performLogin(jws);
                })
                .addOnFailureListener(e -> {
                    Logger.log(TAG, "Attestation failed: " + e, Logger.LogLevel.WARN);
                    host.dismissProgress();
                    host.showIntegrityFailedDialog();
                });
    }

    /** A token that cannot be read counts as expired. */
    public static boolean isValid(String jws, long nowMillis) {
        try {
            return nowMillis < new JwsPayload(jws).getExpiryMillis();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Records that the last login went ahead without attestation (no Play services). */
    public static void markAttestationSkipped() {
        PairedDeviceStore.preferences().edit().putBoolean(PREF_SKIPPED, true).remove(PREF_JWS).apply();
    }

    /** Forgets the stored token, so the next login attests again. */
    public static void clearAttestationPrefs() {
        SharedPreferences.Editor editor = PairedDeviceStore.preferences().edit();
        editor.remove(PREF_JWS).remove(PREF_SKIPPED).apply();
    }
}
