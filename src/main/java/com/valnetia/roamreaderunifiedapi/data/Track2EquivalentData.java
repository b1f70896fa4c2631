package com.valnetia.roamreaderunifiedapi.data;

/**
 * EMV track 2 equivalent data (tag 57): PAN digits, separator nibble 'D', YYMM, service code,
 * discretionary data, 'F' padding.
 */
public class Track2EquivalentData extends BaseTrackData {

    /**
     * Parses the hex nibbles. Null, or data without the 'D' separator, gives null.
     */
    public static Track2EquivalentData parse(String hexTrack) {
        if (hexTrack == null) {
            return null;
        }
        String track = hexTrack.toUpperCase();
        int separator = track.indexOf('D');
        if (separator < 0) {
            return null;
        }
        Track2EquivalentData data = new Track2EquivalentData();
        data.cardNumber = track.substring(0, separator);
        String rest = track.substring(separator + 1);
        data.expirationDate = rest.length() >= 4 ? rest.substring(0, 4) : null;
        return data;
    }
}
