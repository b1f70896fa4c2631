/*
 * Wraps a command string; getType reports ESC_POS to distinguish it from other jobs.
 */
package printer.core.data;

import printer.core.format.PrintFormat;

public class EscPosPrintData implements PrintData {
    public final String command;

    public EscPosPrintData(String command) {
        this.command = command;
    }

    @Override
    public PrintFormat getType() {
        return PrintFormat.ESC_POS;
    }
}
