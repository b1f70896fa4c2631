/*
 * Horizontal alignment choices; PrinterUtils maps each one to an alignment code.
 */
package printer.core.format;

public enum TextAlignment {
    LEFT,
    RIGHT,
    CENTER;
}
