/*
 * Describes one card reader device and carries it between components, either by Java serialization
 * or as an Android Parcel, and lets callers register listeners that are told of changes when
 * notifyListeners is called. Identity, as used by equals, hashCode and isConnectedTo, rests on
 * provider, region, label and address only, so the same device compares equal whatever its model
 * text or connection state. The listener list is transient and not written to the parcel, so a
 * copy made either way starts with no listeners.
 */
package app.roam.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ReaderModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class DeviceInfo implements Serializable, Parcelable {

    /**
     * Callback run by notifyListeners; it takes no arguments, so a listener reads the new values
     * from the DeviceInfo itself.
     */
    public interface StateListener {
        void onChanged();
    }

    public ReaderModel provider;
    public ReaderCommType region;
    public String label;
    public final String address;
    public String model;
    public ReaderConnectionState state;

    @Override
    public String toString() {
        return provider + ", " + label + ", " + address + ", " + model + ", " + region + ", " + state;
    }

    /**
     * Created lazily by addListener; stays null until the first registration and after
     * deserialization.
     */
    public transient List<StateListener> listeners;

    public DeviceInfo(ReaderModel provider, ReaderCommType region, String label, String address, String model, ReaderConnectionState state) {
        this.provider = provider;
        this.region = region;
        this.label = label;
        this.address = address;
        this.model = model;
        this.state = state;
    }
    public ReaderCommType getRegion() { return region; }

    public ReaderModel getProvider() { return provider; }

    /**
     * Listeners must not add or remove themselves from inside onChanged, because the for-each
     * iterator over the ArrayList would then throw ConcurrentModificationException.
     */
    public final void notifyListeners() {
        if(listeners != null) {
            for (StateListener listener : listeners) {
                listener.onChanged();
            }
        }
    }

    /**
     * True only when a is non-null, currently Connected, and equal to b by its identity fields; a
     * null b gives false through equals.
     */
    public static boolean isConnectedTo(DeviceInfo a, DeviceInfo b) {
        return (a != null) && (a.state == ReaderConnectionState.Connected) && a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A listener already present by equals is not added again, so repeated registration still
     * yields one callback per notify.
     */
    public void addListener(StateListener listener) {
        if(listeners == null) {
            listeners = new ArrayList<StateListener>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(StateListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o != null && DeviceInfo.class == o.getClass()) {
            DeviceInfo other = (DeviceInfo) o;
            return this.provider == other.provider
                    && this.region == other.region
                    && this.label.equals(other.label)
                    && this.address != null && this.address.equals(other.address);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = provider.hashCode();
        result = 31 * result + region.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + address.hashCode();
        return result;
    }

    /**
     * Fields are written in the same order the Parcel constructor reads them; changing one without
     * the other shifts every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(provider.toString());
        dest.writeString(region.toString());
        dest.writeString(label);
        dest.writeString(address);
        dest.writeString(model);
        dest.writeString(state.toString());
    }

    public DeviceInfo(Parcel in) {
        this.provider = ReaderModel.fromString(in.readString());
        this.region = ReaderCommType.fromString(in.readString());
        this.label = in.readString();
        this.address = in.readString();
        this.model = in.readString();
        // A null or unrecognized state string makes valueOf throw, and the reader falls back to
        // Connectable instead of failing.
        try {
            this.state = ReaderConnectionState.valueOf(in.readString());
        } catch (Exception e) {
            this.state = ReaderConnectionState.Connectable;
        }
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel source) {
            return new DeviceInfo(source);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
