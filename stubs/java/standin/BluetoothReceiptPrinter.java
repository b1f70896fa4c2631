// Stand-in for a Bluetooth receipt printer (a device), the far end of its serial link.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a Bluetooth receipt printer: what the app writes to the printer's serial link
 * arrives here. Each job's bytes, as sent, are added to a file (emptied at the start; the start
 * host names it, under target/) and its text, with the ESC/POS commands left out, goes to the output for the run to
 * read. It answers the two requests the app makes with one byte: status (DLE EOT 2; 0x12 when
 * ready, bit 2 with the cover open, bit 5 with no paper) and battery (DLE EOT 'B'; '0' full to
 * '3' low). Switched off, it takes nothing and the link fails.
 */
public class BluetoothReceiptPrinter extends PipedOutputStream {

    public final String name;
    /** Where the answers go: the app reads them from its end of the link. */
    public final OutputStream answers;
    public final File received;
    public volatile boolean on = true;
    public volatile int status = 0x12;
    public volatile int battery = '1';
    private final ByteArrayOutputStream job = new ByteArrayOutputStream();
    /** How many bytes of a DLE EOT request have come so far. */
    private int request;

    public BluetoothReceiptPrinter(String name, OutputStream answers, File received) {
        this.name = name;
        this.answers = answers;
        this.received = received;
        received.delete();
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if (!on) {
            throw new IOException(name + " is switched off");
        }
        b &= 0xFF;
        if (request == 2) {
            request = 0;
            if (b == 2 || b == 'B') {
                answers.write(b == 2 ? status : battery);
                answers.flush();
            } else {
                job.write(0x10);
                job.write(0x04);
                job.write(b);
            }
        } else if (request == 1 && b == 0x04) {
            request = 2;
        } else {
            if (request == 1) {
                job.write(0x10);
            }
            request = b == 0x10 ? 1 : 0;
            if (request == 0) {
                job.write(b);
            }
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }

    /** A flush ends a job: it is kept and shown. */
    @Override
    public synchronized void flush() throws IOException {
        if (job.size() == 0) {
            return;
        }
        received.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(received, true)) {
            job.writeTo(out);
        }
        String text = new String(job.toByteArray(), StandardCharsets.ISO_8859_1).replaceAll("\u001B(@|a.|!.)", "");
        System.out.println("== printer " + name + " printed " + job.size() + " bytes (" + received + "):");
        for (String line : text.split("\r?\n")) {
            System.out.println("   | " + line);
        }
        job.reset();
    }

    @Override
    public void close() {
    }
}
