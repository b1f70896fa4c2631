package app.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Set;

/**
 * Checks whether a package is signed with a Google release (or, when allowed, test) certificate.
 * The app ships no Google certificate digests, so no package verifies, as on a device without
 * Google Play services.
 */
public final class SignatureVerifier {

    public static SignatureVerifier instance;

    public static final Set<String> RELEASE_DIGESTS = Collections.emptySet();
    public static final Set<String> TEST_DIGESTS = Collections.emptySet();

    public final Context context;

    public SignatureVerifier(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized SignatureVerifier getInstance(Context context) {
        if (instance == null) {
            instance = new SignatureVerifier(context);
        }
        return instance;
    }

    /** Exactly one signing certificate is required; its SHA-256 must be a known digest. */
    public static boolean isGoogleSigned(PackageInfo packageInfo, boolean allowTestKeys) {
        if (packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length != 1) {
            return false;
        }
        String digest = sha256(packageInfo.signatures[0]);
        return digest != null && (allowTestKeys ? TEST_DIGESTS : RELEASE_DIGESTS).contains(digest);
    }

    public static String sha256(Signature signature) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
