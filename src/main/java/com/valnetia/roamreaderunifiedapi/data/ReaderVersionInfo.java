/*
 * Collects a reader's version record through the nested Builder and exposes it read-only. The
 * builder takes the hardware type up front and then any of the optional setters in any order, each
 * returning the builder for chaining. build copies every builder field into a new instance. Boot,
 * control, user and parameter file entries are wrapped in FileVersionInfo objects, while the
 * kernel, key, PED, serial and address values stay plain strings. Fields that are never set stay
 * null, except the two lists, which default to empty.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's version record: hardware type, file versions and, on newer readers, serial
 * number and Bluetooth address.
 */
public class ReaderVersionInfo {

    private final String hardwareType;
    private final FileVersionInfo bootFileVersion;
    private final FileVersionInfo controlFileVersion;
    private final String emvKernelVersion;
    private final String keyVersion;
    private final String pedVersion;
    private final String fontFileVersion;
    private final String productSerialNumber;
    private final String bluetoothMacAddress;
    private final List<FileVersionInfo> userFileVersions;
    private final List<FileVersionInfo> parameterFileVersions;

    /**
     * The lists are assigned, not copied. Each instance therefore shares its lists with the
     * builder it came from, and two builds from one builder share the same lists. The getters hand
     * out those same list objects, so a change made through one is seen by all.
     */
    private ReaderVersionInfo(Builder builder) {
        hardwareType = builder.hardwareType;
        bootFileVersion = builder.bootFileVersion;
        controlFileVersion = builder.controlFileVersion;
        emvKernelVersion = builder.emvKernelVersion;
        keyVersion = builder.keyVersion;
        pedVersion = builder.pedVersion;
        fontFileVersion = builder.fontFileVersion;
        productSerialNumber = builder.productSerialNumber;
        bluetoothMacAddress = builder.bluetoothMacAddress;
        userFileVersions = builder.userFileVersions;
        parameterFileVersions = builder.parameterFileVersions;
    }

    public String getHardwareType() {
        return hardwareType;
    }

    public FileVersionInfo getBootFileVersion() {
        return bootFileVersion;
    }

    public FileVersionInfo getControlFileVersion() {
        return controlFileVersion;
    }

    public String getEmvKernelVersion() {
        return emvKernelVersion;
    }

    public String getKeyVersion() {
        return keyVersion;
    }

    public String getPedVersion() {
        return pedVersion;
    }

    public String getProductSerialNumber() {
        return productSerialNumber;
    }

    public String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public List<FileVersionInfo> getUserFileVersions() {
        return userFileVersions;
    }

    public List<FileVersionInfo> getParameterFileVersions() {
        return parameterFileVersions;
    }

    /**
     * Only hardwareType is final and required. A setter called twice keeps the last value.
     */
    public static class Builder {
        private final String hardwareType;
        private FileVersionInfo bootFileVersion;
        private FileVersionInfo controlFileVersion;
        private String emvKernelVersion;
        private String keyVersion;
        private String pedVersion;
        private String fontFileVersion;
        private String productSerialNumber;
        private String bluetoothMacAddress;
        /**
         * Starts empty, so an instance built without userFileVersions or parameterFileVersions
         * returns an empty list rather than null.
         */
        private List<FileVersionInfo> userFileVersions = new ArrayList<>();
        private List<FileVersionInfo> parameterFileVersions = new ArrayList<>();

        public Builder(String hardwareType) {
            this.hardwareType = hardwareType;
        }

        /**
         * Wraps the raw entry in a FileVersionInfo at once, unlike the kernel, key and PED
         * setters, which store the string as given.
         */
        public Builder bootFileVersion(String entry) {
            bootFileVersion = new FileVersionInfo(entry);
            return this;
        }

        public Builder controlFileVersion(String entry) {
            controlFileVersion = new FileVersionInfo(entry);
            return this;
        }

        public Builder emvKernelVersion(String version) {
            emvKernelVersion = version;
            return this;
        }

        public Builder keyVersion(String version) {
            keyVersion = version;
            return this;
        }

        public Builder pedVersion(String version) {
            pedVersion = version;
            return this;
        }

        public Builder fontFileVersion(String entry) {
            fontFileVersion = entry;
            return this;
        }

        public Builder productSerialNumber(String serialNumber) {
            productSerialNumber = serialNumber;
            return this;
        }

        public Builder bluetoothMacAddress(String address) {
            bluetoothMacAddress = address;
            return this;
        }

        /**
         * Replaces the whole list rather than appending to it. The entries list must not be null,
         * since toFileVersions iterates over it.
         */
        public Builder userFileVersions(List<String> entries) {
            userFileVersions = toFileVersions(entries);
            return this;
        }

        public Builder parameterFileVersions(List<String> entries) {
            parameterFileVersions = toFileVersions(entries);
            return this;
        }

        public ReaderVersionInfo build() {
            return new ReaderVersionInfo(this);
        }

        /**
         * Builds a fresh list with one FileVersionInfo per entry, in the same order. An empty
         * input gives an empty list, and duplicate entries give duplicate objects.
         */
        private static List<FileVersionInfo> toFileVersions(List<String> entries) {
            List<FileVersionInfo> versions = new ArrayList<>();
            for (String entry : entries) {
                versions.add(new FileVersionInfo(entry));
            }
            return versions;
        }
    }
}
