/*
 * Holds text to print; getType reports PLAIN_TEXT so connections can choose the matching print
 * path.
 */
package printer.core.data;

import printer.core.format.PrintFormat;

public class PlainTextPrintData implements PrintData {
    public final String text;

    public PlainTextPrintData(String text) {
        this.text = text;
    }

    @Override
    public PrintFormat getType() {
        return PrintFormat.PLAIN_TEXT;
    }
}
