package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

/**
 * Track 2: ";" PAN "=" YYMM service code, discretionary data "?".
 */
public class Track2Data extends BaseTrackData {

    /**
     * Parses the track from its ASCII bytes in hex. Null, or text without '=', gives null.
     */
    public static Track2Data parse(String hexTrack) {
        if (hexTrack == null) {
            return null;
        }
        String track = HexUtils.convertHexToString(hexTrack);
        if (track.startsWith(";")) {
            track = track.substring(1);
        }
        int separator = track.indexOf('=');
        if (separator < 0) {
            return null;
        }
        Track2Data data = new Track2Data();
        data.cardNumber = track.substring(0, separator);
        String rest = track.substring(separator + 1);
        data.expirationDate = rest.length() >= 4 ? rest.substring(0, 4) : null;
        return data;
    }
}
