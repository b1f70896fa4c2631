/*
 * PDF print job with no content fields; only its type is reported.
 */
package printer.core.data;

import printer.core.format.PrintFormat;

public class PdfPrintData implements PrintData {

    @Override
    public PrintFormat getType() {
        return PrintFormat.PDF;
    }
}
