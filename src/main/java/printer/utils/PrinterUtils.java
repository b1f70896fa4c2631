/*
 * Static helpers translating printer-side values into app values: raw battery values to percent,
 * alignments to negative codes, native error numbers to PrinterResponse, and device names to model
 * names. Unrecognized inputs yield fallbacks (-1, code 4999, or the default model) rather than
 * exceptions.
 */
package printer.utils;

import android.util.Log;

import printer.core.format.TextAlignment;
import printer.core.info.PrinterResponse;

public class PrinterUtils {

    /**
     * Maps four raw values to quarter steps, a higher raw value meaning lower charge: 48 gives
     * 100, 49 gives 75, 50 gives 50, 51 gives 25. Any other value is logged and gives -1.
     */
    public static int toBatteryPercent(int batteryInt) {
        switch (batteryInt) {
            case 51:
                return 25;
            case 50:
                return 50;
            case 49:
                return 75;
            case 48:
                return 100;
            default:
                Log.e("a", "Invalid battery level::" + batteryInt);
                return -1;
        }
    }

    /**
     * LEFT gives -1 and RIGHT -3; CENTER falls to the default -2. A null alignment makes the
     * switch throw NullPointerException.
     */
    public static int toAlignmentCode(TextAlignment alignment) {
        switch (alignment) {
            case LEFT:
                return -1;
            case RIGHT:
                return -3;
            default:
                return -2;
        }
    }


    public static PrinterResponse toPrinterResponse(int printerErrorCode) {
        String message;
        int code;
        // maps the printer's native error codes to response codes
        switch (printerErrorCode) {
            case 201:
                code = 4104;
                message = "Printer cover is open";
                break;
            case 203:
                code = 4103;
                message = "Printer is out of paper";
                break;
            case 2004:
                code = 4101;
                message = "Printer is not connected";
                break;
            // Unlisted codes are logged and reported as 4999, so a response is always returned;
            // for example 203 yields 4103 "Printer is out of paper".
            default:
                Log.e("a", "Unknown error::" + printerErrorCode);
                code = 4999;
                message = "Unknown error";
        }
        return new PrinterResponse(code, message);
    }

    /**
     * Detect printer model name
     *
     * @param strPrinterName printer device name
     * @return printer model name
     */
    public static String detectModel(String strPrinterName) {

        // SPP-R200II is the fallback when no listed model occurs in the name; matching is by
        // substring and the first match in check order wins.
        String printerModel = "SPP-R200II";
        if (strPrinterName.indexOf("SPP-R200II") >= 0) {
            printerModel = "SPP-R200II";
            if (strPrinterName.length() > 10) {
                // For "SPP-R200III", index 10 follows the ten-character "SPP-R200II" and holds
                // "I", upgrading the result; this assumes the model text starts the name.
                if (strPrinterName.substring(10, 11).equals("I")) {
                    printerModel = "SPP-R200III";
                }
            }
        } else if (strPrinterName.indexOf("SPP-R210") >= 0) {
            printerModel = "SPP-R210";
        } else if (strPrinterName.indexOf("SPP-R220") >= 0) {
            printerModel = "SPP-R220";
        } else if (strPrinterName.indexOf("SPP-R310") >= 0) {
            printerModel = "SPP-R310";
        } else if (strPrinterName.indexOf("SPP-R300") >= 0) {
            printerModel = "SPP-R300";
        } else if (strPrinterName.indexOf("SPP-R400") >= 0) {
            printerModel = "SPP-R400";
        } else if (strPrinterName.indexOf("SPP-R410") >= 0) {
            printerModel = "SPP-R410";
        } else if (strPrinterName.indexOf("SPP-R418") >= 0) {
            printerModel = "SPP-R418";
        } else if (strPrinterName.indexOf("SRP-Q300") >= 0) {
            printerModel = "SRP-Q300";
        } else if (strPrinterName.indexOf("SRP-Q302") >= 0) {
            printerModel = "SRP-Q302";
        } else if (strPrinterName.indexOf("SRP-S300") >= 0) {
            printerModel = "SRP-S300";
        }

        return printerModel;
    }


}
