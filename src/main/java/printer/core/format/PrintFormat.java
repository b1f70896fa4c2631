/*
 * Formats a PrintData can report; each PrintData class returns one constant.
 */
package printer.core.format;

public enum PrintFormat {
    PLAIN_TEXT,
    ESC_POS,
    BITMAP,
    PDF;
}
