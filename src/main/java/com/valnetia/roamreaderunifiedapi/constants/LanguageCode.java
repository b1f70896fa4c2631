package com.valnetia.roamreaderunifiedapi.constants;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

/**
 * Cardholder prompt languages, sent to the reader as the two-letter ISO 639 code in ASCII hex.
 */
public enum LanguageCode {
    ENGLISH("en");

    private final String isoCode;

    LanguageCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getISO689CodeInHex() {
        return HexUtils.convertASCII2HexaDecimal(isoCode);
    }
}
