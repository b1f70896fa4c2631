/*
 * Describes a bitmap print job by a source kind, a path string, a target width, an alignment and a
 * scaling flag. getType reports BITMAP so a connection can tell this job apart from other
 * PrintData.
 */
package printer.core.data;

import android.graphics.Bitmap;

import printer.core.format.PrintFormat;
import printer.core.format.TextAlignment;

public class BitmapPrintData implements PrintData {
    public final Bitmap bitmap;
    public final String data;
    public final BitmapSource source;
    public final int width;
    public final TextAlignment alignment;
    public final boolean scaled;

    public BitmapPrintData(BitmapSource type, String pathToFile, int width, TextAlignment alignment, boolean scaled) {
        this.bitmap = null;
        this.data = pathToFile;
        this.width = width;
        this.source = type;
        this.alignment = alignment;
        this.scaled = scaled;
    }

    @Override
    public PrintFormat getType() {
        return PrintFormat.BITMAP;
    }

    public static enum BitmapSource {
        PATH,
        IMAGE;
    }
}
