/*
 * Abstract base holding the fixed description of one printer type: context, manufacturer, model
 * name and communication interface. Subclasses supply createConnection, which turns a
 * PrinterCommunicationInfo into a concrete PrinterConnection. All fields are final and set only in
 * the constructor, so an adapter's description does not change after construction.
 */
package printer.core;

import android.content.Context;

import printer.core.PrinterConnection.CommunicationInterface;
import printer.core.PrinterConnection.Manufacturer;
import printer.core.info.PrinterCommunicationInfo;

public abstract class PrinterAdapter {

    public final Context context;
    public final Manufacturer manufacturer;
    public final CommunicationInterface communicationInterface;
    public final String modelName;

    public PrinterAdapter(Context context, Manufacturer manufacturer, String modelName, CommunicationInterface communicationInterface) {
        this.context = context;
        this.manufacturer = manufacturer;
        this.communicationInterface = communicationInterface;
        this.modelName = modelName;
    }

    /**
     * Each subclass decides how the given info maps to its own PrinterConnection implementation.
     */
    public abstract PrinterConnection createConnection(PrinterCommunicationInfo info);

    public Manufacturer getManufacturer() {
        return this.manufacturer;
    }

    public String getModelName() {
        return this.modelName;
    }

    public String toString() {
        return "PrinterAdapter{mManufacturer=" + this.manufacturer + ", mCommunicationInterface=" + this.communicationInterface + ", mModelName='" + this.modelName + '\'' + '}';
    }
}
