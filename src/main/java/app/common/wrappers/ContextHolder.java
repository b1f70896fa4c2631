package app.common.wrappers;

import android.content.Context;

/** The context package checks run against. */
public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
