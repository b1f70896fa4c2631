package com.valnetia.roamreaderunifiedapi.utils;

public class StringUtils {

    /**
     * Drops every character outside printable ASCII (0x20 to 0x7E), such as the NUL padding of
     * the reader's fixed-width fields.
     */
    public static String replaceNonASCIICharacters(String text) {
        return text == null ? null : text.replaceAll("[^\\x20-\\x7E]", "");
    }
}
