package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

/**
 * Track 1 (format B): "%B" PAN "^" NAME "^" YYMM service code, discretionary data "?".
 */
public class Track1Data extends BaseTrackData {

    /**
     * Parses the track from its ASCII bytes in hex. Null, or text without the two '^'
     * separators, gives null.
     */
    public static Track1Data parse(String hexTrack) {
        if (hexTrack == null) {
            return null;
        }
        String track = HexUtils.convertHexToString(hexTrack);
        if (track.startsWith("%")) {
            track = track.substring(1);
        }
        if (track.startsWith("B") || track.startsWith("b")) {
            track = track.substring(1);
        }
        String[] fields = track.split("\\^", -1);
        if (fields.length < 3) {
            return null;
        }
        Track1Data data = new Track1Data();
        data.cardNumber = fields[0].trim();
        data.cardHolderName = fields[1].trim();
        data.expirationDate = fields[2].length() >= 4 ? fields[2].substring(0, 4) : null;
        return data;
    }
}
