package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.reader.ui.ConnectivityReceiver;
import app.reader.ui.PeripheralEntry;
import app.roam.model.DeviceInfo;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ReaderModel;
import device.pairing.PairedDeviceStore;

/** The reader lists per link, the paired-reader store and the firmware release names. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    @After
    public void tearDown() {
        ConnectivityReceiver.instance = null;
    }

    @Test
    public void readerListsFollowTheirLink() {
        assertEquals(Arrays.asList(ReaderModel.G4x, ReaderModel.RP350x, ReaderModel.RP450c), ReaderRegistry.getAudioReaders());
        // the same name stands for different readers, or none, on another link
        assertEquals(ReaderModel.UNKNOWN, ReaderRegistry.findReader("G", ReaderRegistry.ConnectionType.Usb));

        // a stored list replaces the resource list, in its order, and is refused whole when a name repeats or is unknown
        PairedDeviceStore.putString("PREF_DEBUG_USB_READER_LIST", "RP75,RP45");
        assertEquals(Arrays.asList(ReaderModel.RP750x, ReaderModel.RP450c), ReaderRegistry.usbReaders());
        PairedDeviceStore.putString("PREF_DEBUG_USB_READER_LIST", "RP75,RP75");
        assertTrue(ReaderRegistry.usbReaders().isEmpty());
        PairedDeviceStore.putString("PREF_DEBUG_AJ_READER_LIST", "RP45,");
        assertTrue(ReaderRegistry.getAudioReaders().isEmpty());

        // the Bluetooth models a new reader is chosen from keep their display names in a stored order
        PairedDeviceStore.putString("PREF_DEBUG_BT_READER_LIST", "MOBY3000,RP45");
        List<PeripheralEntry> models = ReaderRegistry.getSupportedReaders();
        assertEquals(ReaderModel.MOBY3000, models.get(0).model);
        assertEquals("MOBY/3000", models.get(0).name);
        assertEquals("RP450c", models.get(1).name);
        assertEquals("RP750", ReaderRegistry.bluetoothPrefixes(ReaderModel.RP750x)[0]);
    }

    @Test
    public void pairedReadersRoundTripThroughTheStore() {
        DeviceInfo reader = new DeviceInfo(ReaderModel.MOBY3000, ReaderCommType.Bluetooth, "MOBY3000-0001", "00:11:22:33:44:01",
                "MOB30000001", ReaderConnectionState.Connected);
        PairedDeviceStore.saveReader(reader);
        PairedDeviceStore.saveReader(new DeviceInfo(ReaderModel.RP450c, ReaderCommType.Bluetooth, "RP450c-0001", "00:11:22:33:45:01",
                null, ReaderConnectionState.Connected));

        // a fresh registry reads both back, each connectable, the serial only where one was stored
        List<DeviceInfo> loaded = new PairedReaderRegistry().getPairedReaders();
        assertEquals(2, loaded.size());
        DeviceInfo moby = loaded.get(loaded.indexOf(reader));
        assertEquals("MOB30000001", moby.model);
        assertEquals(ReaderConnectionState.Connectable, moby.state);
        assertEquals(null, loaded.get(1 - loaded.indexOf(reader)).model);

        PairedReaderRegistry registry = new PairedReaderRegistry();
        registry.updateReader(moby, "MOB30000002");
        registry.removeReader(loaded.get(1 - loaded.indexOf(reader)));
        loaded = new PairedReaderRegistry().getPairedReaders();
        assertEquals(1, loaded.size());
        assertEquals("MOB30000002", loaded.get(0).model);

        // a reader paired by its lights is stored under the address it reported
        registry.initialiseWithKey(new DeviceInfo(ReaderModel.MOBY5500, ReaderCommType.Bluetooth, "MOBY5500-0001", null, "",
                ReaderConnectionState.Connecting), "00:11:22:33:55:01");
        assertEquals(2, new PairedReaderRegistry().getPairedReaders().size());
        assertTrue(new PairedReaderRegistry().getPairedReaders().contains(new DeviceInfo(ReaderModel.MOBY5500, ReaderCommType.Bluetooth,
                "MOBY5500-0001", "00:11:22:33:55:01", "", ReaderConnectionState.Connectable)));
    }

    private static Map<String, String> parts(String user, String control, String init, String userConfig, String debugConfig) {
        Map<String, String> parts = new HashMap<>();
        String[][] names = {{"User", user}, {"Control", control}, {"Init", init}, {"UserCfg", userConfig}, {"DebugCfg", debugConfig}};
        for (String[] name : names) {
            parts.put("FirmwareVersionMajor" + name[0], name[1].substring(0, 4));
            parts.put("FirmwareVersionMinor" + name[0], name[1].substring(5));
        }
        return parts;
    }

    @Test
    public void firmwareReleasesAreNamedFromThePartVersions() {
        // all five parts of a release
        FirmwareMatcher.VersionMatch match = FirmwareMatcher.findKnownVersion(ReaderModel.MOBY3000,
                parts("0008.16", "0003.04", "0000.00", "0001.03", "0001.08"));
        assertTrue(match.matched);
        assertEquals("PROD-3000-V02.05.00", match.version);

        // the user, control and user-configuration parts alone name the first release that has them
        match = FirmwareMatcher.findKnownVersion(ReaderModel.MOBY3000, parts("0008.16", "0003.04", "0000.00", "0001.03", "0009.99"));
        assertTrue(match.matched);
        assertEquals("PROD-3000-V02.05.00", match.version);

        // an unknown firmware is told by its parts
        match = FirmwareMatcher.findKnownVersion(ReaderModel.MOBY3000, parts("1208.03", "0305.02", "0410.04", "0411.05", "0412.06"));
        assertFalse(match.matched);
        assertEquals("USER1208.03_CTRL0305.02_INIT0410.04_USCFG0411.05_DBCFG0412.06", match.version);
    }
}
