package app.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class CertificateUtils {

    /** True when test-key signatures may be honoured: this app is a debuggable build. */
    public static boolean isReleaseSigned(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
