package app.settings.peripherals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.ui.newsale.MainActivity;
import com.allavik.roampayx.library.ui.newsale.MainActivityTest;
import com.alnolix.mpos.sdk.jni.GatewayWebServer;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.landicorp.emv.comm.api.StandInReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.common.util.CommonUtils;
import app.device.BluetoothScanner;
import app.device.HeadsetPlugReceiver;
import app.device.PairedReaderRegistry;
import app.device.UsbDeviceMonitor;
import app.device.UsbReaderHelper;
import app.payment.tender.FirstTimePairingDialogFragment;
import app.roam.model.DeviceInfo;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ReaderModel;
import device.pairing.PairedDeviceStore;
import standin.KeyServer;

/**
 * The card reader jobs of Settings through the home screen as the app joins them, the reader behind each link being the
 * reader library's device stand-in and the system's Bluetooth, headset and USB events Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    /**
     * Set by openManageReaders. It stays null when a test fails before signing in, and tearDown
     * then skips releasing the reader.
     */
    private MainActivity home;
    /**
     * The application used for broadcasts, permission grants and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws InterruptedException {
        // The reader is released and given 300 ms of settling before any static is reset, so its
        // threads are not still using the state being cleared.
        if (home != null) {
            home.getReaderManager().releaseReader(null);
            settle(300);
        }
        // These resets only run after the reader release above.
        MainActivityTest.reset();
        NativeHelper.releaseDevice();
        // process-wide state the next test's application starts without, once the screens that load it are down
        PairedReaderRegistry.INSTANCE.pairedReaders = null;
        HeadsetPlugReceiver.INSTANCE.listeners.clear();
        UsbDeviceMonitor.INSTANCE.isStarted = false;
        UsbReaderHelper.INSTANCE.usbHandle = null;
        StandInReader.hardwareType = "MOBY3000";
        StandInReader.serialNumber = "MOB30000001";
        StandInReader.userVersion = null;
        StandInReader.keyLoaded = true;
        GatewayWebServer.firmwareVersion = null;
    }

    /** The main looper with real time for the reader's own threads. */
    private static void settle(long ms) throws InterruptedException {
        // The loop runs at least once even for small ms. Each pass advances the looper 20 ms of
        // fake time and sleeps 20 ms of real time, so settle(600) makes about 30 passes.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** settle() until the condition holds, for a minute at most. */
    private static void settleUntil(BooleanSupplier condition) throws InterruptedException {
        // Returns as soon as the condition holds or after 60 s without failing. Callers assert
        // afterwards, so a timeout shows up as that assertion failing.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(20);
        }
    }

    private static void tap(View view) throws InterruptedException {
        // tap and pick both call unthrottle before acting. They then settle 600 ms, so the
        // resulting screen or dialog is up before the next find.
        MainActivityTest.unthrottle();
        view.performClick();
        settle(600);
    }

    private void pick(int listId, int row) throws InterruptedException {
        MainActivityTest.unthrottle();
        ListView list = find(listId);
        // Clicks by row position. The list comes from find, so a list in the topmost dialog wins
        // over one with the same id on the screen.
        shadowOf(list).performItemClick(row);
        settle(600);
    }

    /** The view on the screen or in the dialog shown last. */
    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        // Walks the fragments from last added to first and returns the view from the first showing
        // dialog that holds the id. Otherwise it falls back to the activity, and the result may be
        // null.
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof DialogFragment && ((DialogFragment) fragments.get(i)).getDialog() != null
                    && ((DialogFragment) fragments.get(i)).getDialog().findViewById(id) != null) {
                return (T) ((DialogFragment) fragments.get(i)).getDialog().findViewById(id);
            }
        }
        return (T) home.findViewById(id);
    }

    private String text(int id) {
        TextView view = find(id);
        // Returns "" when the view is missing, so conditions in settleUntil can poll before the
        // info dialog exists without throwing.
        return view == null ? "" : view.getText().toString();
    }

    private DialogFragment dialog(String tag) {
        // Null when no fragment with that tag is shown.
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void answer(String tag, int button) throws InterruptedException {
        // Waits until the dialog fragment exists and has built its Dialog, since the button is
        // looked up on that Dialog.
        settleUntil(() -> dialog(tag) != null && dialog(tag).getDialog() != null);
        tap(dialog(tag).getDialog().findViewById(button));
    }

    /** Signed in, Settings > Manage readers shows, with Bluetooth on or off and the given permissions granted. */
    private void openManageReaders(boolean bluetoothOn, String... permissions) throws InterruptedException {
        // the scanner keeps the Bluetooth adapter of the application it was made in
        BluetoothScanner.INSTANCE = new BluetoothScanner();
        // Sets the adapter state before sign-in, so the screens read it when they open.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(app).grantPermissions(permissions);
        home = MainActivityTest.signIn();
        settle(500);
        // Row 4 of the drawer and row 4 of the settings categories are the positions this flow
        // takes to reach the pane; later tests reuse category rows 3 and 4.
        pick(R.id.navigationdrawer_list, 4);
        pick(R.id.fragment_settings_category_listview, 4);
    }

    private static int row(ListView list, String label) {
        // Finds a row by its DeviceInfo label, because the order of the known readers is not
        // fixed. A missing label fails the test with that label.
        for (int row = 0; row < list.getCount(); row++) {
            if (label.equals(((DeviceInfo) list.getItemAtPosition(row)).label)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + label);
    }

    private String readerState() {
        // The action bar subtitle carries the reader state the tests compare, such as "Connected"
        // or "Unavailable".
        return home.getSupportActionBar().getSubtitle().toString();
    }

    /** A Bluetooth scan running finds the device, then ends. */
    private void scanFinds(String name, String address) throws InterruptedException {
        // Names the remote device, reports it as found and then ends discovery, so a running scan
        // sees exactly this device and stops.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        settle(600);
    }

    private void attachUsbReader() throws InterruptedException {
        // Builds a UsbDevice through Robolectric, setting its fields by reflection. It is
        // registered with the UsbManager with permission granted before the attach broadcast goes
        // out.
        UsbDevice reader = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(reader, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(reader, "mVendorId", 9969);
        ReflectionHelpers.setField(reader, "mConfigurations", new UsbConfiguration[0]);
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(reader, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        settle(1000);
        // Connecting may stop at an optional firmware offer instead of reaching "Connected", so
        // the wait ends on either.
        settleUntil(() -> "Connected".equals(readerState()) || dialog("DIALOG_UPDATE_FIRMWARE_OPTIONAL") != null);
    }

    @Test
    public void manageReadersConnectsATappedReaderAndForgetsOne() throws Exception {
        // Two readers are stored as paired; the scan at 439 finds only the first, so the second
        // must be shown as Unavailable.
        PairedDeviceStore.saveReader(new DeviceInfo(ReaderModel.MOBY3000, ReaderCommType.Bluetooth, "MOBY3000-0001",
                "00:11:22:33:44:01", "", ReaderConnectionState.Connectable));
        PairedDeviceStore.saveReader(new DeviceInfo(ReaderModel.MOBY3000, ReaderCommType.Bluetooth, "MOBY3000-0002",
                "00:11:22:33:44:02", "", ReaderConnectionState.Connectable));
        openManageReaders(true);
        // the scan the list starts finds the first reader only
        scanFinds("MOBY3000-0001", "00:11:22:33:44:01");
        ListView list = find(R.id.managereaders_list_knownreaders);
        assertEquals(2, list.getCount());
        int first = row(list, "MOBY3000-0001");
        // With exactly two rows, 1 − first is the index of the other one.
        assertEquals(ReaderConnectionState.Unavailable, ((DeviceInfo) list.getItemAtPosition(1 - first)).state);
        assertEquals("Unavailable", readerState());

        // Picking the found reader connects it, and the activity's navigator records it as the
        // connected reader.
        pick(R.id.managereaders_list_knownreaders, first);
        settleUntil(() -> "Connected".equals(readerState()));
        assertEquals("Connected", readerState());
        assertEquals("MOBY3000-0001", home.navigator.connectedReader.label);
        assertEquals(ReaderConnectionState.Connected, ((DeviceInfo) list.getItemAtPosition(first)).state);

        // The row's button opens the info dialog for the connected reader. Forget followed by
        // confirm removes it from the list and from the store, which a new registry reads, and the
        // subtitle drops back to Unavailable.
        tap(list.getChildAt(first).findViewById(R.id.reader_button));
        tap(find(R.id.settings_bluetoothreaders_dialog_info_button_forget));
        tap(find(R.id.settings_bluetoothreaders_dialog_info_button_confirm));
        assertEquals(1, ((ListView) find(R.id.managereaders_list_knownreaders)).getCount());
        assertEquals(1, new PairedReaderRegistry().getPairedReaders().size());
        assertEquals("Unavailable", readerState());
        // leaving the pane and coming back leaves the kept reader the new pane's listener alone
        pick(R.id.fragment_settings_category_listview, 3);
        pick(R.id.fragment_settings_category_listview, 4);
        // Checks the live reader object held by INSTANCE, where the panes register their
        // listeners, rather than a freshly loaded registry.
        assertEquals(1, PairedReaderRegistry.INSTANCE.getPairedReaders().get(0).listeners.size());
    }

    @Test
    public void readerInfoInstallsThePublishedFirmware() throws Exception {
        // Started before connecting, so the info dialog and the update check can reach it.
        GatewayWebServer.start();
        PairedDeviceStore.saveReader(new DeviceInfo(ReaderModel.MOBY3000, ReaderCommType.Bluetooth, "MOBY3000-0001",
                "00:11:22:33:44:01", "", ReaderConnectionState.Connectable));
        openManageReaders(true);
        scanFinds("MOBY3000-0001", "00:11:22:33:44:01");
        pick(R.id.managereaders_list_knownreaders, 0);
        settleUntil(() -> "Connected".equals(readerState()));
        ListView list = find(R.id.managereaders_list_knownreaders);
        tap(list.getChildAt(0).findViewById(R.id.reader_button));
        settleUntil(() -> "MOB30000001".equals(text(R.id.settings_bluetoothreaders_dialog_info_value_serialnumber))
                && "80%".equals(text(R.id.settings_bluetoothreaders_dialog_info_value_battery))
                && "IMS_PROD-3000-V16.00.00".equals(text(R.id.settings_bluetoothreaders_dialog_info_value_firmwareid)));
        assertEquals("MOB30000001", ((TextView) find(R.id.settings_bluetoothreaders_dialog_info_value_serialnumber)).getText().toString());
        assertEquals("80%", ((TextView) find(R.id.settings_bluetoothreaders_dialog_info_value_battery)).getText().toString());
        // the MOBY/3000 reports the parts of a release the firmware table names
        assertEquals("IMS_PROD-3000-V16.00.00", text(R.id.settings_bluetoothreaders_dialog_info_value_firmwareid));

        GatewayWebServer.firmwareVersion = "1209";
        tap(find(R.id.settings_bluetoothreaders_dialog_info_button_checkforupdate));
        answer("DIALOG_UPDATE_FIRMWARE_OPTIONAL_MANUAL", R.id.alert_button_positive);
        settleUntil(() -> dialog("DIALOG_UPDATE_FIRMWARE_RESULT_SUCCEEDED") != null);
        assertNotNull(dialog("DIALOG_UPDATE_FIRMWARE_RESULT_SUCCEEDED"));
        assertEquals("1209", StandInReader.userVersion);

        // After dismissing the success dialog, a second check finds the installed version current
        // and shows the no-update dialog.
        answer("DIALOG_UPDATE_FIRMWARE_RESULT_SUCCEEDED", R.id.alert_button_positive);
        tap(find(R.id.settings_bluetoothreaders_dialog_info_button_checkforupdate));
        settleUntil(() -> dialog("DIALOG_UPDATE_FIRMWARE_NONE_MANUAL") != null);
        assertNotNull(dialog("DIALOG_UPDATE_FIRMWARE_NONE_MANUAL"));
    }

    @Test
    public void aBluetoothReaderPairsByItsLightSequence() throws Exception {
        StandInReader.hardwareType = "MOBY5500";
        openManageReaders(true, Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(find(R.id.settings_managereaders_button_newconnection));
        tap(find(R.id.settings_connectnewreader_button_bluetooth));
        // the models to choose from, then the scan for that model's readers
        pick(R.id.dialog_fragment_peripheral_selection_list, 4);
        scanFinds("MOBY5500-0001", "00:11:22:33:55:01");
        pick(R.id.settings_bluetoothreaders_dialog_pair_moby5500_list, 0);

        // Pairing this model first asks for its light sequence to be confirmed.
        assertNotNull(dialog(LedPairingConfirmationDialog.class.getSimpleName()));
        tap(find(R.id.settings_led_pairing_confirmation_button_confirm));
        // the dialog's sequence plays on the reader library's worker before the reader opens
        settleUntil(() -> "Connected".equals(readerState()) && ((ListView) find(R.id.managereaders_list_knownreaders)).getCount() > 0
                && ((DeviceInfo) ((ListView) find(R.id.managereaders_list_knownreaders)).getItemAtPosition(0)).state == ReaderConnectionState.Connected);
        assertEquals("Connected", readerState());
        ListView list = find(R.id.managereaders_list_knownreaders);
        assertEquals(1, list.getCount());
        assertEquals("MOBY5500-0001", ((DeviceInfo) list.getItemAtPosition(0)).label);
        assertEquals(ReaderConnectionState.Connected, ((DeviceInfo) list.getItemAtPosition(0)).state);
    }

    @Test
    public void aReaderWithoutItsKeyGetsItInjectedFromTheKeyServerAtSetup() throws Exception {
        KeyServer.start();
        StandInReader.hardwareType = "RP750x";
        StandInReader.keyLoaded = false;
        openManageReaders(true, Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(find(R.id.settings_managereaders_button_newconnection));
        tap(find(R.id.settings_connectnewreader_button_bluetooth));
        // Row 2 of the model list leads to the keypad readers' pairing list used at 529.
        pick(R.id.dialog_fragment_peripheral_selection_list, 2);
        scanFinds("RP750-0001", "00:11:22:33:75:01");
        pick(R.id.settings_bluetoothreaders_dialog_pair_withkeypad_list, 0);
        // keyLoaded turns true only once the key has been injected; the wait also needs the reader
        // to be connected.
        settleUntil(() -> StandInReader.keyLoaded && "Connected".equals(readerState()));
        assertEquals(true, StandInReader.keyLoaded);
        assertNotNull(KeyServer.injected.get("RP750x"));
        assertEquals("Connected", readerState());
    }

    @Test
    public void theFirstBluetoothPairingShowsThePairingHint() throws Exception {
        // The first Bluetooth pairing in this test shows the hint. Choosing not to show it again
        // dismisses it and stores LEARNED_BLUETOOTH_PAIRING as true.
        openManageReaders(true, Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(find(R.id.settings_managereaders_button_newconnection));
        tap(find(R.id.settings_connectnewreader_button_bluetooth));
        pick(R.id.dialog_fragment_peripheral_selection_list, 3);
        scanFinds("MOBY3000-0001", "00:11:22:33:44:01");
        pick(R.id.settings_bluetoothreaders_dialog_pair_moby3000_list, 0);
        settleUntil(() -> dialog(FirstTimePairingDialogFragment.class.getSimpleName()) != null);
        assertNotNull(dialog(FirstTimePairingDialogFragment.class.getSimpleName()));
        tap(find(R.id.firsttimebluetoothpairing_button_dontshowagain));
        assertEquals(null, dialog(FirstTimePairingDialogFragment.class.getSimpleName()));
        assertEquals(true, CommonUtils.getBooleanPref(CommonUtils.unusedString, "LEARNED_BLUETOOTH_PAIRING", false));

        // the second pairing goes without it
        tap(find(R.id.settings_managereaders_button_newconnection));
        tap(find(R.id.settings_connectnewreader_button_bluetooth));
        pick(R.id.dialog_fragment_peripheral_selection_list, 3);
        scanFinds("MOBY3000-0002", "00:11:22:33:44:02");
        pick(R.id.settings_bluetoothreaders_dialog_pair_moby3000_list, 0);
        // A second device is paired. The wait ends when the store holds both, after which the hint
        // must still be absent.
        settleUntil(() -> new PairedReaderRegistry().getPairedReaders().size() == 2);
        assertEquals(2, new PairedReaderRegistry().getPairedReaders().size());
        assertEquals(null, dialog(FirstTimePairingDialogFragment.class.getSimpleName()));
    }

    @Test
    public void aReaderPairsOverTheAudioJackAndOneConnectsOverUsb() throws Exception {
        // A wired headset and RECORD_AUDIO let the pairing start from the audio jack. The model
        // row 0 flow asks two confirmations before the reader pairs.
        StandInReader.hardwareType = "RP450c";
        StandInReader.serialNumber = "RP450C0001";
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        openManageReaders(true, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        tap(find(R.id.settings_managereaders_button_newconnection));
        tap(find(R.id.settings_connectnewreader_button_bluetooth));
        pick(R.id.dialog_fragment_peripheral_selection_list, 0);

        // the reader is in the jack; it opens, shows its passkey, and pairs once the passkey is confirmed
        answer("DIALOG_READER_IN_AUDIOJACK_PORT_CONFIRMATION_FOR_NEW_CONNECTION_DIALOG", R.id.alert_button_positive);
        answer("DIALOG_READER_PAIRING_VIA_AUDIOJACK_CONFIRMATION", R.id.alert_button_positive);
        settleUntil(() -> dialog(PairSucceededDialogFragment.class.getSimpleName()) != null);
        assertNotNull(dialog(PairSucceededDialogFragment.class.getSimpleName()));
        List<DeviceInfo> paired = new PairedReaderRegistry().getPairedReaders();
        assertEquals(1, paired.size());
        assertEquals("RP450c-0001", paired.get(0).label);
        // A reader paired through the jack is stored with the Bluetooth comm type in its region
        // field.
        assertEquals(ReaderCommType.Bluetooth, paired.get(0).region);

        // pulled from the jack, the reader's pairing dialog closes
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        settleUntil(() -> dialog(PairSucceededDialogFragment.class.getSimpleName()) == null);
        assertEquals(null, dialog(PairSucceededDialogFragment.class.getSimpleName()));

        StandInReader.hardwareType = "MOBY3000";
        tap(find(R.id.settings_managereaders_button_newconnection));
        tap(find(R.id.settings_connectnewreader_button_usb));
        attachUsbReader();
        // Waits for the navigator to record a USB reader, then checks its comm type in region and
        // its model in provider.
        settleUntil(() -> home.navigator.detectedReader != null && home.navigator.detectedReader.region == ReaderCommType.Usb);
        assertEquals("Connected", readerState());
        assertEquals(ReaderCommType.Usb, home.navigator.detectedReader.region);
        assertEquals(ReaderModel.MOBY3000, home.navigator.detectedReader.provider);
    }

    @Test
    public void aUsbReaderInstallsTheFirmwareFoundOnConnecting() throws Exception {
        GatewayWebServer.start();
        GatewayWebServer.firmwareVersion = "1209";
        openManageReaders(true);
        tap(find(R.id.settings_managereaders_button_newconnection));
        tap(find(R.id.settings_connectnewreader_button_usb));
        attachUsbReader();
        answer("DIALOG_UPDATE_FIRMWARE_OPTIONAL", R.id.alert_button_positive);
        settleUntil(() -> dialog("DIALOG_UPDATE_FIRMWARE_RESULT_SUCCEEDED") != null);
        assertNotNull(dialog("DIALOG_UPDATE_FIRMWARE_RESULT_SUCCEEDED"));
        assertEquals("1209", StandInReader.userVersion);
    }

    @Test
    public void theAudioJackSwiperShowsItsKeySerialNumber() throws Exception {
        StandInReader.hardwareType = "G4x";
        openManageReaders(true, Manifest.permission.RECORD_AUDIO);
        tap(find(R.id.settings_managereaders_button_newconnection));
        app.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
        // Sent sticky, so receivers that register after this point still get the plugged state
        // with its microphone.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        settle(500);
        tap(find(R.id.settings_connectnewreader_button_audiojack));
        answer("DIALOG_READER_IN_AUDIOJACK_PORT_CONFIRMATION", R.id.alert_button_positive);
        settleUntil(() -> "Connected".equals(readerState()));
        assertEquals("Connected", readerState());
        // Going back and reopening category row 4 rebuilds the known readers list with the swiper
        // in row 0.
        home.onBackPressed();
        pick(R.id.fragment_settings_category_listview, 4);
        ListView list = find(R.id.managereaders_list_knownreaders);
        tap(list.getChildAt(0).findViewById(R.id.reader_button));
        // The key serial number is filled in asynchronously; only its prefix is checked.
        settleUntil(() -> text(R.id.settings_bluetoothreaders_dialog_info_value_serialnumber).startsWith("FFFF9876543210E"));
        assertEquals(true, ((TextView) find(R.id.settings_bluetoothreaders_dialog_info_value_serialnumber)).getText().toString()
                .startsWith("FFFF9876543210E"));
    }

    @Test
    public void theAlertsOnTheWayToANewReader() throws Exception {
        // With Bluetooth off, starting a Bluetooth connection first asks to enable it; declining
        // leaves the connect screen in place.
        openManageReaders(false);
        tap(find(R.id.settings_managereaders_button_newconnection));
        tap(find(R.id.settings_connectnewreader_button_bluetooth));
        assertNotNull(dialog("DIALOG_ENABLE_BLUETOOTH"));
        answer("DIALOG_ENABLE_BLUETOOTH", R.id.alert_button_negative);

        // the location permission refused: the app asks for it in its settings
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tap(find(R.id.settings_connectnewreader_button_bluetooth));
        ConnectNewReaderFragment screen = (ConnectNewReaderFragment) home.getSettingsScreen().getCurrentFragment();
        // Feeds the fragment a refusal directly: -1 is PackageManager.PERMISSION_DENIED. Pausing
        // and resuming it comes before the required-permission dialog is awaited. Its positive
        // button must start the app details settings screen.
        screen.onRequestPermissionsResult(412, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{-1});
        screen.onPause();
        screen.onResume();
        settle(600);
        answer("DIALOG_PERMISSION_REQUIRED_LOCATION_FOR_NEW_CONNECTION_DIALOG", R.id.alert_button_positive);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // a reader connected over USB: a second one is not waited for
        tap(find(R.id.settings_connectnewreader_button_usb));
        attachUsbReader();
        tap(find(R.id.settings_managereaders_button_newconnection));
        tap(find(R.id.settings_connectnewreader_button_usb));
        settleUntil(() -> dialog("DIALOG_ALREADY_CONNECTED_VIA_USB") != null);
        assertNotNull(dialog("DIALOG_ALREADY_CONNECTED_VIA_USB"));
    }
}
