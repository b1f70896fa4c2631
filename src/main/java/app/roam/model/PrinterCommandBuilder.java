/*
 * Builds ESC/POS output as chars in a StringBuilder. The constructor writes a reset sequence, and
 * each later call appends its alignment code, style code or text in call order. Width only affects
 * two-column lines.
 */
package app.roam.model;

import android.text.TextUtils;

import java.util.Arrays;

public final class PrinterCommandBuilder {

    public int width;

    public StringBuilder buffer = new StringBuilder();

    public static PrintJob buildJob(String content, int width) {
        PrinterCommandBuilder commandBuilder = new PrinterCommandBuilder(width);
        commandBuilder.appendLine(content);
        return new PrintJob(
                commandBuilder.buffer.toString(), PrintJob.PrintMode.ESC_POS);
    }

    public PrinterCommandBuilder(int width) {
        this.width = width;
        // ESC then '@' goes first, so every buffer starts with the printer initialise command
        // before any text.
        buffer.append((char) 0x1B);
        buffer.append('@');
    }

    public void appendLeftRight(String left, String right) {
        if(TextUtils.isEmpty(right)){ // skip empty line
            return;
        }
        int lLeft = left == null ? 0 : left.length();
        int lRight = right == null ? 0 : right.length();
        int lSpace = width - lLeft - lRight;

        String space;

        // With width 10, "Total" and "12.50", lSpace is 0, so one more char than the overflow is
        // cut from left, giving "Tota 12.50". A left too short to trim stays whole and the line
        // exceeds width.
        if (lSpace < 1) {
            int less = Math.abs(lSpace);
            if(less+1 < left.length())
                left = left.substring(0, left.length()-(less+1));
            space = " ";
        }
        else{
            char[] spaces = new char[lSpace];
            Arrays.fill(spaces, ' ');
            space = new String(spaces);
        }

        appendLine(left+space+right);
    }

    public enum TextStyle{BOLD, NORMAL}

    public void alignCenter() {
        buffer.append((char) 0x1B);
        buffer.append("a1");
    }

    public void alignLeft() {
        buffer.append((char) 0x1B);
        buffer.append("a0");
    }

    public void setTextStyle(TextStyle style) {
        buffer.append((char) 0x1B);
        buffer.append('!');
        int data;

        // BOLD and the default branch both give 8, NORMAL gives 0, written as a single char.
        switch (style) {
            case BOLD:
            default:
                data = 8;
                break;
            case NORMAL:
                data = 0;
                break;
        }
        buffer.append((char) data);
    }

    public void appendNewLines(int newLineCount) {
        for (int i = 0; i < newLineCount; i++) {
            buffer.append('\r');
            buffer.append('\n');
        }
    }

    public void appendLine(String line) {
        // Null or empty text adds nothing, not even the CRLF.
        if(TextUtils.isEmpty(line)){ // skip empty line
            return;
        }

        buffer.append(line);
        appendNewLines(1);
    }
}
