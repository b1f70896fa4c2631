package app.roam.model;

import android.os.Build;

import java.io.Serializable;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.money.imaging.Logger;
import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;

/**
 * Representation/specification of the device that is currently attached (or requesting attach) to the SDK
 */
public class ReaderDevice implements Serializable
{
    public final PrinterManufacturer manufacturer;
    public final ReaderCommType commType;
    public final String modelName;
    public final String deviceName;
    public final String identifier;
    /**
     * The only mutable field, and it is left out of toJson, equals and hashCode. A state change
     * therefore keeps the device equal to itself with the same hash.
     */
    public ReaderConnectionState connectionState;

    /**
     * Provides JSON representation of the reader connection device
     * @return A JSON representation of the object
     */
    public String toJson()
    {
        JSONObject json = new JSONObject();

        // A JSONException is logged and whatever was put so far is returned.
        try
        {
            json.put("manufacturer", this.manufacturer);
            json.put("comm_type", this.commType);
            json.put("model_name", this.modelName);
            json.put("name", this.deviceName);
            json.put("identifier", this.identifier);
        }
        catch (JSONException jsonEx) {
            Logger.logException(ReaderDevice.class.getSimpleName(), jsonEx);
        }
        return json.toString();
    }

    /**
     * Initializes a new instance using the given configuration
     * @param manufacturer The Manufacturer of the reader
     * @param commType The communication type with the card reader
     * @param model The model name of the reader
     * @param name The name of the reader
     * @param identifier For example - if CommType == Bluetooth:    The MAC address of a Bluetooth device (e.g. "XX:XX:XX:XX:XX:XX").
     * @param connectionState The connectivity status of the reader
     */
    public ReaderDevice(PrinterManufacturer manufacturer, ReaderCommType commType, String model, String name, String identifier, ReaderConnectionState connectionState)
    {
        this.manufacturer = manufacturer;
        this.commType = commType;
        this.modelName = model;
        this.deviceName = name;
        this.identifier = identifier;
        this.connectionState = connectionState;
    }
    // Public methods

    /**
     * Updates the reader connectivity state for the device
     * @param newState - The new connection state of the reader
     */
    public void setConnectionState(ReaderConnectionState newState)
    {
        this.connectionState = newState;
    }
    // Equality methods

    /**
     * Determine whether two ReaderDevices match
     * @param o - A second reader
     * @return True - The readers are a match / False - The readers are not a match
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (o == null || ReaderDevice.class != o.getClass())
            return false;

        ReaderDevice that = (ReaderDevice) o;

        if (this.manufacturer != that.manufacturer)
            return false;

        if (this.commType != that.commType)
            return false;

        // java.util.Objects exists only from API 19 (KITKAT); the else branch does the same
        // null-safe compare by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (!Objects.equals(this.deviceName, that.deviceName))
                return false;
        }
        else
        {
            if (this.deviceName != null
                    ? !this.deviceName.equals(that.deviceName)
                    : that.deviceName != null
            ) return false;
        }

        // modelName and identifier are dereferenced on this without null checks, so both are
        // expected non-null.
        if (!this.modelName.equals(that.modelName))
            return false;

        return this.identifier.equals(that.identifier);
    }

    /**
     * Gets the hash code representing the unique ReaderDevice profile
     * @return The hash code for the device
     */
    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal devices hash equally. manufacturer, commType,
        // identifier and modelName must be non-null; deviceName may be null.
        int result = this.manufacturer.hashCode();
        result = 31 * result + this.commType.hashCode();
        result = 31 * result + (this.deviceName != null ? this.deviceName.hashCode() : 0);
        result = 31 * result + this.identifier.hashCode();
        result = 31 * result + this.modelName.hashCode();
        return result;
    }
}
