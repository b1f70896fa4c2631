package com.valnetia.roamreaderunifiedapi.data;

/**
 * A certification authority public key, all fields in hex.
 */
public class PublicKey {

    private final String rid;
    private final String caPublicKeyIndex;
    private final String modulus;
    private final String exponent;
    private final String checksum;

    public PublicKey(String rid, String caPublicKeyIndex, String modulus, String exponent, String checksum) {
        this.rid = rid;
        this.caPublicKeyIndex = caPublicKeyIndex;
        this.modulus = modulus;
        this.exponent = exponent;
        this.checksum = checksum;
    }

    public String getRID() {
        return rid;
    }

    public String getCAPublicKeyIndex() {
        return caPublicKeyIndex;
    }

    /**
     * RID, index, modulus length (two bytes) and modulus, exponent length (one byte) and exponent,
     * then the checksum.
     */
    public String getFormattedString() {
        return rid + caPublicKeyIndex
                + String.format("%04X", modulus.length() / 2) + modulus
                + String.format("%02X", exponent.length() / 2) + exponent
                + checksum;
    }
}
