/*
 * Holds static helpers for posting work to the main thread, remembering the last disconnected
 * device type in default shared preferences, building log text in StringBuilders and writing it to
 * BluetoothLog, running a reader command, and finding a zip file's end record. The helpers share
 * no state except the preference key used by both the save and the load methods.
 */
package device.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.util.Util;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.LandiReader;

import archive.zip.ZipEndRecord;
import common.text.StringUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;

public class DeviceUtils {
    private static final String KEY = "PREF_KEY_LAST_DISCONNECTED_DEVICE_TYPE_STRING";

    /**
     * Builds a new Handler on the main looper for each call and returns that Handler's result for
     * scheduling the action.
     */
    public static boolean postDelayed2(Runnable action, long delayMillis) {
        return new Handler(Looper.getMainLooper()).postDelayed(action, delayMillis);
    }

    public static boolean post2(Runnable action) {
        return new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * The byte is boxed into the list, but the returned offset depends only on offset and length,
     * so addByte(b, list, 4, 10) returns 14 whatever b is.
     */
    public static int addByte(byte b, List list, int length, int offset) {
        list.add(Byte.valueOf(b));
        return offset + length;
    }

    /**
     * Falls back to G4x when no value has been stored under KEY.
     */
    public static DeviceType getLastDeviceType(Context context) {
        return DeviceType.getEnum(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(KEY, DeviceType.G4x.toString()));
    }

    public static String appendChar(String str, char c) {
        return str + c;
    }

    /**
     * Writes the same sequence as appendLocatedText but returns the built String instead of the
     * builder.
     */
    public static String appendLocatedLog(final StringBuilder sb, final String label, final int first, final String separator, final int second) {
        sb.append(Util.getMethodLine());
        sb.append(label);
        sb.append(first);
        sb.append(separator);
        sb.append(second);
        return sb.toString();
    }

    /**
     * Closing the condition variable makes a later block() on it wait until something opens it
     * again.
     */
    public static StringBuilder closeAndCreateBuilder(final ConditionVariable conditionVariable) {
        conditionVariable.close();
        return new StringBuilder();
    }

    public static StringBuilder newBuilder(final String text) {
        return StringUtils.builderOf(text);
    }

    public static StringBuilder appendMethodLine(final StringBuilder sb, final String text) {
        sb.append(Util.getMethodLine());
        sb.append(text);
        return sb;
    }

    public static StringBuilder appendChars(final StringBuilder sb, final String prefix, final char c, final String suffix) {
        StringUtils.appendAll(sb, prefix, c, suffix);
        return sb;
    }

    /**
     * The returned list is always new and empty; only the log call has an effect.
     */
    public static ArrayList debugLog(final String tag, final String message) {
        final ArrayList<Object> list = new ArrayList<Object>();
        Log.d(tag, message);
        return list;
    }

    public static void executeCommand(final LandiReader landiReader, final DeviceResponseHandler deviceResponseHandler, final RuaCommand ruaCommand, final BaseCommunicationManager baseCommunicationManager) {
        // The response handler is wrapped in an inner CommandType, which needs the given reader as
        // its outer instance.
        ruaCommand.execute(baseCommunicationManager, landiReader.new CommandType(deviceResponseHandler));
    }

    public static void logWarningException(final String message, final Exception ex, final String tag) {
        // The exception is joined to the message through its string form.
        BluetoothLog.w(tag, message + ex);
    }

    public static void logWarningInt(final StringBuilder sb, final int value, final String tag) {
        sb.append(value);
        BluetoothLog.w(tag, sb.toString());
    }

    public static void logError(final StringBuilder sb, final String message, final String tag) {
        sb.append(Util.getMethodLine());
        sb.append(message);
        BluetoothLog.e(tag, sb.toString());
    }

    public static StringBuilder appendLocatedText(final StringBuilder sb, final String label, final int first, final String separator, final int second) {
        sb.append(Util.getMethodLine());
        sb.append(label);
        sb.append(first);
        sb.append(separator);
        sb.append(second);
        return sb;
    }

    public static void logWarningLine(final StringBuilder sb, final String message, final String tag) {
        sb.append(Util.getMethodLine());
        sb.append(message);
        BluetoothLog.w(tag, sb.toString());
    }

    public static String appendPair(final StringBuilder sb, final String first, final String second) {
        return StringUtils.appendAndBuild(sb, first, second);
    }

    public static void saveLastDeviceType(Context context, DeviceType type) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
        // A null type stores a null string, which SharedPreferences treats as removing the key, so
        // getLastDeviceType then returns G4x.
        String value = null;
        if(type != null)
            value = type.toString();
        edit.putString(KEY, value);
        edit.apply();
    }

    /**
     * Scans backwards from 22 bytes before the end, one byte at a time, for the signature. For a
     * 100-byte file the scan runs from offset 78 down to 0; for larger files it stops 65536 bytes
     * below the start offset.
     */
    public static ZipEndRecord readZipEndRecord(final RandomAccessFile randomAccessFile) throws IOException {
        final long length = randomAccessFile.length();
        long stopOffset = 0L;
        // Files shorter than 22 bytes are rejected before any seek.
        if (length < 22L) {
            throw new ZipException(StringUtils.builderOf("File too short to be a zip file: ").append(randomAccessFile.length()).toString());
        }
        final long startOffset = length - 22L;
        final long searchLimit = startOffset - 65536L;
        if (searchLimit >= 0L) {
            stopOffset = searchLimit;
        }
        long offset = startOffset;
        // readInt reads big-endian, so the constant is byte-reversed once here and each read int
        // is compared to it unchanged.
        final int signature = Integer.reverseBytes(101010256);
        // Search backwards for the end of central directory signature
        do {
            randomAccessFile.seek(offset);
            if (randomAccessFile.readInt() == signature) {
                // Four 2-byte fields are passed over to reach the size and offset values.
                randomAccessFile.skipBytes(2);
                randomAccessFile.skipBytes(2);
                randomAccessFile.skipBytes(2);
                randomAccessFile.skipBytes(2);
                final ZipEndRecord zipEndRecord = new ZipEndRecord();
                // Each value is byte-reversed to little-endian and masked to an unsigned 32-bit
                // long, so a value with the top bit set does not turn negative.
                zipEndRecord.size = ((long)Integer.reverseBytes(randomAccessFile.readInt()) & 0xFFFFFFFFL);
                zipEndRecord.offset = ((long)Integer.reverseBytes(randomAccessFile.readInt()) & 0xFFFFFFFFL);
                return zipEndRecord;
            }
            --offset;
        } while (offset >= stopOffset);
        // Reached only when no offset from the start offset down to the stop offset held the
        // signature.
        throw new ZipException("End Of Central Directory signature not found");
    }
}
