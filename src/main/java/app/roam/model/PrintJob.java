/*
 * Pairs a payload string with a PrintMode; PrinterCommandBuilder.buildJob creates ESC_POS jobs
 * from its buffer.
 */
package app.roam.model;

public class PrintJob {

    public PrintMode mode;
    public String data;

    public PrintJob(String data, PrintMode mode) {
        this.data = data;
        this.mode = mode;
    }

    public enum PrintMode{
        LINE_PRINT,
        ESC_POS,
        IMAGE
    }

    public String getData() {
        return data;
    }
}
