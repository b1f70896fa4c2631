package com.alnolix.mpos.sdk.utils;

import android.os.Build;

import java.io.File;
import java.util.TimeZone;
import java.util.UUID;

/*
 * Provides paths, identifiers and platform information for native code.
 */
public abstract class NativeDelegate {

    /**
     * Returns the region ID of the current default zone, e.g. "Europe/Paris", not an offset.
     */
    public static String getDeviceTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Random type 4 UUID, a new value on each call, e.g. 36 characters with hyphens.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getClientOSVersion() {
        // No separator is added: release "13" gives "Android13".
        return "Android" + Build.VERSION.RELEASE;
    }

    public static String getApiVersion() {
        return "2.7.1.4";
    }

    /**
     * A null path or a missing file is ignored; the result of delete() is not checked.
     */
    public static void deleteFile(String filePath) {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Returns null when the file does not exist, so callers must check for null before unboxing. A
     * null path throws NullPointerException from the File constructor.
     */
    public static Long fileSize(String filePath) {
        File file = new File(filePath);
        if (file.exists())
            return file.length();
        else
            return null;
    }

    /**
     * Provide a unique identifier for this installation.
     *
     * @return UUID
     */
    public abstract String getInstallationIdentifier();

    /**
     * Provide location to save the database on the application.
     *
     * @return path
     */
    public abstract String getDatabasePath();

    /**
     * Provide location to read the firmware files to be updated on the Device.
     *
     * @return path
     */
    public abstract String getFirmwaresPath();
}
