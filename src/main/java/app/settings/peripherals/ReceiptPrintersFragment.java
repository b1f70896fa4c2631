/*
 * Settings screen for receipt printers, with a list of paired printers, an auto-print toggle, a
 * pair button and a link to the system Bluetooth settings. onResume picks the enabled or disabled
 * Bluetooth layout and registers for bond and printer connection events. refreshPrinterList
 * reloads paired printers from PairedDeviceStore into the shared list the adapter displays. When a
 * known printer finishes bonding, the host is told and dismissInstructions is set, so the next
 * onResume closes the pairing instructions dialog; the flag survives recreation. The host activity
 * must implement BaseFragment.ScreenHost.
 */
package app.settings.peripherals;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.views.RowClickableView;

import app.device.BluetoothBondReceiver;
import app.device.RemoteDevice;
import app.device.ResourceUtils;
import app.history.dialog.base.DialogDismisser;
import app.money.imaging.Logger;
import app.payment.CardReader;
import app.reader.ui.BaseFragment;
import app.reader.ui.PairedReaderAdapter;
import app.reader.ui.ThrottledClickListener;
import app.roam.model.PrinterResponse;
import app.roam.model.ReaderDevice;
import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.settings.flags.variant.ModeFlags;
import device.pairing.PairedDeviceStore;
import payment.callback.ProcessListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReceiptPrintersFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener, BluetoothBondReceiver.Listener, PairedReaderAdapter.PairedReaderCallback {
    public BaseFragment.ScreenHost callbacks;
    /**
     * Fragment tag for the instructions dialog, taken from PairPrinterDialog's name.
     * showPrinterInstructions shows under it and onResume dismisses by it.
     */
    public static final String TAG = PairPrinterDialog.class.getSimpleName();

    public CompoundButton autoPrintToggle;
    public View myPrintersLayout;
    public PairedReaderAdapter printerAdapter;
    /**
     * The adapter holds this same list instance, so refreshes clear and refill it in place instead
     * of replacing it.
     */
    public final List<ReaderDevice> printers = new ArrayList<>();
    public Button pairButton;
    public View bluetoothEnabledLayout;
    public View bluetoothDisabledLayout;
    /**
     * Set when a known printer bonds; saved under "SAVEKEY_DISMISS_INSTRUCTIONS" and consumed in
     * onResume.
     */
    public boolean dismissInstructions;

    @Override
    public String getScreenTitle(Context context) {
        return context.getString(R.string.settings_receiptprinters_title);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails with a message naming ScreenHost when the host lacks it; callbacks carries
            // pairing and status notices.
            this.callbacks = (BaseFragment.ScreenHost) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + BaseFragment.ScreenHost.class.getSimpleName());
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SAVEKEY_DISMISS_INSTRUCTIONS", dismissInstructions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = getActivity().getLayoutInflater().inflate(R.layout.fragment_settings_receipt_printers, container,false);
        // Views are wired only when inflation returned a view.
        if (root != null) {
            printerAdapter = new PairedReaderAdapter(getActivity(), printers, this);
            this.bluetoothEnabledLayout = root.findViewById(R.id.receiptprinters_layout_bluetooth_enabled);
            this.bluetoothDisabledLayout = root.findViewById(R.id.receiptprinters_layout_bluetooth_disabled);
            this.myPrintersLayout = root.findViewById(R.id.receiptprinters_layout_myprinters);
            this.pairButton = (Button)root.findViewById(R.id.settings_receiptprinters_button_pair);
            this.autoPrintToggle = (CompoundButton)root.findViewById(R.id.toggle_autoprint);
            RowClickableView autoPrintRow = (RowClickableView)root.findViewById(R.id.settings_receiptprinters_row_autoprint);
            autoPrintRow.setArrowVisible(false);

            View linkToBluetoothSettings = root.findViewById(R.id.settings_receiptprinters_button_bluetoothsettings);
            linkToBluetoothSettings.setOnClickListener(ThrottledClickListener.wrap(this));

            ListView printerList = (ListView)root.findViewById(R.id.receiptprinters_list_myprinters);
            printerList.setAdapter(printerAdapter);
            printerList.setOnItemClickListener(this);

            this.pairButton.setOnClickListener(ThrottledClickListener.wrap(this));
            this.autoPrintToggle.setOnCheckedChangeListener(this);

            // The listener is attached before setChecked, so this call can fire onCheckedChanged,
            // which writes the same value back to the flag.
            ModeFlags modeFlags = getCurrentTransaction().getDefaultPrinter();
            this.autoPrintToggle.setChecked(modeFlags.flagged);

            // Restores a pending dismissal after recreation.
            if (savedInstanceState != null) {
                this.dismissInstructions = savedInstanceState.getBoolean("SAVEKEY_DISMISS_INSTRUCTIONS");
            }
        }
        return root;
    }

    /**
     * Always reports active.
     */
    public boolean isActive() {
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean toggleState) {
        // The toggle writes straight into the current transaction's default-printer flag; no other
        // save step happens here.
        getCurrentTransaction().getDefaultPrinter().flagged = toggleState;
    }

    @Override
    public void onClick(View source) {
        if (source.getId() == R.id.settings_receiptprinters_button_bluetoothsettings) {
            Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(i);
        }
        else if (source.getId() == R.id.settings_receiptprinters_button_pair) {
            // Builds a model-name-to-manufacturer map from the supported manufacturers. Only
            // Bixolon contributes models; every other manufacturer adds none, and duplicate model
            // names collapse into one entry.
            HashMap<String, PrinterManufacturer> modelNames = new HashMap<>();
            String[] names = ResourceUtils.getStringArrayById(R.array.supported_bluetooth_printer_manufacturers);
            for (String manufacturerName : names) {
                PrinterManufacturer manufacturer = PrinterManufacturer.fromString(manufacturerName);
                String[] models = manufacturer == PrinterManufacturer.Bixolon ? ResourceUtils.getStringArrayById(R.array.supported_bixolon_model_names) : new String[0];
                for (String modelName : models) {
                    modelNames.put(modelName, manufacturer);
                }
            }

            // Exactly one model, such as a single Bixolon model name, is selected over Bluetooth
            // and its instructions open at once. Zero, or two or more, models open the connection
            // type picker instead.
            if (modelNames.size() == 1) {
                Map.Entry<String, PrinterManufacturer> entry = modelNames.entrySet().iterator().next();
                PrinterManufacturer mfg = entry.getValue();
                String model = entry.getKey();
                selectPrinter(mfg, model, ReaderCommType.Bluetooth);
                showPrinterInstructions(mfg, model);
            } else {
                ConnectionTypeDialog dialog = new ConnectionTypeDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "DIALOG_PERIPHERAL_SELECTION");
            }
        }
    }

    public void showPrinterInstructions(PrinterManufacturer mfg, String modelName) {
        // The dialog gets manufacturer and model only through its arguments bundle. It is shown
        // under TAG so onResume can dismiss it later.
        PairPrinterDialog dialog = new PairPrinterDialog();
        Bundle args = new Bundle();
        args.putSerializable("SAVEKEY_PRINTER_MANUFACTURER", mfg);
        args.putString("SAVEKEY_MODEL_NAME", modelName);
        dialog.setArguments(args);
        dialog.show(getActivity().getSupportFragmentManager(), TAG);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Consumes the flag once, so the instructions dialog closes after returning from a
        // successful bond.
        if (this.dismissInstructions) {
            this.dismissInstructions = false;
            DialogDismisser.dismissDialog(TAG, getActivity().getSupportFragmentManager());
        }

        // Whether Bluetooth is on picks which of the two Bluetooth layouts is shown.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth, which is treated like
        // Bluetooth being off.
        boolean enabled = bluetooth != null && bluetooth.isEnabled();
        refreshUi(enabled);

        Logger.log("PAIRING_PRINTER", "registerBluetoothChangeHandler", Logger.LogLevel.DEBUG);
        // Bond events stay registered until onDetach, while the printer listener below is removed
        // in onPause.
        BluetoothBondReceiver.INSTANCE.register(this);

        Logger.log("PAIRING_PRINTER", "registerPrinterConnectionHandler", Logger.LogLevel.DEBUG);
        getDeviceInfo().addPrinterListener(this.connectionHandler);
    }

    /**
     * Only the enabled state reloads the list; the disabled state just swaps layouts.
     */
    public final void refreshUi(boolean enabled) {
        Logger.log("PAIRING_PRINTER", "refreshUi", Logger.LogLevel.DEBUG);
        if (enabled) {
            this.bluetoothEnabledLayout.setVisibility(View.VISIBLE);
            this.bluetoothDisabledLayout.setVisibility(View.GONE);

            refreshPrinterList();
        }
        else {
            this.bluetoothEnabledLayout.setVisibility(View.GONE);
            this.bluetoothDisabledLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBluetoothEnabled() {
        // onBluetoothDisabled does nothing, so turning Bluetooth off leaves the enabled layout
        // until the next onResume.
        refreshUi(true);
    }

    @Override
    public void onBluetoothDisabled() {
    }

    @Override
    public void onBondingCancelled() {
    }

    @Override
    public void onDeviceBonded(RemoteDevice device) {
        // Acts only when the reported bond state is 12; other states are ignored.
        if (device.getBondState() == 12) {
            Logger.log("PAIRING_PRINTER", new StringBuilder().append("mBluetoothStateChangeHandler::onReceive:: ").append(device.getBondState()).toString(), Logger.LogLevel.DEBUG);
            CardReader deviceInfo = getDeviceInfo();
            // With no printer available, the loop runs over an empty list. Otherwise the first
            // paired printer whose identifier equals the bonded address is reported to the host
            // and the dismissal is scheduled.
            for (ReaderDevice reader : (deviceInfo.isPrinterAvailable() ? PairedDeviceStore.getPairedPrinters() : new ArrayList<ReaderDevice>())) {
                if (reader.identifier != null && reader.identifier.equals(device.getAddress())) {
                    this.callbacks.onReaderPaired(reader);
                    this.dismissInstructions = true;
                    break;
                }
            }
        }
    }

    /**
     * Printer connection listener added in onResume and removed in onPause. Every event reloads
     * the list; the log texts name the connection change each method handles.
     */
    public final ProcessListener connectionHandler = new ProcessListener() {
        @Override
        public void onStart2() {
            Logger.log("PAIRING_PRINTER", "Printer connected", Logger.LogLevel.DEBUG);
            // A successful connection closes any open connection-issue dialog.
            DialogDismisser.dismissDialog("DIALOG_PRINTER_BLUETOOTH_CONNECTION_ISSUE", getActivity().getSupportFragmentManager());
            refreshPrinterList();
        }

        @Override
        public void onFinish() {
            Logger.log("PAIRING_PRINTER", "Printer connecting", Logger.LogLevel.DEBUG);
            refreshPrinterList();
        }

        @Override
        public void onResult(PrinterResponse fault) {
            Logger.log("PAIRING_PRINTER", new StringBuilder().append("Printer connection error").append(fault.errorMessage).toString(), Logger.LogLevel.ERROR);
            refreshPrinterList();

            CardReader deviceInfo = getDeviceInfo();
            // After an error, the selected printer's model name becomes the host status text, when
            // a printer is available and selected.
            ReaderDevice selected = deviceInfo.isPrinterAvailable() ? deviceInfo.selectedPrinter : null;
            if (selected != null) {
                ReceiptPrintersFragment.this.callbacks.setStatusText(selected.modelName);
            }
        }

        @Override
        public void onStop2() {
            Logger.log("PAIRING_PRINTER", "Printer disconnected", Logger.LogLevel.DEBUG);
            refreshPrinterList();
        }
    };

    /**
     * The "my printers" section is shown, and the auto-print toggle enabled, only when at least
     * one printer is paired. For example, zero printers hides the section and disables the toggle.
     */
    public final void refreshPrinterList() {
        Logger.log("PAIRING_PRINTER", "refreshUiForEnabledBluetoothLayout", Logger.LogLevel.DEBUG);
        List<ReaderDevice> foundPrinters = PairedDeviceStore.getPairedPrinters();
        this.printers.clear();
        this.printers.addAll(foundPrinters);
        this.myPrintersLayout.setVisibility(foundPrinters.isEmpty() ? View.GONE: View.VISIBLE);

        CardReader deviceInfo = getDeviceInfo();
        ReaderDevice currentPrinter = deviceInfo.isPrinterAvailable() ? deviceInfo.selectedPrinter : null;
        if (currentPrinter != null) {
            // The pair button is disabled while the selected printer is Connecting; with no
            // selected printer, its enabled state is left as it was.
            this.pairButton.setEnabled(currentPrinter.connectionState != ReaderConnectionState.Connecting);
            Logger.log("PAIRING_PRINTER", "syncConnectionStateForMatchingPrinter", Logger.LogLevel.DEBUG);
            // Fresh list entries take the selected printer's connection state; only the first
            // entry equal to it is updated.
            Iterator<ReaderDevice> iterator = this.printers.iterator();
            while (iterator.hasNext()) {
                ReaderDevice printer = iterator.next();
                if (printer.equals(currentPrinter)) {
                    printer.connectionState = currentPrinter.connectionState;
                    break;
                }
            }
        }

        this.printerAdapter.notifyDataSetChanged();
        this.autoPrintToggle.setEnabled(!foundPrinters.isEmpty());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ReaderDevice printer = (ReaderDevice)this.printers.get(position);
        // When the device info reports it cannot select, the printer is first initialised from the
        // entry's manufacturer, model and connection type. Selection and the delayed start run in
        // either case.
        if (!getDeviceInfo().canSelect()) {
            selectPrinter(printer.manufacturer, printer.modelName, printer.commType);
        }
        getDeviceInfo().selectPrinter(printer);
        getDeviceInfo().startPrinterDelayed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.log("PAIRING_PRINTER", "unregisterBluetoothChangeHandler", Logger.LogLevel.DEBUG);
        // Matches the register in onResume.
        BluetoothBondReceiver.INSTANCE.unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("PAIRING_PRINTER", "unregisterPrinterConnectionHandler", Logger.LogLevel.DEBUG);
        // Matches addPrinterListener in onResume.
        getDeviceInfo().removePrinterListener(this.connectionHandler);
    }

    public void selectPrinter(PrinterManufacturer mfg, String modelName, ReaderCommType commType) {
        Logger.log("PAIRING_PRINTER", new StringBuilder().append("Selecting printer::").append(mfg).append(" ").append(modelName).toString(), Logger.LogLevel.DEBUG);
        // The print column width is looked up for this manufacturer and model before initPrinter
        // receives it.
        int width = ResourceUtils.getColumnWidth(getActivity(), mfg, modelName, 32);
        getDeviceInfo().initPrinter(getActivity(), mfg, modelName, commType, width);
    }
}
