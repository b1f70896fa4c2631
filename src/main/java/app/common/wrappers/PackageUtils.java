package app.common.wrappers;

import android.content.Context;

/** One holder for the application context, made on first use. */
public final class PackageUtils {
    public static ContextHolder holder;

    public static synchronized ContextHolder getContextHolder(Context context) {
        if (holder == null) {
            Context app = context.getApplicationContext();
            holder = new ContextHolder(app != null ? app : context);
        }
        return holder;
    }
}
