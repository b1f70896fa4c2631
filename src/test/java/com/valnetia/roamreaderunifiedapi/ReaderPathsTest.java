/*
 * Drives whole requests through the public DeviceManager and ConfigurationManager API against
 * StandInReader over Bluetooth, USB and the audio jack. Each test first calls open to initialize a
 * manager and wait for onConnected, then calls answer for each request, which polls until the
 * response map comes back. Both helpers rely on settle, which runs the main looper's queued
 * callbacks and briefly sleeps so background work can advance. StandInReader keeps its state in
 * static fields that outlive a test, so release clears settings and the tests reset the other
 * fields they change.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.emv.comm.api.StandInReader;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The reader library's requests over the links to the reader stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderPathsTest {

    private DeviceManager manager;
    /**
     * Every additionalMessage from onProgress across all answer calls in one test, in arrival
     * order.
     */
    private final List<String> progress = new ArrayList<>();

    @After
    public void release() {
        if (manager != null) {
            manager.release();
        }
        // Settings live in a static map on StandInReader, so without this a later test would see
        // earlier writes.
        StandInReader.settings.clear();
    }

    /**
     * Returns the configuration manager only after onConnected has fired. It fails the test if
     * that does not happen within 500 settles, about five seconds of sleeping plus looper work.
     */
    private ConfigurationManager open(DeviceType type, CommunicationType link) {
        manager = RoamReaderUnifiedAPI.getDeviceManager(type);
        final boolean[] connected = new boolean[1];
        manager.initialize(RuntimeEnvironment.getApplication(), new Device(type, link, type.name(), "00:11:22:33:44:55"),
                new DeviceStatusHandler() {
                    @Override
                    public void onConnected() {
                        connected[0] = true;
                    }

                    @Override
                    public void onDisconnected() {
                    }

                    @Override
                    public void onError(String message) {
                    }
                });
        // Callbacks reach the handler through the main looper, so the wait has to keep idling it
        // instead of just sleeping.
        for (int i = 0; i < 500 && !connected[0]; i++) {
            settle();
        }
        assertTrue(connected[0]);
        return manager.getConfigurationManager();
    }

    private interface Request {
        void send(DeviceResponseHandler handler);
    }

    /**
     * Sends one request and polls up to 500 settles for its response. It returns null if none
     * arrives, so a caller's get then throws instead of failing an assertion.
     */
    private Map<Parameter, Object> answer(Request request) {
        final Object[] result = new Object[1];
        request.send(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> response) {
                result[0] = response;
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
                progress.add(additionalMessage);
            }
        });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            settle();
        }
        @SuppressWarnings("unchecked")
        Map<Parameter, Object> response = (Map<Parameter, Object>) result[0];
        return response;
    }

    private static void settle() {
        // Runs whatever is queued on the main looper, which Robolectric holds until idled; the 10
        // ms sleep gives other threads time to post more.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a caller can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void settingsCommandsReachTheReaderAndItsAnswersAreParsed() {
        ConfigurationManager reader = open(DeviceType.MOBY3000, CommunicationType.Bluetooth);
        // The charging flag is static, so it is reset right after the battery request to keep it
        // from leaking into later tests.
        StandInReader.charging = true;
        Map<Parameter, Object> battery = answer(handler -> reader.getBatteryStatus(true, handler));
        StandInReader.charging = false;
        assertEquals(80, battery.get(Parameter.BatteryLevel));
        assertEquals(true, battery.get(Parameter.BatteryChargingStatus));
        assertEquals("MOB30000001", answer(reader::readCapabilities).get(Parameter.InterfaceDeviceSerialNumber));
        assertEquals(StandInReader.ksn, answer(reader::retrieveKSN).get(Parameter.KSN));

        answer(handler -> reader.configureBeep(true, false, handler));
        answer(handler -> reader.configureIdleShutdownTimeout(300, handler));
        answer(handler -> reader.selectE2EKey(2, handler));
        assertEquals(ResponseCode.Success, answer(handler -> reader.setVasMerchant("M1", "x", handler)).get(Parameter.ResponseCode));
        // Each setting is stored under a six-hex-digit key. The timeout of 300 appears as 012C in
        // 02012C00, and E2E key 2 appears as 02 in 010200.
        assertEquals("01" + "0C" + "00", StandInReader.settings.get("880700"));
        assertEquals("02012C00", StandInReader.settings.get("880401"));
        assertEquals("010200", StandInReader.settings.get("840B01"));
        // length 7: mode, empty name, ID "M1", custom data "x", each field after its length byte
        assertEquals("0007" + "00" + "00" + "024D31" + "0178" + "00", StandInReader.settings.get("920400"));
        answer(reader::resetDevice);
        // A reset clears every setting the reader holds, including the four written above.
        assertTrue(StandInReader.settings.isEmpty());
    }

    @Test
    public void deviceLogIsReadPartByPartUntilNoneRemains() {
        ConfigurationManager reader = open(DeviceType.MOBY3000, CommunicationType.Bluetooth);
        // The enable request does not appear in the log below, but the disable request does, as
        // its last line.
        answer(handler -> reader.enableDeviceLogging(true, handler));
        for (int i = 0; i < 6; i++) {
            answer(reader::readVersion);
        }
        answer(handler -> reader.enableDeviceLogging(false, handler));
        Map<Parameter, Object> log = answer(reader::retrieveDeviceLog);
        // six version requests and the stop, one hex line each: more than one part
        assertEquals(String.join("", Collections.nCopies(6, "FF00010100\n")) + "FF8808010000\n", log.get(Parameter.DeviceLog));
        // The log is consumed by reading, so a second request gets an empty string, not the same
        // text again.
        assertEquals("", answer(reader::retrieveDeviceLog).get(Parameter.DeviceLog));
    }

    @Test
    public void setupDataIsKeptAndAKeyWithAWrongChecksumRefused() {
        ConfigurationManager reader = open(DeviceType.MOBY3000, CommunicationType.Bluetooth);
        answer(handler -> reader.submitAIDList(java.util.Arrays.asList(new ApplicationIdentifier("A0000000031010", "01", "VISA"),
                new ApplicationIdentifier("A00000002501", "00", "AMEX")), handler));
        // AIDs are kept in the order they were submitted.
        assertEquals(java.util.Arrays.asList("A0000000031010", "A00000002501"), StandInReader.aids);
        // SHA-1 over A000000003 01 0B0B 03 is 5C2B...; any other checksum is refused
        PublicKey wrong = new PublicKey("A000000003", "01", "0B0B", "03", "0000000000000000000000000000000000000000");
        Map<Parameter, Object> refused = answer(handler -> reader.submitPublicKeys(Collections.singletonList(wrong), handler));
        // The refused key produces an error response, not a missing one, and nothing is stored.
        assertEquals(ResponseCode.Error, refused.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.InvalidParameters, refused.get(Parameter.ErrorCode));
        assertTrue(StandInReader.publicKeys.isEmpty());
    }

    @Test
    public void usbFirmwareUpdateDownloadsOverHidAndRetriesThroughTlv() throws Exception {
        ConfigurationManager reader = open(DeviceType.MOBY3000, CommunicationType.Usb);
        // This link is kept from the first manager so its channel can be checked after the update.
        LandiCommunicationManager link = (LandiCommunicationManager) ((BaseDeviceManager) manager).communicationManager;
        File firmware = File.createTempFile("firmware", ".bin");
        // StandInReader takes the user version from this file's text, so 1209 shows up in
        // userVersion after the install.
        Files.write(firmware.toPath(), "MOBY3000 USER 1209\n".getBytes(StandardCharsets.US_ASCII));
        Map<Parameter, Object> installed = answer(handler -> reader.updateFirmware(firmware.getPath(), 1, handler));
        assertEquals(ResponseCode.Success, installed.get(Parameter.ResponseCode));
        assertEquals("1209", StandInReader.userVersion);
        // After a successful download the link stays on the HID channel, which LandiHelper maps
        // back to UNKNOWN.
        assertEquals(CommunicationType.UNKNOWN, link.getCommunicationAdapter().getActiveCommunicationType());
        // A static field, cleared so a later test starts with no installed version.
        StandInReader.userVersion = null;

        // a file that is not there: one retry (update mode again over TLV, download over HID), then back on TLV
        manager.release();
        ConfigurationManager usb = open(DeviceType.MOBY3000, CommunicationType.Usb);
        Map<Parameter, Object> failed = answer(handler -> usb.updateFirmware(firmware.getPath() + ".gone", 1, handler));
        assertEquals(ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG, failed.get(Parameter.ErrorCode));
        // The retry count and the limit of 1 passed to updateFirmware both appear in this progress
        // text.
        assertTrue(progress.contains("Failed, retry attempt: 1 / 1"));
        // Extra settles give the adapter time to switch from HID back to the TLV channel after the
        // failure.
        for (int i = 0; i < 50; i++) {
            settle();
        }
        // The manager field now holds the second manager, so this reads the channel of the link
        // that retried.
        assertEquals(CommunicationType.Usb, ((BaseDeviceManager) manager).communicationManager.getCommunicationAdapter().getActiveCommunicationType());
    }

    @Test
    public void swiperAnswersItsKsnOverTheAudioJackAndRefusesOtherRequests() {
        // A sticky headset-plug broadcast with state 1 and a microphone is sent before the
        // AudioJack link is opened.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
        ConfigurationManager swiper = open(DeviceType.G4x, CommunicationType.AudioJack);
        assertTrue(((String) answer(swiper::retrieveKSN).get(Parameter.KSN)).startsWith("FFFF9876543210E"));
        Map<Parameter, Object> battery = answer(handler -> swiper.getBatteryStatus(false, handler));
        // A battery request is answered with an error that carries no battery level, not left
        // unanswered.
        assertEquals(ResponseCode.Error, battery.get(Parameter.ResponseCode));
        assertFalse(battery.containsKey(Parameter.BatteryLevel));
    }

    @Test
    public void swiperAnswersItsKsnAskedRightAfterItsVersion() throws InterruptedException {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", 1).putExtra("microphone", 1));
        ConfigurationManager swiper = open(DeviceType.G4x, CommunicationType.AudioJack);
        final List<Map<Parameter, Object>> answers = new ArrayList<>();
        DeviceResponseHandler collect = new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> response) {
                answers.add(response);
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
            }
        };
        swiper.readVersion(collect);
        swiper.retrieveKSN(collect);
        // both requests reach the swiper before the main looper hears the version's answer
        CountDownLatch sent = new CountDownLatch(1);
        // Counted down by a task run through Runner. The looper is not idled while waiting, so the
        // version answer stays queued meanwhile.
        Runner.getInstance().run(sent::countDown);
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 1000 && answers.size() < 2; i++) {
            settle();
        }
        assertEquals(2, answers.size());
        // Answers arrive in request order, so the second map is the KSN response.
        assertTrue(((String) answers.get(1).get(Parameter.KSN)).startsWith("FFFF9876543210E"));
    }
}
