package com.valnetia.roamreaderunifiedapi.data;

import android.util.Base64;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

import java.util.EnumMap;
import java.util.List;

/**
 * The card fields read from one magnetic track (or its EMV equivalent).
 */
public abstract class BaseTrackData {

    protected String cardNumber;
    protected String cardHolderName;
    protected String expirationDate;

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * YYMM.
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    public String getCardLast4Digits() {
        return cardNumber == null || cardNumber.length() < 4 ? null : cardNumber.substring(cardNumber.length() - 4);
    }

    /**
     * Every digit but the last four masked, e.g. "************1111".
     */
    public String getRedactedCardNumber() {
        if (cardNumber == null || cardNumber.length() < 4) {
            return null;
        }
        StringBuilder redacted = new StringBuilder();
        for (int i = 0; i < cardNumber.length() - 4; i++) {
            redacted.append('*');
        }
        return redacted.append(getCardLast4Digits()).toString();
    }

    /**
     * Packs the reader-encrypted card data the same way the audio swiper's encrypted track is
     * packed: "$", the format id, the redacted card number, "$", then the Base64 of the encrypted
     * bytes. The result goes under Parameter.EncryptedTrack.
     */
    public static void addPackEncryptedTrackData(EnumMap<Parameter, Object> responseInfo) {
        Object encrypted = responseInfo.get(Parameter.RoamEncryptedEMVdata);
        if (encrypted == null) {
            return;
        }
        Object formatId = responseInfo.get(Parameter.FormatID);
        Object redacted = responseInfo.get(Parameter.RedactedCardNumber);
        List<Byte> list = ByteUtils.hexString2ByteArrayList(encrypted.toString());
        if (list == null) {
            return;
        }
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        responseInfo.put(Parameter.EncryptedTrack, "$" + (formatId == null ? "" : formatId) + (redacted == null ? "" : redacted)
                + "$" + Base64.encodeToString(bytes, Base64.NO_WRAP));
    }
}
