/*
 * Keeps paired printers and readers as JSON strings in the app's default SharedPreferences and
 * converts between the app's device and print models and the printer library's types. Printers are
 * stored under "PAIRED_PRINTER_" plus their identifier and readers under "PAIRED_READER_" plus
 * their label. getPairedPrinters only reads back the printer entries. Every write helper takes a
 * fresh editor and calls apply(). The conversion helpers only know Bixolon and Bluetooth; any
 * other manufacturer or interface maps to null or Unknown.
 */
package device.pairing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.main.PaymentApplication;
import app.data.payment.TransactionRecord;
import app.roam.model.DeviceInfo;
import app.roam.model.PrintJob;
import app.roam.model.ReaderDevice;
import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.money.imaging.Logger;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import printer.bluetooth.BluetoothPrinterAdapter;
import printer.core.PrinterAdapter;
import printer.core.PrinterConnection;
import printer.core.data.BitmapPrintData;
import printer.core.data.EscPosPrintData;
import printer.core.data.PlainTextPrintData;
import printer.core.data.PrintData;
import printer.core.format.TextAlignment;
import printer.core.info.PrinterCommunicationInfo;
import printer.core.info.PrinterResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PairedDeviceStore {

    /**
     * Static arrays shared across the process; clearCache is the only method here that touches
     * them, and it sets both to null.
     */
    public static TransactionRecord[] keyCache;
    public static TransactionRecord[] valueCache;

    /**
     * Only BIXOLON gets an adapter; every other manufacturer returns null. A null manufacturer
     * makes the enum switch throw NullPointerException.
     */
    public static PrinterAdapter createPrinterAdapter(Context context, PrinterConnection.Manufacturer manufacturer,
            String identifier, PrinterConnection.CommunicationInterface communicationInterface) {
        switch (manufacturer) {
            case BIXOLON:
                return new BluetoothPrinterAdapter(context, communicationInterface, identifier);
            default:
                return null;
        }
    }

    public static Boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public static Long getLongPreference(String key, long defValue) {
        return preferences().getLong(key, defValue);
    }

    public static String getString2(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    /**
     * Scans every stored preference and keeps only keys with the printer prefix, so reader entries
     * are skipped. The result follows the map's iteration order, which is not fixed.
     */
    public static List<ReaderDevice> getPairedPrinters() {
        List<ReaderDevice> list = new ArrayList<ReaderDevice>();
        Map<String, ?> allEntries = preferences().getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if (entry.getKey().startsWith("PAIRED_PRINTER_")) {
                // Relies on the value being a JSON string, which is what setPairedDevice stores.
                String objString = entry.getValue().toString();
                ReaderDevice deviceInfo = null;
                try {
                    JSONObject jsonObject = new JSONObject(objString);
                    String manufacturerName = jsonObject.getString("manufacturer");
                    String commTypeName = jsonObject.getString("comm_type");
                    String modelName = jsonObject.getString("model_name");
                    String identifier = jsonObject.getString("identifier");

                    String deviceName = null;
                    // "name" is optional, but manufacturer, comm_type, model_name and identifier
                    // are required. A missing one throws JSONException and is handled below.
                    if (jsonObject.has("name")) {
                        deviceName = jsonObject.getString("name");
                    }

                    deviceInfo = new ReaderDevice(
                            PrinterManufacturer.fromString(manufacturerName),
                            ReaderCommType.fromString(commTypeName),
                            modelName,
                            deviceName,
                            identifier,
                            ReaderConnectionState.Connectable
                    );
                } catch (JSONException e) {
                    Logger.logException(DeviceInfo.class.getSimpleName(), e);
                }
                // This runs even after a parse failure, so the returned list can hold null for an
                // entry that could not be read.
                list.add(deviceInfo);
            }
        }
        return list;
    }

    /**
     * Returns null for a null job or an unrecognised mode. Callers must handle null before
     * printing.
     */
    public static PrintData toPrintData(PrintJob printJob) {
        PrintData printData = null;
        if (printJob != null) {
            switch (printJob.mode) {
                case LINE_PRINT:
                    printData = new PlainTextPrintData(printJob.data);
                    break;
                case ESC_POS:
                    printData = new EscPosPrintData(printJob.data);
                    break;
                case IMAGE:
                    // For IMAGE, the job data is passed as a file path, not as the image bytes.
                    printData = new BitmapPrintData(BitmapPrintData.BitmapSource.PATH, printJob.data, 100, TextAlignment.CENTER, false);
                    break;
                default:
                    printData = null;
                    break;
            }
        }
        return printData;
    }

    /**
     * A manufacturer other than Bixolon, or a comm type other than Bluetooth, gives a null field
     * in the result.
     */
    public static PrinterCommunicationInfo toPrinterInfo(ReaderDevice deviceInfo) {
        return deviceInfo == null ? null :
                new PrinterCommunicationInfo(toDeviceType(deviceInfo.manufacturer),
                        deviceInfo.modelName,
                        deviceInfo.identifier,
                        toConnectionType(deviceInfo.commType),
                        deviceInfo.deviceName);
    }

    /**
     * This reverses toPrinterInfo: an unknown manufacturer becomes Unknown, and a non-Bluetooth
     * interface becomes a null comm type. Passing null communicationInfo throws.
     */
    public static ReaderDevice toReaderDevice(PrinterCommunicationInfo communicationInfo) {
        PrinterConnection.Manufacturer manufacturer = communicationInfo.manufacturer;
        PrinterConnection.CommunicationInterface communicationInterface = communicationInfo.communicationInterface;
        return new ReaderDevice(
                manufacturer == PrinterConnection.Manufacturer.BIXOLON ? PrinterManufacturer.Bixolon : PrinterManufacturer.Unknown,
                communicationInterface == PrinterConnection.CommunicationInterface.BLUETOOTH ? ReaderCommType.Bluetooth : null,
                communicationInfo.modelName, communicationInfo.name, communicationInfo.identifier,
                ReaderConnectionState.Connectable
        );
    }

    public static app.roam.model.PrinterResponse toReaderResponse(PrinterResponse printerResponse) {
        return new app.roam.model.PrinterResponse(printerResponse.code, printerResponse.errorMessage);
    }

    /**
     * Requires PaymentApplication.instance to be set; all storage methods in this class go through
     * here.
     */
    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(PaymentApplication.instance.getApplicationContext());
    }

    /**
     * Loads the native library named by readerType through ReLinker, passing null for the version
     * and listener arguments.
     */
    public static void startDiscovery(Context context, String readerType) {
        com.getkeepsafe.relinker.ReLinker.loadLibrary(context, readerType, null, null);
    }

    /**
     * Keyed by identifier, so saving a device with the same identifier replaces the earlier entry.
     * apply() updates memory at once and writes to disk in the background.
     */
    public static void setPairedDevice(ReaderDevice device) {
        SharedPreferences.Editor preferences = preferences().edit();
        String entryKey = "PAIRED_PRINTER_" + device.identifier;
        preferences.putString(entryKey, device.toJson());
        preferences.apply();
    }

    /**
     * Keyed by label, so removeReader must be given the same label to find the entry.
     */
    public static void saveReader(DeviceInfo deviceInfo) {
        SharedPreferences.Editor preferences = preferences().edit();
        String entryKey = "PAIRED_READER_" + deviceInfo.label;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_type", deviceInfo.provider);
            jsonObject.put("comm_type", deviceInfo.region);

            jsonObject.put("name", deviceInfo.label);
            jsonObject.put("identifier", deviceInfo.address);

            // serial_number is only written when model is non-null. If a put fails, the exception
            // is logged and the partly built object is still saved.
            if (deviceInfo.model != null)
                jsonObject.put("serial_number", deviceInfo.model);

        } catch (JSONException e) {
            Logger.logException(DeviceInfo.class.getSimpleName(), e);
        }
        preferences.putString(entryKey, jsonObject.toString());
        preferences.apply();
    }

    /**
     * Takes a full key, prefix included; removing a key that is not there does nothing.
     */
    public static void removeEntry(String entryKey) {
        SharedPreferences.Editor preferences = preferences().edit();
        preferences.remove(entryKey);
        preferences.apply();
    }

    /**
     * Builds the same key as setPairedDevice, so the identifier must be unchanged since the
     * printer was saved.
     */
    public static void removePrinter(ReaderDevice device) {
        SharedPreferences.Editor preferences = preferences().edit();
        String entryKey = "PAIRED_PRINTER_" + device.identifier;
        preferences.remove(entryKey);
        preferences.apply();
    }

    public static void removeReader(DeviceInfo deviceInfo) {
        SharedPreferences.Editor preferences = preferences().edit();
        String entryKey = "PAIRED_READER_" + deviceInfo.label;
        preferences.remove(entryKey);
        preferences.apply();
    }

    /**
     * An empty type that ApkLibraryLocator implements.
     */
    public interface LocatorCallback {
    }
    public interface DeviceCallback {
    }

    /**
     * Callers report success() on completion or onFailure with the cause.
     */
    public interface CompletionCallback {

        void success();

        void onFailure(Throwable t);
    }

    /**
     * Writes one long value with its own apply(), so several calls are not grouped into a single
     * commit.
     */
    public static void putLong(String key, long value) {
        SharedPreferences.Editor preferences = preferences().edit();
        preferences.putLong(key, value);
        preferences.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor preferences = preferences().edit();
        preferences.putString(key, value);
        preferences.apply();
    }

    public static void putBooleanPreference(String key, boolean value) {
        SharedPreferences.Editor preferences = preferences().edit();
        preferences.putBoolean(key, value);
        preferences.apply();
    }

    /**
     * Only Bluetooth has a match; null or any other type returns null.
     */
    public static PrinterConnection.CommunicationInterface toConnectionType(ReaderCommType commType) {
        if (commType != null) {
            switch (commType) {
                case Bluetooth:
                    return PrinterConnection.CommunicationInterface.BLUETOOTH;
            }
        }
        return null;
    }

    /**
     * Only Bixolon has a match; null or any other value returns null, which toPrinterInfo passes
     * on unchanged.
     */
    public static PrinterConnection.Manufacturer toDeviceType(PrinterManufacturer manufacturerType) {
        if (manufacturerType != null) {
            switch (manufacturerType) {
                case Bixolon:
                    return PrinterConnection.Manufacturer.BIXOLON;
            }
        }
        return null;
    }

    public static void clearCache() {
        keyCache = null;
        valueCache = null;
    }

    // Wraps the supplier unless it is already one of the wrapping types.
    public static <T> Supplier<T> memoize(Supplier<T> supplier) {
        // Serializable suppliers get a serializable wrapper and the rest a plain one, so repeated
        // calls never nest a wrapper.
        return Suppliers.memoize(supplier);
    }
}
