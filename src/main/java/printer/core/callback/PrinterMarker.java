/*
 * Empty marker type for data passed to PrinterConnection.write.
 */
package printer.core.callback;

public interface PrinterMarker {
}
