package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.device.ResourceUtils;
import device.pairing.PairedDeviceStore;
import app.history.dialog.base.BaseDialogFragment;
import app.payment.CardReader;
import app.reader.ui.PairInstructionAdapter;
import app.reader.ui.PairedReaderAdapter2;
import app.reader.ui.ThrottledClickListener;
import app.roam.model.ReaderDevice;
import app.roam.types.PrinterManufacturer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog fragment for pairing receipt printers to the application. The dialog serves two purposes:
 *    1) provide instructions for putting the printer in pairing mode
 *    2) provide the ability to generically pair with an available Bluetooth device that is not
 *       already paired.
 *
 * Clients of this dialog should implement PairListener to handle user selection of available
 * printers and updating the pairing.
 *
 * Requires the following arguments:
 *     SAVEKEY_PRINTER_MANUFACTURER - the manufacturer of the printer
 *     SAVEKEY_MODEL_NAME - the model name of the printer
 *
 */
public class PairPrinterDialog extends BaseDialogFragment implements View.OnClickListener{

    public interface PairListener extends BaseDialogFragment.DialogHost {}

    public PairListener listener;

    public PrinterManufacturer manufacturer;
    public String modelName;

    public List<ReaderDevice> availableReaders;

    /**
     * Saved state takes priority over arguments so the values survive a configuration change, and
     * the keys must match onSaveInstanceState. On first launch the arguments bundle must be set,
     * since getArguments() is read directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get arguments from the instance state (i.e. config changes) or initial launch arguments
        if(savedInstanceState != null) {
            manufacturer = (PrinterManufacturer) savedInstanceState.getSerializable("SAVEKEY_PRINTER_MANUFACTURER");
            modelName = savedInstanceState.getString("SAVEKEY_MODEL_NAME");
        } else {
            manufacturer = (PrinterManufacturer) getArguments().getSerializable("SAVEKEY_PRINTER_MANUFACTURER");
            modelName = getArguments().getString("SAVEKEY_MODEL_NAME");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_bluetooth_receiptprinter_pair, container, false);
        // Only the left action bar button or back closes the dialog; touches outside it are
        // ignored.
        getDialog().setCanceledOnTouchOutside(false);

        v.findViewById(R.id.actionbar_button_left).setOnClickListener(ThrottledClickListener.wrap(this));
        v.findViewById(R.id.actionbar_button_left).setVisibility(View.VISIBLE);
        v.findViewById(R.id.actionbar_button_right).setVisibility(View.INVISIBLE);
        BaseDialogFragment.setActionBarHeader(v, getString(R.string.settings_receiptprinters_dialog_pair_title),  null);

        // If there are any unpaired Bluetooth devices, include them in the list of available devices.
        ArrayList<ReaderDevice> available = new ArrayList<>();
        View availableReaderSection = v.findViewById(R.id.settings_receiptprinters_dialog_pair_section_available);

        // Assess which devices are already paired with the application.
        List<ReaderDevice> readerDevices = null;
        // Devices are read only when a printer is available. Otherwise the list stays null and the
        // available section is hidden.
        CardReader cardReader = getPreferences();
        if (cardReader.isPrinterAvailable()) {
            readerDevices = cardReader.readerSession.getDevices();
        }
        if (readerDevices != null) {
            List<ReaderDevice> pairedReaderDevices = PairedDeviceStore.getPairedPrinters();
            for (ReaderDevice reader : readerDevices) {
                // Relies on ReaderDevice equality to drop printers that are already in
                // PairedDeviceStore.
                if (!pairedReaderDevices.contains(reader)) {
                    available.add(reader);
                }
            }
        }
        // The same list backs the adapter and the click handler, so a click position indexes it
        // directly.
        availableReaders = available;
        if(availableReaders.isEmpty()) {
            availableReaderSection.setVisibility(View.GONE);
        } else {
            // List the available printers.
            availableReaderSection.setVisibility(View.VISIBLE);

            ((TextView)v.findViewById(R.id.settings_receiptprinters_dialog_pair_listsubheader_available))
                    .setText(String.format(getString(R.string.settings_receiptprinters_dialog_pair_listsubheader_available)
                            , getString(R.string.app_name)));
            ((ListView)v.findViewById(R.id.settings_receiptprinters_dialog_pair_list_available))
                    .setOnItemClickListener((parent, view, position, id) -> {
                        // Update the reader that the user selected and dismiss the dialog.
                        listener.updateItem(availableReaders.get(position), false);
                        dismiss();
                    });

            ((ListView)v.findViewById(R.id.settings_receiptprinters_dialog_pair_list_available)).setAdapter(
                    new PairedReaderAdapter2(getActivity(), availableReaders));
        }

        // Provide the instructions to the user.
        ListView instructionList = v.findViewById(R.id.settings_receiptprinters_dialog_pair_list_instructions);
        // The instruction array is copied into a resizable ArrayList before it reaches the
        // adapter.
        instructionList.setAdapter(
                new PairInstructionAdapter(getActivity(),
                        new ArrayList<>(
                                Arrays.asList(
                                        ResourceUtils.getPairingInstructions(getActivity(), manufacturer, modelName)))));

        return v;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement PairListener, or the cast fails at attach time.
            listener = (PairListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException("Calling context " + activity.getClass().getSimpleName()
                    + " must implement interface " + "Listener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("SAVEKEY_PRINTER_MANUFACTURER", manufacturer);
        outState.putString("SAVEKEY_MODEL_NAME", modelName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The left button closes the dialog without updating any item.
            case R.id.actionbar_button_left : dismiss(); break;
        }
    }
}
