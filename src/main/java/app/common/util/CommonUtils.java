/*
 * Static helpers called directly by the rest of the app, with no instances: merchant-scoped
 * SharedPreferences with a one-time migration out of a legacy shared store, percent formatting and
 * BigDecimal arithmetic, protobuf byte decoding and reflection-based text dumping, a
 * length-prefixed Parcel field format, SQLite table checks, Task waiting, and assorted Android
 * platform checks. The protobuf decoders share one DecodeResult: each returns the next byte
 * position and leaves its value in intValue, longValue or object, so a caller must read that field
 * before the next decode overwrites it. Parcel fields start with a header int holding the field id
 * in the low 16 bits and the size in the high 16 bits, or 0xFFFF there followed by a separate size
 * int. Readers restore the position to start plus size. Several public static fields act as
 * process-wide caches filled on first use.
 */
package app.common.util;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;

import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.providers.RoamPayProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.graphics.drawable.DrawableCompat;
import app.common.CertificateUtils;
import app.common.SignatureVerifier;
import app.common.util.safeparcel.ParcelException;
import app.common.wrappers.ContextHolder;
import app.common.wrappers.PackageUtils;
import app.firebase.components.Component;
import app.firebase.components.ComponentKey;
import app.firebase.components.ComponentNode;
import app.firebase.components.Dependency;
import app.firebase.components.DependencyException;
import app.firebase.components.ProviderComponentFactory;
import app.firebase.crashlytics.internal.common.NamedThreadFactory;
import app.firebase.crashlytics.internal.common.ShutdownHook;
import app.firebase.platforminfo.ComponentRegistrar;
import app.firebase.platforminfo.ContextComponentFactory;
import app.firebase.platforminfo.ContextProvider;
import app.firebase.platforminfo.ProviderArgs;
import com.google.protobuf.ByteString;
import app.internal.protobuf.DecodeResult;
import app.internal.protobuf.EnumMessage;
import app.internal.protobuf.ExtendableMessage;
import app.internal.protobuf.GeneratedMessage;
import app.internal.protobuf.InvalidProtocolBufferException;
import app.internal.protobuf.MessageBuilder;
import app.internal.protobuf.MessageSchema;
import app.internal.protobuf.RepeatedField;
import app.internal.protobuf.RepeatedIntField;
import app.internal.protobuf.StringUtf8;
import app.internal.protobuf.UnknownFieldSet;
import app.main.PaymentApplication;
import app.device.PercentUtils;
import app.device.ReaderRegistry;
import app.reader.ui.BluetoothReaderState;
import app.reader.ui.PresenterState;
import app.reader.ui.StatefulPresenter;
import app.history.dialog.detail.HistoryFragment2;
import app.payment.tender.CatalogFragment;
import app.payment.tender.FragmentDescriptor;
import app.payment.tender.QuickFlowCaptureFragment;
import app.chart.format.ReportingFragment;
import app.settings.peripherals.SettingsFragment;
import app.measurement.service.DatabaseMonitor;
import app.measurement.service.ReaderConfig;
import app.payment.DeviceConfig;
import app.roam.types.CardholderVerification;
import app.roam.types.EntryMode;
import app.roam.types.ReaderCommType;
import app.money.imaging.AmountTextWatcher;
import app.money.imaging.CurrencyUtils;
import app.money.imaging.Logger;
import app.tasks.BlockingTaskListener;
import app.tasks.CountDownListener;
import app.tasks.Task;
import app.tasks.TaskExecutors;
import app.tasks.TaskImpl;
import device.pairing.PairedDeviceStore;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.reflect.KClass;
import okhttp3.HttpUrl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.io.File;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Deprecation warnings are silenced class-wide because several helpers call deprecated platform
 * APIs on purpose, such as BigDecimal.ROUND_HALF_UP, Resources.getColor(int) and getDrawable(int).
 */
@SuppressWarnings("deprecation")
public final class CommonUtils {

    /**
     * Merchant IDs are lower-cased, so "ABC" and "abc" share one preferences file. A null ID is
     * replaced by an empty name rather than throwing. Mode 0 is Context.MODE_PRIVATE.
     */
    public static SharedPreferences getPreferences(String merchantMID) {
        return PaymentApplication.instance.getApplicationContext()
                .getSharedPreferences(merchantMID == null ? "" : merchantMID.toLowerCase(), 0);
    }

    /**
     * Boxes the primitive result of getBoolean, so the returned Boolean is never null.
     */
    public static Boolean getBooleanPref(String merchantMID, String propertyName, boolean defaultVal) {
        SharedPreferences preferences = getPreferences(merchantMID);
        return preferences.getBoolean(propertyName, defaultVal);
    }

    public static void putBooleanPref(String merchantMID, String propertyName, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the file on disk may appear later than the call returns.
        SharedPreferences.Editor editor = getPreferences(merchantMID).edit();
        editor.putBoolean(propertyName, value);
        editor.apply();
    }

    public static boolean isOfflineAllowed(String merchantMID) {
        // Migration runs first, so on a merchant's first call the legacy stored value, not just
        // the default false, is returned.
        migratePreferences(merchantMID);
        return getBooleanPref(merchantMID, "OFFLINE_LOGIN_AND_STORE_AND_FORWARD_ALLOWED", false);
    }

    /**
     * Copies the merchant's settings out of the shared legacy store the first time
     * the merchant's own preferences file does not exist yet.
     */
    @SuppressWarnings("unchecked")
    public static void migratePreferences(String merchantMID) {
        // Looks for the XML file SharedPreferences keeps under shared_prefs, using the same
        // lower-cased name as getPreferences. Once that file exists, migration is skipped for
        // good. A null merchant ID skips migration entirely.
        if (merchantMID != null && !new File(PaymentApplication.instance.getApplicationContext().getApplicationInfo().dataDir
                + "/shared_prefs/" + merchantMID.toLowerCase() + ".xml").exists()) {
            // Each legacy flag is read through getBooleanPrefCompat, which also deletes the legacy
            // entry, and is stored under a possibly new key. For example, USER_LEARNED_DRAWER
            // becomes LEARNED_DRAWER, with false when nothing was stored.
            putBooleanPref(merchantMID, "DISPLAY_NOTES_ON_RECEIPT",
                    getBooleanPrefCompat(merchantMID, "DISPLAY_NOTES_ON_RECEIPT_SELECTION", false));
            putBooleanPref(merchantMID, "LEARNED_DRAWER", getBooleanPrefCompat(merchantMID, "USER_LEARNED_DRAWER", false));
            putBooleanPref(merchantMID, "OFFLINE_LOGIN_AND_STORE_AND_FORWARD_ALLOWED",
                    getBooleanPrefCompat(merchantMID, "OFFLINE_LOGIN_AND_STORE_AND_FORWARD_ALLOWED", false));
            putBooleanPref(merchantMID, "SKIP_CHECK_FOR_3X_AND_4X_OFFLINE_TXNS",
                    getBooleanPrefCompat(merchantMID, "SKIP_CHECK_FOR_OFFLINE_TRANSACTIONS", false));

            // The error set follows the same key-plus-ID pattern as getBooleanPrefCompat but holds
            // a string set. An exact-case match wins; otherwise the first case-insensitive match
            // seen is kept. Every matching entry is removed from the legacy store.
            String errorsKey = "STORED_TRANSACTION_ERRORS_" + merchantMID;
            Set<String> storedErrors;
            if (PairedDeviceStore.preferences().contains(errorsKey)) {
                storedErrors = PairedDeviceStore.preferences().getStringSet(errorsKey, null);
            } else {
                storedErrors = null;
            }
            for (Map.Entry<String, ?> entry : PairedDeviceStore.preferences().getAll().entrySet()) {
                String key = entry.getKey();
                if (key.equalsIgnoreCase(errorsKey)) {
                    if (storedErrors == null) {
                        storedErrors = (Set<String>) entry.getValue();
                    }
                    PairedDeviceStore.removeEntry(key);
                }
            }
            SharedPreferences.Editor editor = getPreferences(merchantMID).edit();
            // Passing null to putStringSet acts as remove, so a merchant with no legacy errors
            // ends up with no STORED_TXN_ERRORS entry rather than an empty set.
            editor.putStringSet("STORED_TXN_ERRORS", storedErrors);
            editor.apply();
            // only removes the legacy entry, the value is not kept
            getBooleanPrefCompat(merchantMID, "USER_LEARNED_BLUETOOTH_PAIRING", false);
        }
    }

    /**
     * Fraction digit count shared by formatPercent and setDecimalFormatter. As a static with
     * default 0, it must be set before formatting, or percents come out with no fraction digits.
     */
    public static int decimalPlaces;

    /**
     * Returns null for null input. Rounds half-up to decimalPlaces before formatting. With
     * decimalPlaces 2, the amount 12.345 becomes 12.35.
     */
    public static String formatPercent(BigDecimal amount) {
        if(amount == null) return null;
        BigDecimal decimalValue = amount.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);

        DecimalFormat formatter = (DecimalFormat) DecimalFormat.getPercentInstance();
        formatter.setMinimumFractionDigits(decimalPlaces);
        formatter.setMaximumFractionDigits(decimalPlaces);

        // The percent format multiplies by 100 when it prints, so the stored percent is divided by
        // 100 first. In an English locale, 12.35 becomes 0.1235 and prints as "12.35%".
        String formatted = formatter.format(decimalValue.doubleValue() / 100);
        formatted = CurrencyUtils.localizeDecimalPoint(formatted);

        return formatted;
    }

    /**
     * Unlike formatPercent, this uses the percent instance's own fraction-digit settings rather
     * than decimalPlaces.
     */
    public static String formatPercentString(String inputString) {
        //need to move amount from text box into BigDecimal
        BigDecimal amountBD = AmountTextWatcher.parseCurrency(inputString);

        return getPercentFormat().format(amountBD.doubleValue() / 100);

    }

    /**
     * A new DecimalFormat is built on every call, so callers such as setDecimalFormatter can
     * change its digit settings without affecting anyone else.
     */
    public static DecimalFormat getPercentFormat() {
        DecimalFormat formatter = (DecimalFormat) DecimalFormat.getPercentInstance();

        return formatter;
    }

    /**
     * BigDecimal.valueOf(float) widens each float to double first, so 0.1f enters as
     * 0.10000000149011612, not 0.1. NaN or infinite input throws NumberFormatException. The same
     * holds for addDecimal, subtractDecimal and decimalEquals.
     */
    public static BigDecimal multiplyDecimal(float df1, float df2) {
        BigDecimal bd1 = BigDecimal.valueOf(df1);
        BigDecimal bd2 = BigDecimal.valueOf(df2);
        BigDecimal outPut = bd1.multiply(bd2);
        return outPut;
    }

    public static BigDecimal addDecimal(float df1, float df2) {
        BigDecimal bd1 = BigDecimal.valueOf(df1);
        BigDecimal bd2 = BigDecimal.valueOf(df2);
        BigDecimal outPut = bd1.add(bd2);
        return outPut;
    }

    public static BigDecimal subtractDecimal(float df1, float df2) {
        BigDecimal bd1 = BigDecimal.valueOf(df1);
        BigDecimal bd2 = BigDecimal.valueOf(df2);
        BigDecimal outPut = bd1.subtract(bd2);
        return outPut;
    }

    /**
     * BigDecimal.equals also compares scale, but both sides pass through the same double-to-string
     * conversion, so equal floats give equal scales and the result follows float equality.
     */
    public static boolean decimalEquals(float df1, float df2) {
        BigDecimal bd1 = BigDecimal.valueOf(df1);
        BigDecimal bd2 = BigDecimal.valueOf(df2);

        return bd1.equals(bd2);
    }

    /**
     * Returns true only for a watch that is either below API N, or on N through N_MR1 with the
     * "cn.google" system feature. On O and later, and on any non-watch, the result is false.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isRestrictedDevice(Context context) {
        if (isWatch(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The feature lookup is cached in a static for the rest of the process, so only
                // the first context passed here is consulted.
                if (cnGoogleCache == null) {
                    cnGoogleCache = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            && context.getPackageManager().hasSystemFeature("cn.google");
                }
                if (!cnGoogleCache || isAtLeastO()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean isWatch(Context context) {
        // The first caller's context decides the cached answer. Without synchronization, two
        // concurrent first calls may both compute it, but they store the same value.
        if(watchCache == null) {
            boolean supportsFeature = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
            watchCache = supportsFeature;
        }
        return watchCache;
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Throws unless the calling thread's Looper is the one the handler posts to.
     */
    public static void checkHandlerThread(Handler handler) {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Must be called on the handler thread");
        }
    }

    /**
     * Throws when the caller is on the main thread. awaitTaskResult uses it to forbid blocking the
     * UI thread.
     */
    public static void checkMainThread(String exceptionMessage) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException(exceptionMessage);
        }
    }

    /**
     * The inverse check: throws from any thread other than the main thread.
     */
    public static void checkNotMainThread(String exceptionMessage) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException(exceptionMessage);
        }
    }

    /**
     * Continuation bytes are 0x80 to 0xBF, which as signed bytes are -128 to -65. This returns
     * true when the byte is outside that range, so callers treat true as malformed. For example,
     * 0xA9 gives false and 0x41 gives true.
     */
    public static boolean isContinuationByte(byte input) {
        return input > -65;
    }

    /**
     * Rejects lead bytes 0xC0 and 0xC1, which are overlong (below -62 as signed bytes), and any
     * second byte that is not a continuation byte. Example: 0xC3 0xA9 gives (3 << 6) | 0x29 =
     * 0xE9, which is 'é'.
     */
    public static void decodeTwoByteUtf8(byte b1, byte b2, char[] resultArr, int resultPos) throws InvalidProtocolBufferException {
        if (b1 < -62 || CommonUtils.isContinuationByte(b2)) {
            throw InvalidProtocolBufferException.invalidUtf8();
        }
        resultArr[resultPos] = (char) (((b1 & 31) << 6) | (b2 & 63));
    }

    /**
     * The 0xE0 test rejects overlong forms with a second byte below 0xA0. The 0xED test rejects
     * second bytes 0xA0 and above, which would encode surrogates U+D800 to U+DFFF. Example: 0xE2
     * 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
     */
    public static void decodeThreeByteUtf8(byte b1, byte b2, byte b3, char[] resultArr, int resultPos) throws InvalidProtocolBufferException {
        if (CommonUtils.isContinuationByte(b2)
                || ((b1 == -32) && (b2 < -96))
                || ((b1 == -19) && (b2 >= -96))
                || CommonUtils.isContinuationByte(b3)) {
            throw InvalidProtocolBufferException.invalidUtf8();
        }
        resultArr[resultPos] = (char) (((b1 & 15) << 12) | ((b2 & 63) << 6) | (b3 & 63));
    }

    public static void decodeFourByteUtf8(byte b1, byte b2, byte b3, byte b4, char[] resultArr, int resultPos) throws InvalidProtocolBufferException {
        // The shift test is nonzero when the lead and second byte together would give a code point
        // below 0x10000 or above 0x10FFFF. It also rejects any lead byte of 0xF5 or above.
        if (CommonUtils.isContinuationByte(b2)
                || (((b1 << 28) + (b2 + 112)) >> 30) != 0
                || CommonUtils.isContinuationByte(b3)
                || CommonUtils.isContinuationByte(b4)) {
            throw InvalidProtocolBufferException.invalidUtf8();
        }

        // 4 byte form, written as a surrogate pair.
        int codepoint = ((b1 & 7) << 18)
                | ((b2 & 63) << 12)
                | ((b3 & 63) << 6)
                | (b4 & 63);
        // Writes a UTF-16 surrogate pair into two slots, so resultArr needs room at resultPos + 1.
        // Example: F0 9F 98 80 is U+1F600, giving 0xD83D, then (0x1F600 & 1023) + 0xDC00 = 0xDE00.
        resultArr[resultPos] = (char) (((codepoint - 0x10000) >>> 10) + 0xD800);
        resultArr[resultPos + 1] = (char) ((codepoint & 1023) + 0xDC00);
    }

    /**
     * Reads four bytes little-endian. For example, 01 02 03 04 gives 0x04030201. No bounds check
     * beyond normal array indexing.
     */
    public static int readUInt32(byte[] data, int pos) {
        int result = (data[pos] & 255);
        result |= (data[pos + 1] & 255) << 8;
        result |= (data[pos + 2] & 255) << 16;
        return result | (data[pos + 3] & 255) << 24;
    }

    /**
     * The 0xffL masks keep each byte unsigned before widening, so a high byte such as 0x80 does
     * not sign-extend into the bits above it.
     */
    public static long readUInt64(byte[] data, int pos) {
        long result = (data[pos] & 0xffL);
        result |= (data[pos + 1] & 0xffL) << 8;
        result |= (data[pos + 2] & 0xffL) << 16;
        result |= (data[pos + 3] & 0xffL) << 24;
        result |= (data[pos + 4] & 0xffL) << 32;
        result |= (data[pos + 5] & 0xffL) << 40;
        result |= (data[pos + 6] & 0xffL) << 48;
        return result | (data[pos + 7] & 0xffL) << 56;
    }

    /**
     * Bytes 0x00 to 0x7F are non-negative as Java bytes, so a single sign test identifies ASCII.
     */
    public static boolean isAscii(byte data) {
        return data >= 0;
    }

    /**
     * Stores the value in result.longValue and returns the position after the varint. Example:
     * 0xAC 0x02 gives 44 | (2 << 7) = 300 and returns position + 2.
     */
    public static int readVarint64(byte[] data, int position, DecodeResult result) {
        int pos = position + 1;
        long b = data[position];
        if (b < 0) {
            int next = pos + 1;
            byte current = data[pos];
            long v = (b & 127L) | (long) (current & 127) << 7;
            int offset = 7;
            while (current < 0) {
                current = data[next];
                offset += 7;
                v |= (long) (current & 127) << offset;
                next++;
            }
            result.longValue = v;
            return next;
        }
        result.longValue = b;
        return pos;
    }

    /**
     * Fast path: a non-negative first byte is the whole value. Anything else is passed to
     * readVarintSlow with the byte already consumed.
     */
    public static int readVarint(byte[] data, int position, DecodeResult result) {
        int pos = position;
        int b = data[pos++];
        if (b >= 0) {
            result.intValue = b;
            return pos;
        } else {
            return readVarintSlow(b, data, pos, result);
        }
    }

    /**
     * Each byte contributes 7 bits, low group first. Example: 0x96 0x01 gives 22 | (1 << 7) = 150.
     * At most five bytes build the int; the position returned points past every byte consumed.
     */
    public static int readVarintSlow(int firstByte, byte[] data, int position, DecodeResult result) {
        int pos = position;
        int value = firstByte & 127;
        int v = data[pos++];
        if (v >= 0) {
            result.intValue = (value | (v << 7));
        } else {
            value = (value | ((v & 127) << 7));
            v = data[pos++];
            if (v >= 0) {
                result.intValue = (value | (v << 14));
            } else {
                value = (value | ((v & 127) << 14));
                v = data[pos++];
                if (v >= 0) {
                    result.intValue = (value | (v << 21));
                } else {
                    value = (value | ((v & 127) << 21));
                    v = data[pos++];
                    // Only the low four bits of the fifth byte fit in an int; the rest shift out.
                    // For a ten-byte negative number, the remaining continuation bytes are skipped
                    // and the low 32 bits kept.
                    value = (value | (v << 28));
                    if (v < 0) {
                        // skip the remaining bytes of an over-long varint
                        while (data[pos++] < 0) {
                        }
                    }
                    result.intValue = value;
                }
            }
        }

        return pos;
    }

    /**
     * Fixed-width fields must carry exactly the expected size in their header. readInt and
     * readBooleanField expect 4, and readLong expects 8.
     */
    public static void checkFixedSize(Parcel parcel, int start, int expected) {
        int actual = CommonUtils.readHeaderSize(parcel, start);
        if (actual != expected) {
            String expectedString = Integer.toHexString(actual);
            throw new ParcelException(
                    "Expected size " + expected + " got " + actual + " (0x" + expectedString + ")", parcel);
        }
    }

    /**
     * Returns defaultValue for a null bundle. Otherwise Bundle.getBoolean is called, which unboxes
     * defaultValue, so a null default with a non-null bundle throws.
     */
    public static Boolean readBoolean(Bundle input, String key, Boolean defaultValue) {
        return input == null ? defaultValue : input.getBoolean(key, defaultValue);
    }

    /**
     * Reads a varint length and then that many bytes. Example: 03 61 62 63 at position 0 gives the
     * bytes "abc" and returns 4. Zero length yields ByteString.EMPTY without copying. A length
     * past the end of data throws truncatedMessage.
     */
    public static int readBytes(byte[] data, int position, DecodeResult result)
            throws InvalidProtocolBufferException {
        int pos = readVarint(data, position, result);
        int arraySize = result.intValue;
        if (arraySize < 0) {
            throw InvalidProtocolBufferException.negativeSize();
        }
        if (arraySize <= data.length - pos) {
            if (arraySize == 0) {
                result.object = ByteString.EMPTY;
            } else {
                result.object = ByteString.copyFrom(data, pos, arraySize);
            }
            return pos + arraySize;
        }
        throw InvalidProtocolBufferException.truncatedMessage();
    }

    /**
     * Throws a ParcelException when the two sizes differ.
     */
    public static void checkSize(Parcel parcel, int expected, int real) {
        if (expected != real) {
            String realString = Integer.toHexString(expected);
            throw new ParcelException(
                    "Expected size " + real + " got " + expected + " (0x" + realString + ")", parcel);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T readParcelable(Parcel data, int position, Parcelable.Creator<T> parcelableCreator) {
        int fieldSize = readHeaderSize(data, position);
        int startPos = data.dataPosition();
        if (fieldSize != 0) {
            T res = parcelableCreator.createFromParcel(data);
            data.setDataPosition(startPos + fieldSize);
            return res;
        }
        return null;
    }

    /**
     * Skips one field whose tag is already read, recording its value in unknownFields, and returns
     * the position after it. A tag whose field number (tag >>> 3) is zero is rejected first.
     */
    public static int skipField(int tag, byte[] data, int position, int limit, UnknownFieldSet unknownFields,
                                DecodeResult result) throws InvalidProtocolBufferException {
        if ((tag >>> 3) == 0) {
            throw new InvalidProtocolBufferException("Protocol message contained an invalid tag (zero).");
        } else {
            // Wire types: 0 is a varint, 1 is 8 fixed bytes, 2 is length-delimited, 3 starts a
            // group and 5 is 4 fixed bytes. Type 4 (end group) and types 6 and 7 reach the default
            // branch and throw.
            switch (tag & 7) {
                default:
                    throw new InvalidProtocolBufferException("Protocol message contained an invalid tag (zero).");
                case 0: {
                    int pos = CommonUtils.readVarint64(data, position, result);
                    unknownFields.addField(tag, result.longValue);
                    return pos;
                }
                case 1:
                    unknownFields.addField(tag, CommonUtils.readUInt64(data, position));
                    return position + 8;
                case 2: {
                    int pos = readVarint(data, position, result);
                    int length = result.intValue;
                    if (length < 0) {
                        throw InvalidProtocolBufferException.negativeSize();
                    }
                    if (length > data.length - pos) {
                        throw InvalidProtocolBufferException.truncatedMessage();
                    }
                    unknownFields.addField(tag, length == 0 ? ByteString.EMPTY : ByteString.copyFrom(data, pos, length));
                    return pos + length;
                }
                case 3:
                    // The closing tag has the same field number with wire type 4. For example, a
                    // start tag 0x0B (field 1, type 3) must be closed by 0x0C. Nested fields are
                    // skipped recursively into subFields.
                    int endGroup = tag & -8 | 4;
                    UnknownFieldSet subFields = UnknownFieldSet.newInstance();
                    int lastTag = 0;

                    while (position < limit) {
                        position = readVarint(data, position, result);
                        lastTag = result.intValue;
                        if (lastTag == endGroup) {
                            break;
                        }
                        position = CommonUtils.skipField(lastTag, data, position, limit, subFields, result);
                    }

                    // Fails when the loop ran past limit or stopped at limit without seeing the
                    // matching end tag.
                    if (position > limit || lastTag != endGroup) {
                        throw InvalidProtocolBufferException.invalidEndGroup();
                    }

                    unknownFields.addField(tag, subFields);
                    return position;
                case 5:
                    unknownFields.addField(tag, CommonUtils.readUInt32(data, position));
                    return position + 4;
            }
        }
    }

    /**
     * Zero length gives "" without touching the bytes; otherwise StringUtf8.processor decodes the
     * range.
     */
    public static int decodeString(byte[] data, int position, DecodeResult result) throws InvalidProtocolBufferException {
        int pos = readVarint(data, position, result);
        int arraySize = result.intValue;
        if (arraySize < 0) {
            throw InvalidProtocolBufferException.negativeSize();
        }
        if (arraySize == 0) {
            result.object = "";
            return pos;
        }
        result.object = StringUtf8.processor.decodeUtf8(data, pos, arraySize);
        return pos + arraySize;
    }

    /**
     * Same layout as decodeString, but uses the String constructor, which replaces malformed UTF-8
     * with U+FFFD instead of throwing.
     */
    public static int decodeUtf8String(byte[] data, int position, DecodeResult result) throws InvalidProtocolBufferException {
        int pos = readVarint(data, position, result);
        int arraySize = result.intValue;
        if (arraySize < 0) {
            throw InvalidProtocolBufferException.negativeSize();
        }
        if (arraySize == 0) {
            result.object = "";
            return pos;
        }

        result.object = new String(data, pos, arraySize, StandardCharsets.UTF_8);
        return pos + arraySize;
    }

    /**
     * A varint byte length is followed by packed varints up to that length. Example: 03 01 96 01
     * adds 1 and 150 and returns position + 4. If the last varint runs past the length, the
     * position misses the limit and truncatedMessage is thrown.
     */
    public static int readPackedVarints(byte[] data, int position, RepeatedField<?> fields, DecodeResult result)
            throws InvalidProtocolBufferException {
        RepeatedIntField repeatedField = (RepeatedIntField) fields;
        int pos = CommonUtils.readVarint(data, position, result);
        int intLimit = result.intValue + pos;

        while (pos < intLimit) {
            int val = CommonUtils.readVarint(data, pos, result);
            pos = val;
            repeatedField.addInt(result.intValue);
        }

        if (pos != intLimit) {
            throw InvalidProtocolBufferException.truncatedMessage();
        }
        return pos;
    }

    /**
     * Reads one value, then keeps reading while the next tag equals tag and limit is not reached.
     * Each value is added to the int list.
     */
    public static int readRepeatedVarints(
            int tag, byte[] data, int position, int limit,
            RepeatedField<?> repeatedField, DecodeResult result) {
        RepeatedIntField repeatedIntField = (RepeatedIntField) repeatedField;
        int pos = CommonUtils.readVarint(data, position, result);

        while (true) {
            repeatedIntField.addInt(result.intValue);
            if (pos >= limit) {
                break;
            }
            // The tag is only peeked: pos moves forward only when the tag matches, so a different
            // tag is left unread for the caller.
            int value = CommonUtils.readVarint(data, pos, result);
            if (tag != result.intValue) {
                break;
            }
            pos = CommonUtils.readVarint(data, value, result);
        }
        return pos;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] readTypedArray(Parcel input, int input2, Parcelable.Creator<T> creator) {
        int size = readHeaderSize(input, input2);
        int startPosition = input.dataPosition();

        if (size == 0) {
            return null;
        } else {
            T[] arr = input.createTypedArray(creator);
            input.setDataPosition(startPosition + size);
            return arr;
        }
    }

    /**
     * Example: a header of 0x00040002 gives size 4 for field 2. When the top 16 bits are all ones
     * (0xFFFF), the size did not fit and is read as the next int in the parcel.
     */
    public static int readHeaderSize(Parcel input, int paramInt) {
        return (paramInt & -65536) != -65536 ? paramInt >> 16 & 65535 : input.readInt();
    }

    /**
     * Keeps only keys starting with "LedPairingSequence" and removes the rest in place. It uses
     * the iterator's remove so the map is not modified under the loop.
     */
    public static void removeNonLedEntries(Map<String, String> map) {
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().getKey().startsWith("LedPairingSequence")) {
                iterator.remove();
            }
        }
    }

    /**
     * Creates the table when absent, then checks its columns. existingColumns lists required
     * columns separated by commas, and columnChanges holds pairs of column name and the SQL that
     * adds it. A missing required column is fatal; extra columns are only logged.
     */
    public static void ensureTableColumns(
            DatabaseMonitor monitor, SQLiteDatabase db, String tableName, String createStatement, String existingColumns, String[] columnChanges) {
        if (monitor == null) {
            throw new IllegalArgumentException("Monitor must not be null");
        }
        Cursor cursor = null;
        boolean tableExists;
        try {
            // A failed lookup is treated as "table absent", so createStatement is then run.
            cursor = db.query(
                    "SQLITE_MASTER", new String[]{"name"}, "name=?", new String[]{tableName}, null, null, null);
            tableExists = cursor.moveToFirst();
        } catch(SQLiteException sqliteException) {
            monitor.warning.logWithArgs("Error querying for table", tableName, sqliteException);
            tableExists = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (!tableExists) {
            db.execSQL(createStatement);
        }

        try {
            Set<String> existingColumnsSet = new HashSet<String>();
            // LIMIT 0 returns no rows but still gives the cursor's column names, which is all the
            // check needs.
            String query = "SELECT * FROM " + tableName + " LIMIT 0";
            Cursor cursor2 = db.rawQuery(query, null);
            try {
                Collections.addAll(existingColumnsSet, cursor2.getColumnNames());
            } finally {
                cursor2.close();
            }

            // Names are compared exactly as split, with no trimming, and each match is removed
            // from the set. A name listed twice is therefore reported as missing on its second
            // appearance.
            for (String column : existingColumns.split(",")) {
                if (!existingColumnsSet.remove(column)) {
                    throw new SQLiteException(
                            "Table " + tableName + " is missing required column: " + column);
                }
            }

            if (columnChanges != null) {
                // Even indexes are column names and odd indexes the SQL for them. A column already
                // present is removed from the set; a missing one has its SQL executed.
                for (int i = 0; i < columnChanges.length; i += 2) {
                    if (!existingColumnsSet.remove(columnChanges[i])) {
                        String existingChangeColumn = columnChanges[i + 1];
                        db.execSQL(existingChangeColumn);
                    }
                }
            }

            // Whatever remains was neither required nor named in columnChanges.
            if (!existingColumnsSet.isEmpty()) {
                String columnListAsString = TextUtils.join(", ", existingColumnsSet);
                monitor.warning.logWithArgs("Table has extra columns. table, columns", tableName, columnListAsString);
            }
        } catch (SQLiteException sqliteException) {
            monitor.error.logWithArg("Failed to verify columns on table that was just created", tableName);
            throw sqliteException;
        }
    }

    /**
     * First clears read and write for everyone, then grants them to the owner only. Doing it in
     * the other order would strip the owner's access as well.
     */
    public static void restrictDatabaseFilePermissions(DatabaseMonitor monitor, SQLiteDatabase db) {
        if (monitor == null) {
            throw new IllegalArgumentException("Monitor must not be null");
        }
        File file = new File(db.getPath());
        if (!file.setReadable(false, false)) {
            monitor.warning.log("Failed to turn off database read permission");
        }
        if (!file.setWritable(false, false)) {
            monitor.warning.log("Failed to turn off database write permission");
        }
        if (!file.setReadable(true, true)) {
            monitor.warning.log("Failed to turn on database read permission for owner");
        }
        if (!file.setWritable(true, true)) {
            monitor.warning.log("Failed to turn on database write permission for owner");
        }
    }

    /**
     * For example, tag 7 gives "_7".
     */
    public static String prefixWithUnderscore(int tag) {
        return "_" + tag;
    }

    /**
     * A zero-size header is read back as null, matching writeString's null case. After reading,
     * the position is forced to start plus size.
     */
    public static String readString(Parcel in, int expectedIndex) {
        int index = readHeaderSize(in, expectedIndex);
        int start = in.dataPosition();
        if (index == 0) {
            return null;
        } else {
            String res = in.readString();
            in.setDataPosition(start + index);
            return res;
        }
    }

    /**
     * Same header and skip rule as readString, applied to a strong binder.
     */
    public static IBinder readBinder(Parcel parcel, int header) {
        int size = readHeaderSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        IBinder binder = parcel.readStrongBinder();
        parcel.setDataPosition(start + size);
        return binder;
    }

    /**
     * Same header and skip rule, applied to a Bundle.
     */
    public static Bundle readBundle(Parcel parcel, int header) {
        int size = readHeaderSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Bundle bundle = parcel.readBundle();
        parcel.setDataPosition(start + size);
        return bundle;
    }

    /**
     * Same header and skip rule. A zero size gives null rather than an empty array.
     */
    public static byte[] readByteArray(Parcel parcel, int header) {
        int size = readHeaderSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        byte[] bytes = parcel.createByteArray();
        parcel.setDataPosition(start + size);
        return bytes;
    }

    /**
     * Any non-zero int counts as true. writeBoolean writes 1 or 0.
     */
    public static boolean readBooleanField(Parcel parcel, int header) {
        checkFixedSize(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    public static int readInt(Parcel parcel, int header) {
        checkFixedSize(parcel, header, 4);
        return parcel.readInt();
    }

    public static long readLong(Parcel parcel, int header) {
        checkFixedSize(parcel, header, 8);
        return parcel.readLong();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getTypedValue(Bundle bundle, String key, Class<T> clazz, T defaultValue) {
        Object rawValue = bundle.get(key);
        if (rawValue == null) {
            return defaultValue;
        }

        if (clazz.isAssignableFrom(rawValue.getClass())) {
            return (T) rawValue;
        } else {
            String errorMessageFormat = "Invalid conditional user property field type. '%s' expected [%s] but was [%s]";
            throw new IllegalStateException(String.format(errorMessageFormat, key, clazz.getCanonicalName(), rawValue.getClass().getCanonicalName()));
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isPackageOfUid(Context context, int uid, String expectedPackage) {
        ContextHolder contextHolder = PackageUtils.getContextHolder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                ((AppOpsManager) contextHolder.context.getSystemService(Context.APP_OPS_SERVICE)).checkPackage(uid, expectedPackage);
                return true;
            } catch (SecurityException securityException) {
                return false;
            }
        } else {
            PackageManager packageManager = contextHolder.context.getPackageManager();
            String[] packageList = packageManager.getPackagesForUid(uid);
            if (expectedPackage != null && packageList != null) {
                for (String packageName : packageList) {
                    if (expectedPackage.equals(packageName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Reads a legacy flag stored as key + "_" + merchantMID in the paired-device store and deletes
     * it. For key "LEARNED" and ID "ABC", entries named "LEARNED_ABC" and "learned_abc" both match
     * and are both removed. Returns defaultVal when neither exists.
     */
    public static boolean getBooleanPrefCompat(String merchantMID, String key, boolean defaultVal) {
        Boolean result = null;
        String prefName = key + "_" + merchantMID;

        if (PairedDeviceStore.preferences().contains(prefName)) {
            result = PairedDeviceStore.getBoolean(prefName, defaultVal);
        }
        Map<String, ?> allMapBoolean = PairedDeviceStore.preferences().getAll();
        for (Map.Entry<String, ?> entry : allMapBoolean.entrySet()) {
            String entryKey = entry.getKey();
            if (entryKey.equalsIgnoreCase(prefName)) {
                if (result == null) {
                    // The exact-case value read above wins. Otherwise the first case-insensitive
                    // match is used, and it must hold a Boolean or the cast throws.
                    result = (Boolean) entry.getValue();
                }
                PairedDeviceStore.removeEntry(entryKey);
            }
        }
        return result == null ? defaultVal : result;
    }

    public static String getUrlWithQuery(HttpUrl url) {
        String path = url.encodedPath();
        String query = url.encodedQuery();

        if (query != null) {
            path += "?" + query;
        }

        return path;
    }

    /**
     * The comparison is case-sensitive, so "get" is treated as allowing a body.
     */
    public static boolean permitsRequestBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    /**
     * Copies decimalPlaces into a fresh percent format and attaches a watcher that reformats the
     * field as the user types.
     */
    public static void setDecimalFormatter(EditText dataView) {
        DecimalFormat formatter = getPercentFormat();
        formatter.setMaximumFractionDigits(decimalPlaces);
        formatter.setMinimumFractionDigits(decimalPlaces);
        AmountTextWatcher inputWatcher = new AmountTextWatcher(dataView, 2, PercentUtils.HUNDRED, 4, formatter);
        dataView.addTextChangedListener(inputWatcher);
    }

    /**
     * Each string needs at least four characters, each giving one flag: '1' means true, anything
     * else false. For example, "1010" gives true, false, true, false. A shorter string throws
     * StringIndexOutOfBoundsException.
     */
    public static List<LedSequence> toLedSequences(ArrayList<String> priorities) {
        List<LedSequence> ledList = new ArrayList<>();
        for (String led : priorities) {
            ledList.add(new LedSequence(led.charAt(0) == '1',
                    led.charAt(1) == '1',
                    led.charAt(2) == '1',
                    led.charAt(3) == '1'));
        }

        return ledList;
    }

    @SuppressWarnings("unchecked")
    public static <S extends PresenterState, P extends StatefulPresenter> S restoreState(P presenter, Bundle inState) {
        S state;
        try{
            Class<S> stateClass = getStateClass(presenter);
            String stateClassName = stateClass.getName();
            try {
                byte[] state_arr = inState.getByteArray(stateClassName);
                ByteArrayInputStream byteArrayBis = new ByteArrayInputStream(state_arr);
                ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayBis);
                state = (S) objectInputStream.readObject();
                objectInputStream.close();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            // The entry is removed only after a successful read, so a failed restore leaves it in
            // the bundle.
            inState.remove(stateClassName);
        } catch(Exception ex) {
            state = null;
        }

        return state;
    }

    @SuppressWarnings("unchecked")
    public static <S extends PresenterState, P extends StatefulPresenter> Class<S> getStateClass(P presenter) {
        Logger.LogLevel logLevel = Logger.LogLevel.DEBUG;

        try {
            Class[] interfaces = presenter.getState().getClass().getInterfaces();
            if (interfaces.length == 1) {
                return (Class<S>) interfaces[0];
            } else {
                String msg = "Cannot determine the Presenter's State Class type. More than 1 interface implemented by the State class.";
                Logger.log("BaseState", msg, logLevel);
            }
        } catch (Exception ex) {
            Logger.log("BaseState", "Cannot determine the Presenter's State Class type", logLevel);
        }

        return null;
    }

    /**
     * Returns a finished null-result task for an empty collection. A null element throws before
     * any listener is attached. Otherwise one CountDownListener, given the task count and the
     * returned task, is registered for success, failure and completion on every task, and it
     * decides when the returned task finishes.
     */
    public static Task<Void> whenAll(Collection<? extends Task<?>> tasks) {
        if (tasks.isEmpty()) {
            return CommonUtils.completedTask(null);
        } else {
            for (Task<?> task : tasks) {
                if (task == null) {
                    throw new NullPointerException("null tasks are not accepted");
                }
            }
            TaskImpl<Void> taskImpl = new TaskImpl<>();
            CountDownListener countDownListener = new CountDownListener(tasks.size(), taskImpl);
            for (Task<?> task : tasks) {
                task.addOnSuccessListener(TaskExecutors.DIRECT, countDownListener);
                task.addOnFailureListener(TaskExecutors.DIRECT, countDownListener);
                task.addOnCompleteListener(TaskExecutors.DIRECT, countDownListener);
            }
            return taskImpl;
        }
    }

    /**
     * Builds a task whose result is already set, so callers never wait on it.
     */
    public static <TResult> Task<TResult> completedTask(TResult result) {
        TaskImpl<TResult> task = new TaskImpl<>();
        task.setResult(result);
        return task;
    }

    /**
     * Dumps a generated message in text form by reflection. Fields are found through its declared
     * get, set and has methods; defaults are left out, and unknown fields are written by field
     * number.
     */
    public static void appendProtoFields(
            EnumMessage message, StringBuilder builder, int indentSize) {
        Map<String, Method> getters = new HashMap<>();
        Map<String, Method> setters = new HashMap<>();
        TreeSet<String> getterNames = new TreeSet<>();

        // Every declared method goes into setters by name, and zero-argument ones also go into
        // getters. For overloaded names, whichever method reflection lists last is kept.
        for (Method method : message.getClass().getDeclaredMethods()) {
            setters.put(method.getName(), method);
            if (method.getParameterTypes().length == 0) {
                getters.put(method.getName(), method);

                if (method.getName().startsWith("get")) {
                    getterNames.add(method.getName());
                }
            }
        }

        // TreeSet sorts the getter names, so fields are printed in alphabetical order of their
        // getters, not in field-number order.
        for (String getterString : getterNames) {
            String suffix = getterString.startsWith("get")
                    ? getterString.substring(3) : getterString;

            // List
            if (suffix.endsWith("List")
                    && !suffix.endsWith("OrBuilderList")
                    && !suffix.equals("List")) {
                // For example, getItemsList gives the suffix "ItemsList" and the name "items". The
                // getter must return exactly List to be treated as a repeated field.
                String name = suffix.substring(0, 1).toLowerCase() + suffix.substring(1, suffix.length() - 4);
                Method listMethod = getters.get(getterString);
                if (listMethod != null && listMethod.getReturnType().equals(List.class)) {
                    appendField(builder, indentSize, CommonUtils.toSnakeCase(name), GeneratedMessage.invokeGetter(listMethod, message));
                    continue;
                }
            }

            // Map
            if (suffix.endsWith("Map") && !suffix.equals("Map")) {
                // For example, getTagsMap gives "tags". Only a public, non-deprecated getter
                // returning exactly Map is printed as a map.
                String name = suffix.substring(0, 1).toLowerCase() + suffix.substring(1, suffix.length() - 3);
                Method mapMethod = getters.get(getterString);
                if (mapMethod != null
                        && mapMethod.getReturnType().equals(Map.class)
                        && !mapMethod.isAnnotationPresent(Deprecated.class)
                        && Modifier.isPublic(mapMethod.getModifiers())) {
                    appendField(builder, indentSize, CommonUtils.toSnakeCase(name), GeneratedMessage.invokeGetter(mapMethod, message));
                    continue;
                }
            }

            // Singular
            Method setter = setters.get("set" + suffix);
            // Singular fields are printed only when a matching setX method exists.
            if (setter == null) {
                continue;
            }

            // Skips getXBytes when getX exists, so a string field is printed once and not also as
            // raw bytes.
            if (suffix.endsWith("Bytes") && getters.containsKey("get" + suffix.substring(0, suffix.length() - 5))) {
                continue;
            }

            String name = suffix.substring(0, 1).toLowerCase() + suffix.substring(1);
            Method getter = getters.get("get" + suffix);
            Method hasMethod = getters.get("has" + suffix);

            if (getter == null) {
                continue;
            }

            Object getterValue = GeneratedMessage.invokeGetter(getter, message);
            if (hasMethod == null) {
                // without a has-method, default values are left out
                if (getterValue instanceof Boolean && !((Boolean) getterValue)) {
                    continue;
                } else if (getterValue instanceof Integer && ((Integer) getterValue == 0)) {
                    continue;
                } else if (getterValue instanceof Float && ((Float) getterValue == 0.0f)) {
                    continue;
                } else if (getterValue instanceof Double && ((Double) getterValue == 0.0)) {
                    continue;
                } else if (getterValue instanceof String && getterValue.equals("")) {
                    continue;
                } else if (getterValue instanceof ByteString && getterValue.equals(ByteString.EMPTY)) {
                    continue;
                } else if (getterValue instanceof EnumMessage && (getterValue == ((EnumMessage) getterValue).getDefaultValue())) {
                    continue;
                } else if ((getterValue instanceof Enum) && ((Enum) getterValue).ordinal() == 0) {
                    continue;
                }
            } else {
                // The has-method must return a Boolean; when it is false the field is left out
                // even if its getter returns a non-default value.
                if (!(Boolean) GeneratedMessage.invokeGetter(hasMethod, message)) {
                    continue;
                }
            }

            appendField(builder, indentSize, CommonUtils.toSnakeCase(name), getterValue);
        }

        if (message instanceof ExtendableMessage) {
            throw null;
        }

        // The field number is the tag shifted right by 3. For example, tag 0x1A is printed as
        // field "3". The tags and values arrays are parallel, with count entries used.
        UnknownFieldSet unknownFields = ((GeneratedMessage) message).unknownFields;
        if (unknownFields != null) {
            for (int i = 0; i < unknownFields.count; ++i) {
                int field = unknownFields.tags[i] >>> 3;
                appendField(builder, indentSize, String.valueOf(field), unknownFields.values[i]);
            }
        }
    }

    /**
     * Lists and maps are expanded into one entry per element under the same name. Each entry
     * starts on a new line indented by indentSize spaces.
     */
    public static void appendField(
            StringBuilder builder, int indentSize, String name, Object value) {
        if (value instanceof List) {
            for (Object v : (List) value) {
                appendField(builder, indentSize, name, v);
            }
            return;
        }

        if (value instanceof Map) {
            for (Object v : ((Map<?, ?>) value).entrySet()) {
                appendField(builder, indentSize, name, v);
            }
            return;
        }

        builder.append('\n');
        for (int i = 0; i < indentSize; ++i) {
            builder.append(' ');
        }
        builder.append(name);

        if (value instanceof String) {
            // Strings are re-encoded to UTF-8 and byte-escaped, so non-ASCII characters appear as
            // octal escapes. For example, "é" becomes "\303\251".
            builder.append(": \"")
                    .append(escapeBytes(ByteString.copyFromUtf8((String) value)))
                    .append('"');
        } else if (value instanceof ByteString) {
            builder.append(": \"").append(escapeBytes((ByteString) value)).append('"');
        } else if (value instanceof GeneratedMessage) {
            // Nested messages and map entries are printed as blocks indented two more spaces, and
            // their closing brace is aligned with the field name.
            builder.append(" {");
            CommonUtils.appendProtoFields((GeneratedMessage) value, builder, indentSize + 2);
            builder.append("\n");
            for (int i = 0; i < indentSize; ++i) {
                builder.append(' ');
            }
            builder.append("}");
        } else if (value instanceof Map.Entry) {
            builder.append(" {");
            Map.Entry<?, ?> entry = (Map.Entry) value;
            appendField(builder, indentSize + 2, "key", entry.getKey());
            appendField(builder, indentSize + 2, "value", entry.getValue());
            builder.append("\n");
            for (int i = 0; i < indentSize; ++i) {
                builder.append(' ');
            }
            builder.append("}");
        } else {
            // Any other value is printed with toString(), and a null value here throws.
            builder.append(": ").append(value.toString());
        }
    }

    /**
     * Escapes bytes in C style: named escapes for common control characters, quotes and backslash;
     * three-digit octal for other bytes outside 32 to 126; printable ASCII as is.
     */
    public static String escapeBytes(ByteString str) {
        StringBuilder builder = new StringBuilder(str.size());
        for (int i = 0; i < str.size(); i++) {
            byte b = str.byteAt(i);
            switch (b) {
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\t':
                    builder.append("\\t");
                    break;
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\'':
                    builder.append("\\'");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\007':
                    builder.append("\\a");
                    break;
                case '\b':
                    builder.append("\\b");
                    break;
                case '\f':
                    builder.append("\\f");
                    break;
                case 11:
                    builder.append("\\v");
                    break;

                default:
                    // non-printable bytes are written as octal escapes
                    if (b < 32 || b > 126) {
                        // The first octal digit takes bits 6 and 7, the second bits 3 to 5, and
                        // the last bits 0 to 2. For example, 0xE9 (233 = 3·64 + 5·8 + 1) becomes
                        // "\351".
                        builder.append('\\');
                        builder.append((char) (((b >>> 6) & 3) + 48));
                        builder.append((char) (((b >>> 3) & 7) + 48));
                        b = (byte) ((b & 7) + 48);
                    }

                    builder.append((char) b);
                    break;
            }
        }
        return builder.toString();
    }

    /**
     * Puts "_" before each upper-case letter and lower-cases it. For example, "firstName" gives
     * "first_name". A leading capital also gets an underscore: "Name" gives "_name".
     */
    public static String toSnakeCase(String str) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if (Character.isUpperCase(ch)) {
                builder.append("_");
            }
            builder.append(Character.toLowerCase(ch));
        }
        return builder.toString();
    }

    /**
     * Gets a new mutable message from the schema's default instance, parses fields from startPos
     * to endPos into it, then makes it immutable. The message goes into decodeResult.object, and
     * the end position is returned.
     */
    public static int parseMessage(MessageSchema parseMessage, byte[] data, int startPos, int endPos,
                                   int parseFlags, DecodeResult decodeResult) {
        MessageBuilder builder = (MessageBuilder) parseMessage;
        Object message = ((GeneratedMessage) builder.defaultInstance).dynamicMethod(4, null, null);
        int pos = builder.parseFields(message, data, startPos, endPos, parseFlags, decodeResult);
        builder.makeImmutable(message);
        decodeResult.object = message;
        return pos;
    }

    /**
     * Same loop as readRepeatedVarints, but for length-prefixed messages. A following tag that
     * differs is left unread for the caller.
     */
    public static int parseRepeatedMessage(
            MessageSchema<?> schema,
            int tag,
            byte[] data,
            int pos,
            int limit,
            RepeatedField<?> repeatedField,
            DecodeResult result)
            throws InvalidProtocolBufferException {
        int next = parseNestedMessage(schema, data, pos, limit, result);
        while (true) {
            ((List) repeatedField).add(result.object);

            if (next >= limit) {
                break;
            }

            int nextPos = CommonUtils.readVarint(data, next, result);
            if (tag != result.intValue) {
                break;
            }

            next = parseNestedMessage(schema, data, nextPos, limit, result);
        }
        return next;
    }

    /**
     * A single-byte length is read directly, and longer varints go to readVarintSlow. The length
     * must fit before limit, not merely before the end of data. The method returns pos plus length
     * whatever mergeFrom consumed.
     */
    public static int parseNestedMessage(
            MessageSchema schema, byte[] data, int position, int limit, DecodeResult result) throws InvalidProtocolBufferException {
        int pos = position + 1;
        int length = data[position];
        if (length < 0) {
            pos = CommonUtils.readVarintSlow(length, data, pos, result);
            length = result.intValue;
        }
        if (length < 0 || length > limit - pos) {
            throw InvalidProtocolBufferException.truncatedMessage();
        }

        Object message = schema.newInstance();
        int end = pos + length;
        schema.mergeFrom(message, data, pos, end, result);
        schema.makeImmutable(message);
        result.object = message;
        return end;
    }

    /**
     * The uid must own the com.google.android.gms package, and that package's signatures must pass
     * SignatureVerifier. When the first check with false fails, it is retried with true, which is
     * then accepted only if CertificateUtils.isReleaseSigned holds for the verifier's context.
     */
    public static boolean isVerifiedGoogleUid(Context context, int uid) {
        if (!isPackageOfUid(context, uid, "com.google.android.gms")) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo pkgInfo;
        try {
            pkgInfo = pm.getPackageInfo("com.google.android.gms", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            if (Log.isLoggable("UidVerifier", Log.DEBUG)) {
                Log.d("UidVerifier", "Package manager can't find google play services package, defaulting to false");
            }
            return false;
        }

        SignatureVerifier verifier = SignatureVerifier.getInstance(context);
        if (pkgInfo == null) {
            return false;
        }

        if (!SignatureVerifier.isGoogleSigned(pkgInfo, false)) {
            if (!SignatureVerifier.isGoogleSigned(pkgInfo, true)) {
                return false;
            }
            if (!CertificateUtils.isReleaseSigned(verifier.context)) {
                Log.w("GoogleSignatureVerifier", "Test-keys aren't accepted on this build.");
                return false;
            }
        }
        return true;
    }

    /**
     * Must run off the main thread, and the task must be a TaskImpl because its lock and completed
     * flag are read directly. Finished tasks return at once; otherwise the call blocks until the
     * listener fires or the timeout passes.
     */
    public static <TResult> TResult awaitTaskResult(Task<TResult> task, long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        CommonUtils.checkMainThread("Must not be called on the main application thread");
        CommonUtils.checkNotNullWithMessage(task, "Task must not be null");
        CommonUtils.checkNotNullWithMessage(timeUnit, "TimeUnit must not be null");

        boolean waitComplete;
        // The completed flag is read under the task's own lock, so the result read that follows
        // sees a fully finished task.
        synchronized (((TaskImpl) task).lock) {
            waitComplete = ((TaskImpl) task).completed;
        }

        if (waitComplete) {
            return CommonUtils.getTaskResult(task);
        } else {
            BlockingTaskListener waitListener = new BlockingTaskListener(null);
            task.addOnSuccessListener(TaskExecutors.DIRECT, waitListener);
            task.addOnFailureListener(TaskExecutors.DIRECT, waitListener);
            task.addOnCompleteListener(TaskExecutors.DIRECT, waitListener);
            // A false return from the latch means the timeout passed with the task still
            // unfinished.
            if (!waitListener.latch.await(timeout, timeUnit)) {
                throw new TimeoutException("Timed out waiting for Task");
            } else {
                return CommonUtils.getTaskResult(task);
            }
        }
    }

    /**
     * Success returns the result. A cancelled task throws CancellationException, and any other
     * failure is wrapped in ExecutionException with the task's exception as cause.
     */
    public static <TResult> TResult getTaskResult(Task<TResult> task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        } else if(((TaskImpl) task).cancelled) {
            throw new CancellationException("Task is already canceled");
        } else {
            throw new ExecutionException(task.getException());
        }
    }

    public static byte[] encodeBase64(byte[] bytes) {
        // Base64.DEFAULT wraps output into lines of 76 characters and ends it with a newline.
        return android.util.Base64.encode(bytes, android.util.Base64.DEFAULT);
    }

    public static String decodeBase64(byte[] encodedPayload) {
        // Decoded bytes become a String in the platform default charset, which is UTF-8 on
        // Android. Malformed Base64 throws IllegalArgumentException.
        return new String(android.util.Base64.decode(encodedPayload, android.util.Base64.DEFAULT));
    }

    /**
     * EXIF orientation 6 is rotated 90°, 8 is rotated 270° and 3 is rotated 180°. Mirrored
     * orientations are left as they are. Any error, including a missing orientation tag, is logged
     * and the bitmap is returned unrotated.
     */
    public static Bitmap rotateBitmapByExif(Bitmap bitmap, String filePath) {
        if (filePath == null || bitmap == null) return bitmap;
        try {
            ExifInterface ei = new ExifInterface(filePath);
            if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equals("6")) {
                bitmap = CommonUtils.rotateBitmap(bitmap, 90);
            } else if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equals("8")) {
                bitmap = CommonUtils.rotateBitmap(bitmap, 270);
            } else if (ei.getAttribute(ExifInterface.TAG_ORIENTATION).equals("3")) {
                bitmap = CommonUtils.rotateBitmap(bitmap, 180);
            }
        } catch (Exception ex) {
            Logger.logException(PaymentApplication.instance.appName, ex);
        }
        return bitmap;
    }

    /**
     * Returns a new rotated bitmap with filtering on. For 90° and 270° its width and height are
     * swapped. The source bitmap is left for the caller to manage.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotationAngle) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngle);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return rotatedBitmap;
    }

    /**
     * Follows 300, 301, 302 and 303 responses through the first Location header by calling itself
     * again, disconnecting each redirect response first. Other codes, including 307 and 308,
     * return the live connection. Null input or any exception returns null.
     */
    public static HttpURLConnection openConnectionFollowingRedirects(String url) {
        HttpURLConnection conn = null;
        if (url != null) {
            HttpURLConnection con = null;
            try {
                URL urlObj = new URL(url);
                con = (HttpURLConnection) urlObj.openConnection();
                con.connect();

                int reply = con.getResponseCode();
                switch (reply) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case 300:
                        Map<String, List<String>> headerMap = con.getHeaderFields();
                        con.disconnect();

                        List<String> list = headerMap.get("Location");
                        if (list != null) {
                            return openConnectionFollowingRedirects(list.get(0));
                        }
                        break;

                    default:
                        break;
                }
                conn = con;
            } catch (Exception ex) {
                Logger.logException(PaymentApplication.instance.appName, ex);
                if (con != null) {
                    con.disconnect();
                }
            }
        }

        return conn;
    }

    /**
     * Writes the id with 0xFFFF in the size half, so the size is read as a separate int, plus a
     * placeholder. It returns the position right after the placeholder, which finishWriteHeader
     * needs.
     */
    public static int writeHeaderStart(Parcel parcel, int index) {
        parcel.writeInt(index | -65536);
        parcel.writeInt(0);//Placeholder
        return parcel.dataPosition();
    }

    /**
     * Back-patches the placeholder four bytes before startPosition with the number of bytes
     * written since, then returns to the end. For example, if a string took 12 bytes, 12 is
     * written there.
     */
    public static void finishWriteHeader(Parcel parcel, int startPosition) {
        int endPosition = parcel.dataPosition();
        int size = endPosition - startPosition;
        parcel.setDataPosition(startPosition - 4);
        parcel.writeInt(size);
        parcel.setDataPosition(endPosition);
    }

    public static void writeBoolean(Parcel parcel, int index, boolean val) {
        writeHeader(parcel, index, 4);
        parcel.writeInt(val ? 1 : 0);
    }

    /**
     * A size below 65535 is packed into the high 16 bits. For example, id 3 with size 4 gives
     * 0x00040003. The id is OR-ed in unmasked, so it must fit in 16 bits.
     */
    public static void writeHeader(Parcel parcel, int index, int size) {
        if (size >= 65535) {
            parcel.writeInt(index | -65536);
            parcel.writeInt(size);
        } else {
            parcel.writeInt(index | (size << 16));
        }
    }

    public static void writeInt(Parcel parcel, int index, int val) {
        writeHeader(parcel, index, 4);
        parcel.writeInt(val);
    }

    /**
     * A null value with writeToParcel true writes a zero-size header, which readBundle turns back
     * into null. With false, nothing is written and the field is simply absent. writeString,
     * writeParcelable, writeBinder and writeParcelableArray use the same rule.
     */
    public static void writeBundle(Parcel parcel, int index, Bundle bundle, boolean writeToParcel) {
        if (bundle == null) {
            if (writeToParcel) {
                writeHeader(parcel, index, 0);
            }
        } else {
            int startIndex = writeHeaderStart(parcel, index);
            parcel.writeBundle(bundle);
            finishWriteHeader(parcel, startIndex);
        }
    }

    public static void writeString(Parcel parcel, int index, String value, boolean writeToParcel) {
        if (value == null) {
            if (writeToParcel) {
                writeHeader(parcel, index, 0);
            }
        } else {
            int startIndex = writeHeaderStart(parcel, index);
            parcel.writeString(value);
            finishWriteHeader(parcel, startIndex);
        }
    }

    public static void writeParcelable(Parcel parcel, int index, Parcelable parcelable, int flags, boolean writeToParcel) {
        if (parcelable == null) {
            if (writeToParcel) {
                writeHeader(parcel, index, 0);
            }
        } else {
            int startIndex = writeHeaderStart(parcel, index);
            parcelable.writeToParcel(parcel, flags);
            finishWriteHeader(parcel, startIndex);
        }
    }

    /**
     * The fixed 8-byte size matches what readLong checks with checkFixedSize.
     */
    public static void writeLong(Parcel parcel, int index, long value) {
        writeHeader(parcel, index, 8);
        parcel.writeLong(value);
    }

    /**
     * Double and Long keep their types under "value". Anything else is stored as its string form,
     * so Integer 5 becomes "5". A null value throws.
     */
    public static void putValue(Bundle bundle, Object value) {
        if (value instanceof Double) {
            bundle.putDouble("value", (Double) value);
        } else if (value instanceof Long) {
            bundle.putLong("value", (Long) value);
        } else {
            bundle.putString("value", value.toString());
        }
    }

    public static void writeBinder(Parcel parcel, int index, IBinder value, boolean writeToParcel) {
        if (value == null) {
            if (writeToParcel) {
                writeHeader(parcel, index, 0);
            }
        } else {
            int startIndex = writeHeaderStart(parcel, index);
            parcel.writeStrongBinder(value);
            finishWriteHeader(parcel, startIndex);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int index, T[] value, int flags, boolean writeToParcel) {
        if (value == null) {
            if (writeToParcel) {
                writeHeader(parcel, index, 0);
            }
        } else {
            int start = writeHeaderStart(parcel, index);
            int numValues = value.length;
            parcel.writeInt(numValues);

            for (int i = 0; i < numValues; ++i) {
                Parcelable item = (Parcelable) value[i];
                if (item == null) {
                    parcel.writeInt(0);
                } else {
                    writeSizedParcelable(parcel, item, flags);
                }
            }

            finishWriteHeader(parcel, start);
        }
    }

    /**
     * Writes a placeholder int, writes the item, then overwrites the placeholder with the item's
     * byte length. The result is a length prefix that a reader can use to skip the item.
     */
    public static <T extends Parcelable> void writeSizedParcelable(Parcel parcel, T item, int flags) {
        int startIndex = parcel.dataPosition();
        parcel.writeInt(1);
        int startIndexItem = parcel.dataPosition();
        item.writeToParcel(parcel, flags);
        int endIndex = parcel.dataPosition();
        parcel.setDataPosition(startIndex);
        parcel.writeInt(endIndex - startIndexItem);
        parcel.setDataPosition(endIndex);
    }

    // 20293 (0x4F45) marks the header of a whole object
    public static int beginObjectHeader(Parcel parcel) {
        return writeHeaderStart(parcel, 20293);
    }

    /**
     * Returns the position where the object ends. For a header 0xFFFF4F45 followed by size 40 read
     * at start 100, the end is 140, which must lie within dataSize.
     */
    public static int readObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        int size = readHeaderSize(parcel, header);
        int start = parcel.dataPosition();

        if ((header & 0xFFFF) != 20293) {
            throw new ParcelException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int end = size + start;
        // The check end < start catches an int overflow from a huge size.
        if (end < start || end > parcel.dataSize()) {
            throw new ParcelException("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    /**
     * Called after reading an object's fields, with the end position from readObjectHeader.
     * Stopping anywhere other than exactly that position throws.
     */
    public static void enforceNoOverread(Parcel parcel, int positionInParcel) {
        if (parcel.dataPosition() != positionInParcel) {
            throw new ParcelException("Overread allowed size end=" + positionInParcel, parcel);
        }
    }

    /**
     * For example, toStringHelper(point).add("x", 1).add("y", 2).toString() gives "Point{x=1,
     * y=2}".
     */
    public static ToStringHelper toStringHelper(Object obj) {
        return new ToStringHelper(obj);
    }

    public static boolean objectsEqual(Object a, Object b) {
        // Two nulls are equal; otherwise a's equals decides.
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Collects "name=value" strings in the order they are added and joins them after the object's
     * simple class name.
     */
    public final static class ToStringHelper {
        private final List<String> values;
        private final Object object;

        public ToStringHelper(Object object) {
            this.object = checkNotNull(object);
            this.values = new ArrayList<>();
        }

        public final ToStringHelper add(String fieldName, Object value) {
            // A null value prints as "null", but a null field name throws.
            this.values.add(checkNotNull(fieldName) + "=" + value);
            return this;
        }

        @Override
        public final String toString() {
            StringBuilder helperString = new StringBuilder(100).append(this.object.getClass().getSimpleName()).append('{');
            int valueCount = this.values.size();

            for (int valueIndex = 0; valueIndex < valueCount; ++valueIndex) {
                helperString.append(this.values.get(valueIndex));
                if (valueIndex < valueCount - 1) {
                    helperString.append(", ");
                }
            }

            return helperString.append('}').toString();
        }
    }

    /**
     * Null check that throws NullPointerException with a fixed message and otherwise returns its
     * argument, so it can be used inline.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }

        return reference;
    }

    /**
     * Like checkNotNull, but the message is any object passed through String.valueOf, so a null
     * message prints as "null".
     */
    public static <T> T checkNotNullWithMessage(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }

        return reference;
    }

    public static <T> T requireNonNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }

        return reference;
    }

    /**
     * Throws IllegalArgumentException rather than NullPointerException, for argument checks.
     */
    public static void checkArgumentNotNull(Object reference, String errorMessage) {
        if (reference == null) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgumentWithMessage(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkStateWithMessage(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> getBoxed(KClass<T> kClass) {
        Class clazz = ((ClassBasedDeclarationContainer) kClass).getJClass();
        if (!clazz.isPrimitive()) {
            return clazz;
        }
        switch (clazz.getName()) {
            case "double":
                clazz = Double.class;
                break;
            case "int":
                clazz = Integer.class;
                break;
            case "byte":
                clazz = Byte.class;
                break;
            case "char":
                clazz = Character.class;
                break;
            case "long":
                clazz = Long.class;
                break;
            case "void":
                clazz = Void.class;
                break;
            case "boolean":
                clazz = Boolean.class;
                break;
            case "float":
                clazz = Float.class;
                break;
            case "short":
                clazz = Short.class;
                break;
            default:
                break;
        }

        return clazz;
    }

    /**
     * Only IllegalAccessException is swallowed. IllegalArgumentException, for a wrong type or a
     * wrong target object, still propagates.
     */
    public static void setFieldQuietly(Field field, Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException ex) {
        }
    }

    /**
     * Rejects null and "" but accepts whitespace-only strings, since TextUtils.isEmpty only checks
     * length.
     */
    public static String checkNotEmpty(String input) {
        if (TextUtils.isEmpty(input)) {
            throw new IllegalArgumentException("Given String is empty or null");
        }

        return input;
    }

    public static String checkNotEmptyWithMessage(String input, Object msg) {
        if (TextUtils.isEmpty(input)) {
            throw new IllegalArgumentException(String.valueOf(msg));
        }

        return input;
    }

    /**
     * Builds a component that provides ComponentRegistrar, with no dependencies, whose factory is
     * made from the two given names.
     */
    public static Component<?> createProviderComponent(String tagName, String providerName) {
        ProviderArgs providerArgs = new ProviderArgs(tagName, providerName);
        Component.Builder builder = Component.builder(ComponentRegistrar.class);
        builder.type = 1;
        builder.factory(new ProviderComponentFactory(providerArgs));
        return builder.build();
    }

    /**
     * Like createProviderComponent, but declares a required Context dependency, which its factory
     * receives along with contextProvider.
     */
    public static Component<?> buildComponent(String tagName, ContextProvider<Context> contextProvider) {
        Component.Builder builder = Component.builder(ComponentRegistrar.class);
        builder.type = 1;
        builder.add(Dependency.required(Context.class));
        builder.factory(new ContextComponentFactory(tagName, contextProvider));
        return builder.build();
    }

    /**
     * Checks that the components form a valid graph. An interface whose key does not allow
     * multiple providers must have only one, and the links between components must have no cycle.
     * It throws IllegalArgumentException or DependencyException and returns nothing on success.
     */
    public static void resolveDependencyGraph(List<Component<?>> containerElements) {
        HashMap<ComponentKey, Set<ComponentNode>> nodeMap =
                new HashMap<>(containerElements.size());
        for (Component<?> component : containerElements) {
            ComponentNode scopedElement = new ComponentNode(component);
            for (Class<?> elementClass : component.providedInterfaces) {
                // Components are grouped by provided interface plus multiple flag, so a set-style
                // request and a single-value request for the same interface use different keys.
                ComponentKey key = new ComponentKey(elementClass, !component.allowsMultiple(), null);
                if (!nodeMap.containsKey(key)) {
                    nodeMap.put(key, new HashSet<>());
                }
                Set<ComponentNode> currentSet = nodeMap.get(key);
                // A second component under a key whose multiple flag is false fails at once.
                if (!currentSet.isEmpty() && !key.multiple) {
                    throw new IllegalArgumentException(
                            String.format("Multiple components provide %s.", elementClass));
                }
                currentSet.add(scopedElement);
            }
        }
        for (Set<ComponentNode> nodesWithSameInterface : nodeMap.values()) {
            for (ComponentNode node : nodesWithSameInterface) {
                for (Dependency dependency : node.component.dependencies) {
                    // only directly injected dependencies are linked
                    if (dependency.injection != 0) {
                        continue;
                    }
                    Set<ComponentNode> dependencyNodes =
                            nodeMap.get(new ComponentKey(dependency.interfaceClass, dependency.isSet(), null));
                    if (dependencyNodes == null) {
                        continue;
                    }
                    // linking each component to its providers
                    for (ComponentNode dependencyElement : dependencyNodes) {
                        node.dependents.add(dependencyElement);
                        dependencyElement.dependencies.add(node);
                    }
                }
            }
        }

        Set<ComponentNode> allNodes = new HashSet<>();
        for(Set<ComponentNode> nodesWithSameInterface : nodeMap.values()) {
            allNodes.addAll(nodesWithSameInterface);
        }

        // Peels nodes whose dependencies set is empty, removes each from the dependencies sets of
        // the nodes in its dependents set, and counts them. Nodes on a cycle never reach an empty
        // set, so the count stays short.
        int visited = 0;
        Set<ComponentNode> nodesWithNoDependencies = new HashSet<>();
        for(ComponentNode node : allNodes) {
            if (node.hasNoDependencies()) {
                nodesWithNoDependencies.add(node);
            }
        }

        while(!nodesWithNoDependencies.isEmpty()) {
            ComponentNode node = nodesWithNoDependencies.iterator().next();
            nodesWithNoDependencies.remove(node);
            ++visited;

            for (ComponentNode dependentNode : node.dependents) {
                dependentNode.dependencies.remove(node);
                if (dependentNode.hasNoDependencies()) {
                    nodesWithNoDependencies.add(dependentNode);
                }
            }
        }

        // On a short count, every node still linked on both sides is reported as part of a cycle.
        if(visited != containerElements.size()) {
            List<Component<?>> componentsWithCycle = new ArrayList<>();
            // find all nodes with dependencies
            for (ComponentNode node : allNodes) {
                if (!node.hasNoDependencies() && !node.dependents.isEmpty()) {
                    componentsWithCycle.add(node.component);
                }
            }

            throw new DependencyException(componentsWithCycle);
        }
    }

    /**
     * Only when loggingEnabled, adds the message to the crash log; Crashlytics stamps each line
     * with the time elapsed since the crash report started.
     */
    public static void logLatency(String message) {
        if (loggingEnabled) {
            FirebaseCrashlytics.getInstance().log(message);
        }
    }

    /**
     * A single worker with an unbounded queue runs tasks one at a time, in submission order.
     * DiscardPolicy therefore only drops tasks submitted after shutdown. The unconfigurable
     * wrapper stops callers from casting back to resize the pool.
     */
    public static ExecutorService newCrashlyticsExecutor(String name) {
        AtomicLong atomicLong = new AtomicLong(1L);
        NamedThreadFactory threadFactory = new NamedThreadFactory(name, atomicLong);
        ThreadPoolExecutor.DiscardPolicy discardPolicy = new ThreadPoolExecutor.DiscardPolicy();
        ExecutorService executorService = Executors.unconfigurableExecutorService(
                new ThreadPoolExecutor(
                        1,
                        1,
                        0L,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        threadFactory,
                        discardPolicy));
        // Every call registers a new JVM shutdown hook that receives this executor, its name and a
        // two-second value.
        Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownHook(name, executorService, 2L,
                TimeUnit.SECONDS), "Crashlytics Shutdown Hook for " + name));
        return executorService;
    }

    /**
     * Read by logLatency. While false, nothing is sent to the crash log.
     */
    public static boolean loggingEnabled;
    /**
     * The application context that instantAppCache was computed for. A different context forces
     * the value to be recomputed.
     */
    public static Context appContext;
    public static Boolean watchCache;
    public static Boolean cnGoogleCache;
    public static Boolean instantAppCache;
    public static ReaderConfig sharedService;
    public static Boolean unusedFlag;
    public static String unusedString;

    /**
     * Runs the supplier normally first. On SecurityException, it runs it again with the calling
     * identity cleared, and restores the identity in finally. The supplier may run twice, so any
     * side effects may repeat.
     */
    public static <V> V runWithCallingIdentity(Supplier<V> supplier) {
        try {
            return supplier.get();
        } catch (SecurityException e) {
            long identity = Binder.clearCallingIdentity();
            try {
                return supplier.get();
            } finally {
                Binder.restoreCallingIdentity(identity);
            }
        }
    }

    /**
     * getIdentifier returns 0 when no string resource has that name, and that case returns null,
     * as does a lookup that fails with NotFoundException.
     */
    public static final String getStringByName(String name, Resources resources, String packageName) {
        int identifier = resources.getIdentifier(name, "string", packageName);
        if (identifier != 0) {
            try {
                return resources.getString(identifier);
            } catch (Resources.NotFoundException e) {
            }
        }
        return null;
    }

    /**
     * Returns the package that holds a known string resource, falling back to the app's own
     * package name when that resource is absent.
     */
    public static String getResourcePackageName(Context context) {
        try {
            return context.getResources().getResourcePackageName(R.string.common_google_play_services_unknown_issue);
        } catch (Resources.NotFoundException e) {
            return context.getPackageName();
        }
    }

    /**
     * API 18 is JELLY_BEAN_MR2.
     */
    public static boolean isAtLeastJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= 18;
    }

    /**
     * Takes the field's header value, reads its size and moves past the field from the current
     * position without decoding it.
     */
    public static void skipParcelObject(Parcel parcel, int headerPosition) {
        int objectSize = readHeaderSize(parcel, headerPosition);
        parcel.setDataPosition(objectSize + parcel.dataPosition());
    }

    /**
     * Returns a three-state answer. For the three chip-based entry modes it is true only when
     * verification is Sign or PinAndSign; for any other entry mode it is null, not false, so
     * callers must check for null before unboxing.
     */
    public static Boolean isSignatureRequired(EntryMode context, CardholderVerification verifyMethod) {
        boolean byEMV = context == EntryMode.EMVContact || context == EntryMode.EMVContactless || context == EntryMode.SwipeEMVFail;
        return (byEMV ? ((verifyMethod == CardholderVerification.Sign ||
                verifyMethod == CardholderVerification.PinAndSign))
                : null);
    }

    /**
     * The order is fixed: new sale first, quick flow second when enabled, then history, catalog
     * and reporting in that order, and settings always last.
     */
    public static List<FragmentDescriptor> createNavigationItems(Context context, int newSaleLabel, Class newSaleScreen,
                                                     boolean hasFeatureCheckout, boolean hasFeatureHistory,
                                                     boolean hasFeatureCatalog, boolean hasFeatureReporting) {

        ArrayList<FragmentDescriptor> drawerItems = new ArrayList<>();

        drawerItems.add(0, new FragmentDescriptor(context.getString(newSaleLabel), R.drawable.newsale_default,
                "newsale", true, newSaleScreen));

        if (hasFeatureCheckout) {
            drawerItems.add(1, new FragmentDescriptor(context.getString(R.string.navigationdrawer_label_quickflow),
                    R.drawable.quickflow_default, "quickflow", true, QuickFlowCaptureFragment.class));
        }

        if (hasFeatureHistory) {
            drawerItems.add(new FragmentDescriptor(context.getString(R.string.navigationdrawer_label_history),
                    R.drawable.history_default, "history", true, HistoryFragment2.class));
        }

        if (hasFeatureCatalog) {
            drawerItems.add(new FragmentDescriptor(context.getString(R.string.navigationdrawer_label_catalog),
                    R.drawable.catalog_default, "catalog", true, CatalogFragment.class));
        }

        if (hasFeatureReporting) {
            drawerItems.add(new FragmentDescriptor(context.getString(R.string.navigationdrawer_label_reporting),
                    R.drawable.reporting_default, "reporting", false, ReportingFragment.class));
        }

        drawerItems.add(new FragmentDescriptor(context.getString(R.string.navigationdrawer_label_settings),
                R.drawable.settings_default, "settings", true, SettingsFragment.class));

        return drawerItems;
    }

    /**
     * Synchronized on the class so the cache and its context change together. A cached answer is
     * reused only for the same application context. On O and later the PackageManager decides;
     * earlier, the answer depends on whether the instant-apps runtime class can be loaded.
     */
    public static boolean isInstantApp(Context context) {
        synchronized (CommonUtils.class) {
            Context applicationContext = context.getApplicationContext();
            if (appContext != null && instantAppCache != null && appContext == applicationContext) {
                return instantAppCache;
            }
            instantAppCache = null;
            if (isAtLeastO()) {
                instantAppCache = applicationContext.getPackageManager().isInstantApp();
            } else {
                try {
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    instantAppCache = Boolean.TRUE;
                } catch (ClassNotFoundException e) {
                    instantAppCache = Boolean.FALSE;
                }
            }
            appContext = applicationContext;
            return instantAppCache;
        }
    }

    /**
     * Tints each non-null compound drawable, then sets the same four drawables again so the view
     * picks up the change. API 23 and later use the theme-aware getColor with a null theme.
     */
    public static void tintCompoundDrawables(TextView view, int colorRes) {
        if (view != null) {
            Drawable[] compoundDrawables = view.getCompoundDrawables();
            if (compoundDrawables != null) {
                for (int i = compoundDrawables.length - 1; i >= 0; i--) {
                    if (compoundDrawables[i] != null) {
                        Drawable drawable = compoundDrawables[i];
                        Resources resources = view.getResources();
                        DrawableCompat.setTint(drawable,
                                Build.VERSION.SDK_INT >= 23 ? resources.getColor(colorRes, null) : resources.getColor(colorRes));
                    }
                }
                view.setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], compoundDrawables[2],
                        compoundDrawables[3]);
            }
        }
    }

    /**
     * pairingInProgress is set before release and cleared at the end of initializeAudioJackReader, which runs
     * from the release callback. So the reader counts as busy for the whole switch.
     */
    public static void initReader(DeviceConfig readerManager, BluetoothReaderState state, Context context) {
        readerManager.pairingInProgress = true;
        logLatency("Release reader before initializing with supported AJ device types");
        readerManager.releaseReader(() -> initializeAudioJackReader(state, readerManager, context));
    }

    /**
     * Clears the current, auto-connect and connected readers first, so no earlier reader stays
     * attached while the audio-jack readers are set up.
     */
    public static void initializeAudioJackReader(BluetoothReaderState state, DeviceConfig readerManager, Context context) {
        state.setCurrentReader(null);
        state.setAutoConnectReader(null);
        state.connectedReader = null;
        state.connecting = false;
        readerManager.initReader(context.getApplicationContext(), ReaderRegistry.getAudioReaders(), ReaderCommType.AudioJack);
        readerManager.pairingInProgress = false;
    }

    /**
     * An empty or null title loads every product. Otherwise "queryBy_title" is passed as the
     * selection, with the title as its only argument.
     */
    public static CursorLoader createProductCursorLoader(Context context, String title, String sortOrder) {
        String selection;
        String[] selectionArgs;
        if (title != null && title.length() != 0) {
            selectionArgs = new String[]{title};
            selection = "queryBy_title";
        } else {
            selection = null;
            selectionArgs = null;
        }
        return new CursorLoader(context, RoamPayProvider.CONTENT_URI_PRODUCT, null, selection, selectionArgs, sortOrder);
    }

    public static void hideKeyboard(Context context, View view) {
        // With no view given, a new unattached View is used, and its window token is null.
        View target = view == null ? new View(context) : view;
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(target.getWindowToken(), 0);
    }

    public static void setBackgroundResource(Context context, View view, int drawableRes) {
        // Uses the theme-less getDrawable(int), so theme attributes in the drawable are not
        // resolved.
        view.setBackground(context.getResources().getDrawable(drawableRes));
    }

    public static boolean isSpecialErrorCode(String code) {
        // Compares against three fixed codes. A null code gives false, because equals is called on
        // the literals.
        return "4901".equals(code) || "5207".equals(code) || "5206".equals(code);
    }

    public static boolean isFlagSet(int flags) {
        // True exactly when the 0x200 bit is set. For example, 0x201 gives true and 0x1FF gives
        // false.
        return (flags & 0x200) == 512;
    }

    public static boolean isDf39Zero(Map<String, String> map) {
        // A null map or a missing key gives false; the value must be exactly "0000".
        return map != null && "0000".equals(map.get("DF39"));
    }
}
