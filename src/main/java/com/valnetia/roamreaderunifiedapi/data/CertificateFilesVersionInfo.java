/*
 * Immutable record filled through its nested Builder. Each builder setter stores one string and
 * returns the builder, so calls chain, and build copies all eleven values into public final fields
 * of a new object. The constructor is private, so build is the only way to get an instance. Fields
 * never set stay null and nothing is validated. The builder can be reused after build without
 * touching objects already built.
 */
package com.valnetia.roamreaderunifiedapi.data;

/**
 * Version names of the certificate files loaded in the reader.
 */
public class CertificateFilesVersionInfo {

    public final String flrcVersion;
    public final String fsrcVersion;
    public final String alrcVersion;
    public final String asrcVersion;
    public final String brcVersion;
    public final String ercVersion;
    public final String tarcVersion;
    public final String imsRootCa;
    public final String rkmsSigningCertificate;
    public final String rkmsEncryptionCertificate;
    public final String customerCertificate;

    /**
     * Copies every builder value at this moment, so later builder changes never reach this object.
     */
    private CertificateFilesVersionInfo(Builder b) {
        flrcVersion = b.flrcVersion;
        fsrcVersion = b.fsrcVersion;
        alrcVersion = b.alrcVersion;
        asrcVersion = b.asrcVersion;
        brcVersion = b.brcVersion;
        ercVersion = b.ercVersion;
        tarcVersion = b.tarcVersion;
        imsRootCa = b.imsRootCa;
        rkmsSigningCertificate = b.rkmsSigningCertificate;
        rkmsEncryptionCertificate = b.rkmsEncryptionCertificate;
        customerCertificate = b.customerCertificate;
    }

    public static class Builder {
        /**
         * All null until their setters are called, and build passes any null through unchanged.
         */
        private String flrcVersion, fsrcVersion, alrcVersion, asrcVersion, brcVersion, ercVersion, tarcVersion;
        private String imsRootCa, rkmsSigningCertificate, rkmsEncryptionCertificate, customerCertificate;

        public Builder flrcVersion(String v) { flrcVersion = v; return this; }

        public Builder fsrcVersion(String v) { fsrcVersion = v; return this; }

        public Builder alrcVersion(String v) { alrcVersion = v; return this; }

        public Builder asrcVersion(String v) { asrcVersion = v; return this; }

        public Builder brcVersion(String v) { brcVersion = v; return this; }

        public Builder ercVersion(String v) { ercVersion = v; return this; }

        public Builder tarcVersion(String v) { tarcVersion = v; return this; }

        public Builder imsRootCa(String v) { imsRootCa = v; return this; }

        public Builder rkmsSigningCertificate(String v) { rkmsSigningCertificate = v; return this; }

        public Builder rkmsEncryptionCertificate(String v) { rkmsEncryptionCertificate = v; return this; }

        public Builder customerCertificate(String v) { customerCertificate = v; return this; }

        /**
         * Can be called more than once; each call makes a separate snapshot of the current values.
         */
        public CertificateFilesVersionInfo build() {
            return new CertificateFilesVersionInfo(this);
        }
    }
}
