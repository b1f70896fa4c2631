package app.device;

import com.allavik.player.android.threex.R;

import app.money.imaging.Logger;
import app.reader.ui.PeripheralEntry;
import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderModel;
import device.pairing.PairedDeviceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Supported reader types per connection type. */
public final class ReaderRegistry {
    public enum ConnectionType {
        AudioJack,
        Usb,
        Bluetooth
    }

    /**
     * Mutable static list that starts with RP450c only.
     */
    public static final List<ReaderModel> preferredReaders = new ArrayList<>();
    static {
        preferredReaders.add(ReaderModel.RP450c);
    }

    public static List<ReaderModel> getPreferredReaders() {
        return preferredReaders;
    }

    /**
     * Mapping of the R.array.supported_audiojack_reader_types strings to
     * ReaderModel types.
     *
     * Linked hash map stores keys in insertion order.
     **/
    public static final LinkedHashMap<String, ReaderModel> audioJackReaderMap;
    static {
        // Keys must match the strings in the resource array; any string not listed here resolves
        // to UNKNOWN.
        audioJackReaderMap = new LinkedHashMap<>();
        audioJackReaderMap.put("G",    ReaderModel.G4x);
        audioJackReaderMap.put("RP35", ReaderModel.RP350x);
        audioJackReaderMap.put("RP45", ReaderModel.RP450c);
    }
    /**
     * Mapping of the R.array.supported_usb_reader_types strings to
     * ReaderModel types.
     *
     * Linked hash map stores keys in insertion order.
     **/
    public static final LinkedHashMap<String,ReaderModel> usbReaderMap;
    static {
        usbReaderMap = new LinkedHashMap<>();
        usbReaderMap.put("RP45", ReaderModel.RP450c);
        usbReaderMap.put("RP45BT", ReaderModel.RP45BT);
        usbReaderMap.put("RP75", ReaderModel.RP750x);
        usbReaderMap.put("MOBY3000", ReaderModel.MOBY3000);
        usbReaderMap.put("MOBY5500", ReaderModel.MOBY5500);
        usbReaderMap.put("MOBY8500", ReaderModel.MOBY8500);
    }
    /**
     * Mapping of the R.array.supported_bluetooth_reader_types strings to
     * ReaderModel types.
     *
     * Linked hash map stores keys in insertion order.
     **/
    public static final LinkedHashMap<String,ReaderModel> bluetoothReaderMap;
    static {
        bluetoothReaderMap = new LinkedHashMap<>();
        bluetoothReaderMap.put("RP45", ReaderModel.RP450c);
        bluetoothReaderMap.put("RP45BT", ReaderModel.RP45BT);
        bluetoothReaderMap.put("RP75", ReaderModel.RP750x);
        bluetoothReaderMap.put("MOBY3000", ReaderModel.MOBY3000);
        bluetoothReaderMap.put("MOBY5500", ReaderModel.MOBY5500);
        bluetoothReaderMap.put("MOBY8500", ReaderModel.MOBY8500);
    }

    // * getters

    public static List<ReaderModel> getAudioReaders() {
        ConnectionType conn = ConnectionType.AudioJack;
        // A stored debug list replaces the resource list and is parsed strictly, so a bad value
        // yields an empty list rather than the resource list.
        String debugString = PairedDeviceStore.getString2("PREF_DEBUG_AJ_READER_LIST", null);
        if (debugString != null) {
            return parseReaderList(debugString, conn);
        }
        else {
            String[] readers = ResourceUtils.getStringArrayById(R.array.supported_audiojack_reader_types);
            // Unlike parseReaderList, this keeps UNKNOWN entries and duplicates.
            return readersFromNames(readers, conn);
        }
    }
    public static List<ReaderModel> bluetoothReaders() {
        ConnectionType conn = ConnectionType.Bluetooth;
        String debugString = PairedDeviceStore.getString2("PREF_DEBUG_BT_READER_LIST", null);
        if (debugString != null) {
            return parseReaderList(debugString, conn);
        }
        else {
            String[] readers = ResourceUtils.getStringArrayById(R.array.supported_bluetooth_reader_types);
            return readersFromNames(readers, conn);
        }
    }
    /**
     * With a debug list, display names are found by each name's index in
     * supported_bluetooth_reader_types, so the two resource arrays must stay parallel. With types
     * [RP45, RP75], the debug list "RP75,RP45" takes display names 1 then 0.
     */
    public static List<PeripheralEntry> getSupportedReaders() {
        List<String> models = null;

        String debugString = PairedDeviceStore.getString2("PREF_DEBUG_BT_READER_LIST", null);
        String[] readers = debugString != null ?
                debugString.split(",") :
                ResourceUtils.getStringArrayById(R.array.supported_bluetooth_reader_types);
        if (debugString != null) {
            models = Arrays.asList(ResourceUtils.getStringArrayById(R.array.supported_bluetooth_reader_types));
        }

        List<PeripheralEntry> peripherals = new ArrayList<>();
        String[] displayNames = ResourceUtils.getStringArrayById(R.array.supported_bluetooth_reader_displaynames);
        for (int i=0; i<readers.length; i++) {
            try {
                ReaderModel model = bluetoothReaderMap.get(readers[i]);
                String displayName = (models == null ?
                        displayNames[i] :
                        displayNames[models.indexOf(readers[i])]);
                PeripheralEntry entry = new PeripheralEntry(0, model, PrinterManufacturer.Unknown, displayName, null);
                peripherals.add(entry);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                Logger.log("x0", "Omitting preferred reader type: " + readers[i], Logger.LogLevel.DEBUG);
                continue;
            }
        }

        return peripherals;
    }
    public static List<ReaderModel> usbReaders() {
        ConnectionType conn = ConnectionType.Usb;
        String debugString = PairedDeviceStore.getString2("PREF_DEBUG_USB_READER_LIST", null);
        if (debugString != null) {
            return parseReaderList(debugString, conn);
        }
        else {
            String[] readers = ResourceUtils.getStringArrayById(R.array.supported_usb_reader_types);
            return readersFromNames(readers, conn);
        }
    }

    public static boolean hasSupportedReaders = false;
    public static boolean hasAudioReaders = false;
    public static boolean hasPreferredReaders = false;
    public static boolean hasKnownPreferredReader = false;
    /** Every reader type supported over any connection; set by init. */
    public static List<ReaderModel> knownReaders;
    /** Whether any USB reader type is supported; set by init. */
    public static boolean usbEnabled;
    /**
     * With no stored value, G4x is assumed. The preference is rewritten only when the stored type
     * is in none of the three lists, and it is left untouched when all three lists are empty.
     * Also records the known readers and whether USB readers are supported.
     */
    public static void init() {
        // If our "last disconnected to restore to" isn't in the current allowed (for any connection) list, change it
        // to the first audio jack, USB or Bluetooth reader, in that order

        ReaderModel reader;
        ReaderModel last = null;
        String prefKey = "PREF_KEY_LAST_DISCONNECTED_DEVICE_TYPE_STRING";
        String prefVal = PairedDeviceStore.getString2(prefKey, ReaderModel.G4x.toString());

        last = ReaderModel.fromString(prefVal);

        List<ReaderModel> aj = getAudioReaders();
        List<ReaderModel> u = usbReaders();
        List<ReaderModel> bl = bluetoothReaders();
        List<ReaderModel> known = new ArrayList<>(aj);
        known.addAll(u);
        known.addAll(bl);
        knownReaders = known;
        usbEnabled = !u.isEmpty();
        if (!aj.contains(last) && !u.contains(last) && !bl.contains(last)) {
            if (!aj.isEmpty()) {
                reader = aj.get(0);
            }
            else if (!u.isEmpty()) {
                reader = u.get(0);
            }
            else if (!bl.isEmpty()) {
                reader = bl.get(0);
            }
            else {
                reader = null;
            }
            if (reader != null) {
                PairedDeviceStore.putString(prefKey, reader.toString());
            }
        }
    }

    // * helpers

    /**
     * Parses a filter list of reader types.
     * <p/>
     * An empty list is returned if the filter fails to parse.
     * If the filter is valid, a List of reader types is returned in
     * the order they appear in the filter.
     */
    public static List<ReaderModel> parseReaderList(String filterArrayStr, ConnectionType readerConnection) {
        List<ReaderModel> readerTypesForFullSearch = new ArrayList<>();
        // split drops trailing empty strings, so "RP45," would otherwise pass as "RP45". This
        // check rejects it.
        if (filterArrayStr.endsWith(",") || filterArrayStr.isEmpty()) {
            // Parsing failed
        }
        else {
            String[] filter = filterArrayStr.split(",");

            // Unknown or duplicate reader types invalidate the whole filter.
            for (String readerTypeStr : filter) {
                // Empty tokens from leading or doubled commas resolve to UNKNOWN and reject the
                // filter. Over Usb, "RP45,RP75" gives [RP450c, RP750x], while "RP45,RP45" or
                // "RP45,X" gives [].
                ReaderModel readerType = findReader(readerTypeStr, readerConnection);
                if (readerType == ReaderModel.UNKNOWN ||
                        readerTypesForFullSearch.contains(readerType)) {
                    readerTypesForFullSearch = new ArrayList<>();
                    break;
                }
                readerTypesForFullSearch.add(readerType);
            }
        }

        return readerTypesForFullSearch;
    }

    public static List<ReaderModel> readersFromNames(String[] names, ConnectionType connection) {
        List<ReaderModel> readers = new ArrayList<>();
        for (String name : names) {
            ReaderModel model = findReader(name, connection);
            readers.add(model);
        }
        return readers;
    }

    /**
     * supported_bluetooth_reader_types and supported_bluetooth_reader_prefixes are parallel
     * arrays. Entry i of the prefixes array is a comma-separated list for type i. The first
     * matching type wins, and no match gives an empty array.
     */
    public static String[] bluetoothPrefixes(ReaderModel readerType) {
        String[] prefix = {};

        String[] readerTypes = ResourceUtils.getStringArrayById(R.array.supported_bluetooth_reader_types);
        for (int i=0; i<readerTypes.length; i++) {
            if (readerType.equals(bluetoothReaderMap.get(readerTypes[i]))) {
                String[] prefixes = ResourceUtils.getStringArrayById(R.array.supported_bluetooth_reader_prefixes);
                return prefixes[i].split(",");
            }
        }

        return prefix;
    }

    /**
     * The same string can differ by connection: "G" exists only for AudioJack, so "G" over Usb
     * gives UNKNOWN.
     */
    public static ReaderModel findReader(String readerTypeStr, ConnectionType conn) {
        final LinkedHashMap<String, ReaderModel> collection;
        if (ConnectionType.AudioJack == conn) {
            collection = ReaderRegistry.audioJackReaderMap;
        }
        else if (ConnectionType.Usb == conn) {
            collection = usbReaderMap;
        }
        else if (ConnectionType.Bluetooth == conn) {
            collection = bluetoothReaderMap;
        }
        else {
            // Reached only when conn is null, since every constant is handled above.
            return ReaderModel.UNKNOWN;
        }

        return lookupReader(readerTypeStr, collection);
    }

    public static ReaderModel lookupReader(String readerTypeStr, Map<String, ReaderModel> options) {
        // Names not in the map, including null, come back as UNKNOWN, never null.
        ReaderModel readerType = options.get(readerTypeStr);
        return (readerType == null) ?
                ReaderModel.UNKNOWN :
                readerType;

    }
}
