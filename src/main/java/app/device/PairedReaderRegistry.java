/*
 * Keeps an in-memory list of paired readers, built once from persisted entries in
 * PairedDeviceStore, and tells registered listeners when a reader is removed or changed. Each
 * public operation first makes sure the list is loaded, then updates the cached DeviceInfo objects
 * and the persisted store. Changes to the listener set run under the registry's own monitor.
 * getPairedReaders returns a copy, so callers do not see later changes to the cache.
 * initialiseWithKey writes to the store only.
 */
package app.device;

import app.money.imaging.Logger;

import app.roam.model.DeviceInfo;

import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ReaderModel;

import device.pairing.PairedDeviceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PairedReaderRegistry {

    /**
     * Callbacks run synchronously on the caller's thread while the registry monitor is held, so a
     * listener that blocks also stalls other registry calls.
     */
    public interface PairedReaderListener {
        void onReaderAdded(DeviceInfo deviceInfo);

        void onReaderRemoved(DeviceInfo deviceInfo);

        void onReadersChanged();
    }

    public static final PairedReaderRegistry INSTANCE = new PairedReaderRegistry();
    public List<DeviceInfo> pairedReaders;
    public List<PairedReaderListener> listeners;

    public final void loadPairedReaders() {
        // Loads only while the cache is null. Entries saved directly to the store afterwards, as
        // initialiseWithKey does, do not appear in an already loaded list.
        if (pairedReaders == null) {
            List<DeviceInfo> localPairedReaders = new ArrayList<>();

            Map<String, ?> allEntries = PairedDeviceStore.preferences().getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                // Only keys with the PAIRED_READER_ prefix describe readers. Each value is JSON
                // that requires device_type, comm_type, name and identifier; serial_number is
                // optional. Entries with invalid JSON or a missing required field are logged and
                // skipped, and every loaded reader starts in the Connectable state.
                if (entry.getKey().startsWith("PAIRED_READER_")) {
                    String value = entry.getValue().toString();
                    DeviceInfo pairedReader = null;
                    try {
                        JSONObject jsonObject = new JSONObject(value);

                        String modelString = jsonObject.getString("device_type");
                        String commTypeString = jsonObject.getString("comm_type");
                        String label = jsonObject.getString("name");
                        String address = jsonObject.getString("identifier");
                        String serialNumber = jsonObject.has("serial_number") ? jsonObject.getString("serial_number") : null;

                        pairedReader = new DeviceInfo(ReaderModel.fromString(modelString),
                                ReaderCommType.fromString(commTypeString), label, address, serialNumber, ReaderConnectionState.Connectable);
                    } catch (JSONException e) {
                        Logger.logException(DeviceInfo.class.getSimpleName(), e);
                    }

                    if (pairedReader != null) {
                        localPairedReaders.add(pairedReader);
                    }
                }
            }

            // Assigned only after the whole scan has finished, so the field never holds a partly
            // filled list.
            pairedReaders = localPairedReaders;
        }
    }

    public void updateReader(DeviceInfo deviceInfo, String newModelString) {
        loadPairedReaders();

        DeviceInfo existingReader = null;
        synchronized (this) {
            // Matches by address rather than by object identity; a cached reader with no address
            // never matches.
            for (DeviceInfo d_info : pairedReaders) {
                if (d_info.address != null && d_info.address.equals(deviceInfo.address)) {
                    existingReader = d_info;
                    break;
                }
            }
        }

        if (existingReader != null) {
            existingReader.model = newModelString;
            existingReader.notifyListeners();
        }

        // The persisted entry is looked up by label, while the cache match above used the address.
        // When the entry exists, it is removed, the caller's object takes the new model and
        // notifies its listeners, and it is then saved again.
        if (PairedDeviceStore.preferences().contains("PAIRED_READER_" + deviceInfo.label)) {
            PairedDeviceStore.removeReader(deviceInfo);

            deviceInfo.model = newModelString;
            deviceInfo.notifyListeners();

            PairedDeviceStore.saveReader(deviceInfo);
        }

        synchronized (this) {
            if (listeners != null) {
                for (PairedReaderListener l : listeners) {
                    l.onReadersChanged();
                }
            }
        }
    }

    public synchronized void removeReader(DeviceInfo deviceInfo) {
        loadPairedReaders();

        // remove relies on DeviceInfo equality. The store removal and the listener callbacks still
        // run when no cached entry matched.
        pairedReaders.remove(deviceInfo);

        PairedDeviceStore.removeReader(deviceInfo);

        if (listeners != null) {
            for (PairedReaderListener l : listeners) {
                l.onReaderRemoved(deviceInfo);
            }
        }
    }

    /**
     * Stores a newly paired reader under the address it reported. The cached list takes it once the
     * reader connects (or the store is read again), so it is listed once.
     */
    public synchronized void initialiseWithKey(DeviceInfo reader, String address) {
        PairedDeviceStore.saveReader(new DeviceInfo(reader.provider, reader.region, reader.label, address, reader.model, reader.state));
    }

    public synchronized void register(PairedReaderListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Duplicate registrations are ignored, so each listener is called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregister(PairedReaderListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public List<DeviceInfo> getPairedReaders() {
        loadPairedReaders();

        synchronized (this) {
            return new ArrayList<>(pairedReaders);
        }
    }
}
