/*
 * Shows details of one saved reader and offers a two-step forget and a firmware update check. The
 * details are serial or model, battery level and firmware id. The reader comes from the
 * "ARGKEY_READER" argument, and the host activity must implement ReaderInfoListener. On resume the
 * fragment registers its battery and firmware callbacks with the settings service under their
 * request keys and hands over the status listener. refreshBatteryLevel installs a RouterCallback
 * for the battery request, the battery callback chains a firmware-version request, and the
 * firmware callback fills the last row. onPause undoes the registrations, and the confirming flag
 * survives recreation through saved state.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.device.FirmwareMatcher;
import app.device.HeadsetPlugReceiver;
import app.device.PairedReaderRegistry;
import app.history.dialog.base.BaseDialogFragment;
import app.money.imaging.Logger;
import app.payment.DeviceConfig;
import app.payment.RouterCallback;
import app.payment2.IngenicoReaderAdapter;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.roam.model.DeviceInfo;
import app.roam.types.PairingMethod;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import app.roam.types.ReceiptOption;
import app.roam.types.ServerRequest;
import payment.callback.DialogCallback;
import payment.callback.StatusListener;

import java.util.Locale;
import java.util.Map;

public final class ReaderInfoDialogFragment extends BaseDialogFragment implements View.OnClickListener, HeadsetPlugReceiver.HeadsetListener {
    /**
     * Log tag, equal to the class's simple name.
     */
    public static final String dialogTag = ReaderInfoDialogFragment.class.getSimpleName();
    public View forgetLayout;
    public View confirmLayout;
    /**
     * The reader shown by this dialog, read from the arguments in onCreateView. Its address is
     * compared with the connected reader's address to decide whether live data is fetched.
     */
    public DeviceInfo reader;
    public BatteryLevelCallback batteryCallback;
    public FirmwareVersionCallback firmwareCallback;
    public ReaderInfoListener listener;
    /**
     * True while the confirm button replaces the forget button. It is saved under
     * "SAVEKEY_CONFIRMING" and restored in onCreateView, so recreation keeps a pending
     * confirmation.
     */
    public boolean confirming;
    public View checkUpdateButton;
    public TextView serialNumberText;
    public View serialProgress;
    public TextView batteryValueText;
    public View batteryProgress;
    public TextView firmwareIdText;
    public View firmwareProgress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast, with a message naming the required interface, when the host does not
            // implement it; every listener call in this class relies on this cast.
            this.listener = (ReaderInfoListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + ReaderInfoListener.class.getSimpleName());
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so each onResume registers the same callback
        // objects.
        this.batteryCallback = new BatteryLevelCallback();
        this.firmwareCallback = new FirmwareVersionCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_reader_info, container, false);
        // Outside taps do not cancel the dialog, so it closes only through the left action bar
        // button or after a confirmed forget.
        getDialog().setCanceledOnTouchOutside(false);

        View leftButton = root.findViewById(R.id.actionbar_button_left);
        leftButton.setOnClickListener(ThrottledClickListener.wrap(this));
        leftButton.setVisibility(View.VISIBLE);

        View rightButton = root.findViewById(R.id.actionbar_button_right);
        // INVISIBLE rather than GONE keeps the button's space in the action bar layout.
        rightButton.setVisibility(View.INVISIBLE);

        setActionBarHeader(root, ((DeviceInfo)getArguments().getSerializable("ARGKEY_READER")).label, null);

        View actionArea = root.findViewById(R.id.settings_bluetoothreaders_dialog_info);
        // Tapping the info area cancels a pending forget confirmation; see onClick.
        actionArea.setOnClickListener(ThrottledClickListener.wrap(this));
        this.forgetLayout = root.findViewById(R.id.settings_bluetoothreaders_dialog_info_button_forget);
        this.forgetLayout.setOnClickListener(ThrottledClickListener.wrap(this));
        this.confirmLayout = root.findViewById(R.id.settings_bluetoothreaders_dialog_info_button_confirm);
        this.confirmLayout.setOnClickListener(ThrottledClickListener.wrap(this));
        this.checkUpdateButton = root.findViewById(R.id.settings_bluetoothreaders_dialog_info_button_checkforupdate);
        this.checkUpdateButton.setOnClickListener(ThrottledClickListener.wrap(this));

        this.batteryProgress = root.findViewById(R.id.settings_bluetoothreaders_dialog_info_progress_battery);
        this.batteryValueText = (TextView)root.findViewById(R.id.settings_bluetoothreaders_dialog_info_value_battery);

        this.serialProgress = root.findViewById(R.id.settings_bluetoothreaders_dialog_info_progress_serialnumber);
        this.serialNumberText = (TextView)root.findViewById(R.id.settings_bluetoothreaders_dialog_info_value_serialnumber);

        this.firmwareProgress = root.findViewById(R.id.settings_bluetoothreaders_dialog_info_progress_firmwareid);
        this.firmwareIdText = (TextView)root.findViewById(R.id.settings_bluetoothreaders_dialog_info_value_firmwareid);

        this.reader = ((DeviceInfo)getArguments().getSerializable("ARGKEY_READER"));

        // Restores a pending confirmation after recreation; on first creation confirming stays
        // false.
        if (savedInstanceState != null) {
            this.confirming = savedInstanceState.getBoolean("SAVEKEY_CONFIRMING");
        }

        if (confirming) {
            this.forgetLayout.setVisibility(View.GONE);
            this.confirmLayout.setVisibility(View.VISIBLE);
        }
        else {
            this.confirmLayout.setVisibility(View.GONE);
            this.forgetLayout.setVisibility(View.VISIBLE);
        }

        // RP350x readers lose the heading, forget button, update button and firmware row. Any
        // other reader that is not Bluetooth loses only the forget button, so forgetting is
        // offered only for non-RP350x Bluetooth readers.
        if (ReaderModel.RP350x.equals(this.reader.provider)) {
            View heading = root.findViewById(R.id.settings_bluetoothreaders_dialog_info_label_heading);
            heading.setVisibility(View.GONE);
            this.forgetLayout.setVisibility(View.GONE);
            this.checkUpdateButton.setVisibility(View.GONE);
            root.findViewById(R.id.settings_bluetoothreaders_dialog_info_row_firmwareid).setVisibility(View.GONE);
        }
        else if (!ReaderCommType.Bluetooth.equals(this.reader.region)) {
            this.forgetLayout.setVisibility(View.GONE);
        }

        return root;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SAVEKEY_CONFIRMING", this.confirming);
    }

    @Override
    public void onClick(View source) {
        Logger.LogLevel level = Logger.LogLevel.DEBUG;
        int id = source.getId();
        // The branch is chosen by the id of the clicked view; all five wired views route here
        // through ThrottledClickListener.
        if (R.id.actionbar_button_left == id) {
            dismiss();
        } else if (R.id.settings_bluetoothreaders_dialog_info_button_forget == id) {
            this.forgetLayout.setVisibility(View.GONE);
            this.confirmLayout.setVisibility(View.VISIBLE);
            this.confirming = true;
        } else if (R.id.settings_bluetoothreaders_dialog_info_button_confirm == id) {
            this.listener.forgetReader(this.reader);
            dismiss();

            // The listener forgets the reader and the dialog is dismissed first. Only then is
            // pairing reset, and only for providers whose mapped pairing method is not JustWorks.
            if (PairingMethod.JustWorks != DeviceConfig.mapPairingMethod(this.reader.provider)) {
                this.listener.resetPairing();
            }
        } else if (R.id.settings_bluetoothreaders_dialog_info == id) {
            // A tap on the info area backs out of the confirmation step; outside that step it does
            // nothing.
            if (this.confirming) {
                this.confirming = false;
                this.confirmLayout.setVisibility(View.GONE);
                this.forgetLayout.setVisibility(View.VISIBLE);
            }
        } else if (R.id.settings_bluetoothreaders_dialog_info_button_checkforupdate == id) {
            // Skips the check while the settings service reports pairing as active.
            if (getSettingsService().isPairingActive()) {
                Logger.log(dialogTag, "Prevented check for firmware update while starting a firmware update", level);
                return;
            }

            // With an offline login, the listener's resetSession runs instead of any check.
            if (getAccount().offlineLogin) {
                this.listener.resetSession();
                return;
            }

            // Progress is shown before the adapter checks below run.
            this.listener.showProgress(getString(R.string.common_progress_generic));

            // With no connected reader, the audio-jack path passes the stored model to the
            // firmware check; with one connected, the Bluetooth path passes null. Both paths cast
            // deviceManager to IngenicoReaderAdapter and only log when the adapter is not
            // initialized.
            if (this.listener.getNavigator().connectedReader == null) {
                DeviceConfig config = getSettingsService();
                String model = this.reader.model;
                IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) config.deviceManager;
                if (adapter.isInitialized()) {
                    Logger.log("RFU", "checkFirmwareUpdateForAudioJackReader: " + model, level);
                    adapter.paymentDevice.checkFirmwareUpdate(adapter.new FirmwareCheckCallback(model, false));
                }
                else {
                    Logger.log("RFU", "checkFirmwareUpdateForAudioJackReader: " + model + " ignoring since not connected to device", level);
                }
            }
            else {
                IngenicoReaderAdapter adapter = (IngenicoReaderAdapter) getSettingsService().deviceManager;
                if (adapter.isInitialized()) {
                    Logger.log("RFU", "checkFirmwareUpdateForBluetoothReader", level);
                    adapter.paymentDevice.checkFirmwareUpdate(adapter.new FirmwareCheckCallback(null, false));
                }
                else {
                    Logger.log("RFU", "checkFirmwareUpdateForBluetoothReader: ignoring since not connected to device", level);
                }
            }
        }
    }

    /**
     * Status listener handed to the settings service in onResume and removed in onPause. Only
     * onSetup and onConnected act; the other events are ignored.
     */
    public final StatusListener readerEventHandler = new StatusListener() {
        @Override
        public void onSetup(boolean ready) {
            Logger.LogLevel level = Logger.LogLevel.DEBUG;
            DeviceInfo connectedDevice = ReaderInfoDialogFragment.this.listener.getNavigator().connectedReader;
            // Live data is fetched only when the connected reader has the same address as this
            // dialog's reader. For example, connected "A" with dialog reader "B" changes nothing.
            if (connectedDevice != null) {
                String connectedDeviceId = connectedDevice.address;
                String myReaderId = ReaderInfoDialogFragment.this.reader.address;

                Logger.log(dialogTag, new StringBuilder().append("deviceReady, connectedDeviceId: ").append(connectedDeviceId).append(" myReaderId: ").append(myReaderId).toString(), level);
                if (connectedDeviceId != null && connectedDeviceId.equals(myReaderId)) {
                    Logger.log("RFU", new StringBuilder().append("deviceReady::enable button for: ").append(connectedDeviceId).toString(), level);
                    // The button is enabled only if visible, so the RP350x layout keeps it hidden
                    // and untouched.
                    if (ReaderInfoDialogFragment.this.checkUpdateButton.getVisibility() == View.VISIBLE) {
                        ReaderInfoDialogFragment.this.checkUpdateButton.setEnabled(true);
                    }
                    // Headset plug events are tracked from here on; onUnplugged and onStop
                    // unregister.
                    HeadsetPlugReceiver.INSTANCE.register(ReaderInfoDialogFragment.this);
                    refreshBatteryLevel();
                }
            }
        }

        @Override
        public void onConnected(boolean ignored) {
            // Disables the update button; onUnplugged calls this handler with false to reuse it.
            Logger.log("RFU", "ReaderInfoDialogFragment.notReady::disable button", Logger.LogLevel.DEBUG);
            ReaderInfoDialogFragment.this.checkUpdateButton.setEnabled(false);
        }

        @Override
        public void onDisconnected(boolean state) {
        }

        @Override
        public void onTransactionResult(boolean success, String message, ReceiptOption receiptOption, boolean flag, String detail) {
        }

        @Override
        public void onWarning(boolean state, String message) {
        }

        @Override
        public void onSigned(boolean state) {
        }

        @Override
        public void onReady(boolean state) {
        }

        @Override
        public void onDeviceReady(boolean state) {
        }

        @Override
        public void onBusy(boolean state) {
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Undoes onResume: both request handlers are unregistered by key and the status listener
        // is removed.
        getSettingsService().unregisterEventHandler(ServerRequest.GetReaderBatteryLevel);
        getSettingsService().unregisterEventHandler(ServerRequest.GetFirmwareFileVersions);
        getSettingsService().removeListener(this.readerEventHandler);
    }

    @Override
    public void onResume() {
        super.onResume();

        getSettingsService().registerEventHandler(ServerRequest.GetReaderBatteryLevel, this.batteryCallback);
        getSettingsService().registerEventHandler(ServerRequest.GetFirmwareFileVersions, this.firmwareCallback);

        // Hands the status listener to the settings service, then refreshes the rows once
        // directly.
        getSettingsService().notifyState(this.readerEventHandler);
        refreshBatteryLevel();
    }

    /**
     * Covers four cases. Empty model and connected: shows the reader version, or "not available",
     * as serial, installs the battery RouterCallback, records the version in PairedReaderRegistry
     * and returns. Empty model and not connected: marks battery and serial unavailable. Stored
     * model and connected: shows the model and installs the RouterCallback, falling back to an
     * unavailable battery if that throws. Stored model and not connected: marks battery
     * unavailable. Every path that does not return also marks firmware unavailable.
     */
    public final void refreshBatteryLevel() {
        ServerRequest request = ServerRequest.GetReaderBatteryLevel;

        DeviceInfo connectedDevice = this.listener.getNavigator().connectedReader;
        // connectedDevice is null when no reader is connected; isConnectedTo decides from it and
        // this dialog's reader.
        boolean connected = DeviceInfo.isConnectedTo(connectedDevice, this.reader);

        String model = this.reader.model;
        if (TextUtils.isEmpty(model)) {
            if (connected) {
                String version = getSettingsService().getReaderVersion();
                model = TextUtils.isEmpty(version) ? getString(R.string.settings_bluetoothperipherals_dialog_info_label_notavailable) : version;
                setSerialNumber(model);

                DeviceConfig config = getSettingsService();
                config.deviceManager.setCallback(new RouterCallback<String, String>(config, request));
                // The registry receives the raw version, which may be empty even though the serial
                // row then shows "not available".
                PairedReaderRegistry.INSTANCE.updateReader(this.reader, version);
                return;
            }
            else {
                setBatteryText(getString(R.string.settings_bluetoothperipherals_dialog_info_label_notavailable));
                setSerialNumber(getString(R.string.settings_bluetoothperipherals_dialog_info_label_notavailable));
            }
        }
        else {
            setSerialNumber(model);
            if (connected) {
                try {
                    DeviceConfig config = getSettingsService();
                    config.deviceManager.setCallback(new RouterCallback<String, String>(config, request));
                    return;
                } catch (Exception e) {
                    setBatteryText(getString(R.string.settings_bluetoothperipherals_dialog_info_label_notavailable));
                }
            }
            else {
                setBatteryText(getString(R.string.settings_bluetoothperipherals_dialog_info_label_notavailable));
            }
        }
        setFirmwareId(getString(R.string.settings_bluetoothperipherals_dialog_info_label_notavailable));
    }

    /**
     * Each of these setters shows its text and hides its progress spinner with INVISIBLE.
     */
    public final void setBatteryText(String batteryText) {
        this.batteryValueText.setText(batteryText);
        this.batteryValueText.setVisibility(View.VISIBLE);
        this.batteryProgress.setVisibility(View.INVISIBLE);
    }

    public final void setSerialNumber(String serialNumberText) {
        this.serialNumberText.setText(serialNumberText);
        this.serialNumberText.setVisibility(View.VISIBLE);
        this.serialProgress.setVisibility(View.INVISIBLE);
    }

    public final void setFirmwareId(String firmwareId) {
        // RP350x readers have their firmware row hidden in onCreateView, so no text is set for
        // them.
        if (!ReaderModel.RP350x.equals(this.reader.provider)) {
            this.firmwareIdText.setText(firmwareId);
            this.firmwareIdText.setVisibility(View.VISIBLE);
            this.firmwareProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPlugged(boolean eventIsDataRelated) {
        // Logs only; plugging in changes no state here.
        Logger.log(dialogTag, "onPlugged", Logger.LogLevel.DEBUG);
    }

    @Override
    public void onUnplugged() {
        Logger.log(dialogTag, "onUnplugged", Logger.LogLevel.DEBUG);
        // Stops listening, then disables the update button through the status listener.
        HeadsetPlugReceiver.INSTANCE.unregister(this);
        this.readerEventHandler.onConnected(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the register in readerEventHandler.onSetup. onUnplugged also unregisters, so
        // this may run when already unregistered.
        HeadsetPlugReceiver.INSTANCE.unregister(this);
    }

    public class BatteryLevelCallback extends DialogCallback<String, String> {
        @Override
        public void onResponse(Map<String, String> response) {
            String value = response.get("BatteryLevel");
            // Missing or non-numeric values stay at -1. For example, "87" becomes "87%", while
            // "150", "-5", "abc" or a missing key all show "not available".
            int batteryPercentage = -1;
            if (value != null) {
                try {
                    batteryPercentage = Integer.parseInt(value);
                }
                catch (Exception e) {
                    batteryPercentage = -1;
                    Logger.log(dialogTag, "Unknown battery level: " + value, Logger.LogLevel.DEBUG);
                }
            }

            // Locale.US keeps the digits and percent sign independent of the device locale.
            final String batteryText = batteryPercentage < 0 || batteryPercentage > 100 ? getString(R.string.settings_bluetoothperipherals_dialog_info_label_notavailable) : String.format(Locale.US, "%d%%", batteryPercentage);
            setBatteryText(batteryText);

            // The firmware request is chained here for non-RP350x readers, so the firmware row
            // fills only after a battery response.
            if (!ReaderModel.RP350x.equals(reader.provider)) {
                DeviceConfig config = getSettingsService();
                config.deviceManager.canSetup(new RouterCallback<String, String>(config, ServerRequest.GetFirmwareFileVersions));
            }
        }
    }

    public class FirmwareVersionCallback extends DialogCallback<String, String> {
        @Override
        public void onResponse(Map<String, String> response) {
            // FirmwareMatcher checks the response against the device type; an unmatched response
            // shows a contact-support text rather than a raw value.
            FirmwareMatcher.VersionMatch match = FirmwareMatcher.findKnownVersion(getSettingsService().getDeviceType(), response);

            final String firmwareVersionText = match.matched ? match.version : getString(R.string.settings_bluetoothreaders_dialog_info_label_contactsupport);
            setFirmwareId(firmwareVersionText);
        }
    }

    /**
     * Host contract; the other listener calls used here (showProgress, resetSession, getNavigator)
     * come through BaseFragment.ScreenHost.
     */
    public interface ReaderInfoListener extends BaseFragment.ScreenHost {
        void forgetReader(DeviceInfo reader);
        void resetPairing();
    }
}
