package app.build;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import com.allavik.player.android.threex.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The build's own job: resources linked by aapt and the SDK's native library, as the app loads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildTest {
    @Test
    public void resourcesAndNativeLibraryLoad() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("RoamPayX", app.getString(R.string.app_name));
        System.loadLibrary("roamEmvSdkNative");
    }
}
