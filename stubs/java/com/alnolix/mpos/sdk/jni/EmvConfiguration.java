// Stand-in for the payment gateway's EMV configuration that setup loads into a card reader (part of the NativeHelper stand-in).
package com.alnolix.mpos.sdk.jni;

import com.landicorp.emv.comm.api.StandInReader;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The card applications the gateway accepts (AID, partial-match indicator, label) and its
 * certification authority public keys: one RSA key per card scheme, made when the gateway starts,
 * each with its SHA-1 checksum over RID, index, modulus and exponent.
 */
final class EmvConfiguration {

    private static final String[][] SCHEMES = {
            {"A000000003", "VISA"}, {"A000000004", "MASTERCARD"}, {"A000000025", "AMEX"}, {"A000000152", "DISCOVER"}};
    private static List<PublicKey> keys;

    private EmvConfiguration() {
    }

    static List<ApplicationIdentifier> aids() {
        return Arrays.asList(
                new ApplicationIdentifier("A0000000031010", "01", "VISA CREDIT"),
                new ApplicationIdentifier("A0000000032010", "01", "VISA ELECTRON"),
                new ApplicationIdentifier("A0000000041010", "01", "MASTERCARD"),
                new ApplicationIdentifier("A00000002501", "00", "AMERICAN EXPRESS"),
                new ApplicationIdentifier("A0000001523010", "01", "DISCOVER"));
    }

    static synchronized List<PublicKey> publicKeys() {
        if (keys == null) {
            keys = new ArrayList<>();
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                for (String[] scheme : SCHEMES) {
                    RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
                    String modulus = hex(key.getModulus());
                    String exponent = hex(key.getPublicExponent());
                    String index = "01";
                    String checksum = ByteUtils.byteArray2HexString(MessageDigest.getInstance("SHA-1").digest(StandInReader.bytes(scheme[0] + index + modulus + exponent)));
                    keys.add(new PublicKey(scheme[0], index, modulus, exponent, checksum));
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return keys;
    }

    private static String hex(BigInteger value) {
        String text = value.toString(16).toUpperCase();
        return text.length() % 2 == 0 ? text : "0" + text;
    }
}
