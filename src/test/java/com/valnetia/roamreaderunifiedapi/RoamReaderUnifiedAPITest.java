/*
 * Runs the full public path from RoamReaderUnifiedAPI to a version reading, over a Bluetooth
 * device. The first test waits on a latch that the status handler counts down in onConnected, then
 * asks for the version and checks the parsed ReaderVersionInfo. The second test asks before
 * initialize and expects an error response. readVersion sends through the configuration manager
 * and polls the main looper until the handler has stored a response.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A device manager from the API reading the version of the stand-in reader over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RoamReaderUnifiedAPITest {

    /**
     * Released after each test so a connection does not carry into the next one.
     */
    private DeviceManager manager;

    @After
    public void release() {
        if (manager != null) {
            manager.release();
        }
    }

    @Test
    public void readsReaderVersionFromConnectedReader() throws Exception {
        manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.MOBY3000);
        assertEquals(DeviceType.MOBY3000, manager.getType());
        CountDownLatch connected = new CountDownLatch(1);
        manager.initialize(RuntimeEnvironment.getApplication(),
                new Device(DeviceType.MOBY3000, CommunicationType.Bluetooth, "MOBY3000", "00:11:22:33:44:55"),
                new StatusHandler(connected));
        // Fails if onConnected does not arrive within 5 seconds of initialize.
        assertTrue(connected.await(5, TimeUnit.SECONDS));

        Map<Parameter, Object> response = readVersion();
        assertEquals(ResponseCode.Success, response.get(Parameter.ResponseCode));
        ReaderVersionInfo info = (ReaderVersionInfo) response.get(Parameter.ReaderVersionInfo);
        assertEquals("MOBY3000", info.getHardwareType());
        // The file type keeps its trailing space, so comparisons must use the padded text "CTRL ".
        assertEquals("CTRL ", info.getControlFileVersion().fileType);
        assertEquals("0003", info.getControlFileVersion().version);
        // Only the first user file's version is checked; the list may hold more.
        assertEquals("0008", info.getUserFileVersions().get(0).version);
    }

    @Test
    public void readVersionBeforeInitializeFailsWithoutSending() throws Exception {
        manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.MOBY3000);
        Map<Parameter, Object> response = readVersion();
        // Without initialize the request still gets an error response, here ReaderNotInitialized.
        assertEquals(ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.ReaderNotInitialized, response.get(Parameter.ErrorCode));
        // RP45USB gets no manager from this factory; null is returned, not an exception thrown.
        assertNull(RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP45USB));
    }

    /**
     * Returns the first response map, or null if none arrives within 5 seconds of wall-clock time.
     */
    private Map<Parameter, Object> readVersion() {
        final Object[] result = new Object[1];
        manager.getConfigurationManager().readVersion(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> response) {
                result[0] = response;
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
            }
        });
        long end = System.currentTimeMillis() + 5000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            // Responses are posted to the main looper, which Robolectric runs only when idled, so
            // each pass idles it before sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        @SuppressWarnings("unchecked")
        Map<Parameter, Object> response = (Map<Parameter, Object>) result[0];
        return response;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Counts the latch down on connect and ignores disconnects and errors, so an error during
     * connection shows up only as a timeout.
     */
    private static final class StatusHandler implements DeviceStatusHandler {
        private final CountDownLatch connected;

        StatusHandler(CountDownLatch connected) {
            this.connected = connected;
        }

        @Override
        public void onConnected() {
            connected.countDown();
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onError(String message) {
        }
    }
}
