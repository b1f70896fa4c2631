/*
 * Serializable value describing how to reach one printer: manufacturer, model name, device
 * identifier, display name and communication interface. fromBluetoothDevice fills it from a
 * BluetoothDevice, using the device address as identifier. Equality and hash code use only name,
 * identifier and interface, so two infos differing only in manufacturer or model name count as
 * equal.
 */
package printer.core.info;

import android.bluetooth.BluetoothDevice;

import printer.core.PrinterConnection;

import java.io.Serializable;

public final class PrinterCommunicationInfo implements Serializable {
    public final PrinterConnection.Manufacturer manufacturer;
    public final String modelName;
    public final String identifier;
    public final String name;
    public final PrinterConnection.CommunicationInterface communicationInterface;

    public PrinterCommunicationInfo(PrinterConnection.Manufacturer manufacturer, String modelName, String deviceUri, PrinterConnection.CommunicationInterface io, String name) {
        this.manufacturer = manufacturer;
        this.modelName = modelName;
        this.name = name;
        this.identifier = deviceUri;
        this.communicationInterface = io;
    }

    public static PrinterCommunicationInfo fromBluetoothDevice(PrinterConnection.Manufacturer manufacturer, String modelName, BluetoothDevice device) {
        // Always sets BLUETOOTH as the interface; the device name can be null, which equals and
        // hashCode allow for.
        PrinterCommunicationInfo info = new PrinterCommunicationInfo(manufacturer, modelName, device.getAddress(), PrinterConnection.CommunicationInterface.BLUETOOTH, device.getName());
        return info;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            PrinterCommunicationInfo that = (PrinterCommunicationInfo) obj;
            // Name may be null: two null names match, but a null and a non-null name do not.
            if (this.name != null) {
                if (!this.name.equals(that.name)) {
                    return false;
                }
            } else if (that.name != null) {
                return false;
            }

            // Identifier is dereferenced directly, so it must be non-null; interfaces are enums
            // and compare by identity.
            return !this.identifier.equals(that.identifier) ? false : this.communicationInterface == that.communicationInterface;
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Combines the same three fields as equals with the usual 31 multiplier, a null name
        // counting as 0, so equal infos hash alike.
        int result = this.name != null ? this.name.hashCode() : 0;
        result = 31 * result + this.identifier.hashCode();
        result = 31 * result + this.communicationInterface.hashCode();
        return result;
    }

    public String toString() {
        return "PrinterCommunicationInfo{mName='" + this.name + '\'' + ", mIdentifier='" + this.identifier + '\'' + ", mCommunicationInterface=" + this.communicationInterface + '}';
    }
}
