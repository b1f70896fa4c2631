/*
 * Maps each constant to an Android string resource id, stored in urlResId.
 */
package app.data.types;

import com.allavik.player.android.threex.R;

public enum DemoUrl {
    DEFAULT(R.string.demomode_url),
    MASSACHUSETTS(R.string.demomode_url_ma),
    NEWYORK(R.string.demomode_url_ny);

    public int urlResId;

    DemoUrl(int urlResId) {
        this.urlResId = urlResId;
    }
}
