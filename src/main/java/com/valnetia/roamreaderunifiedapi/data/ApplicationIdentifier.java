package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

/**
 * A card application: its AID (hex), its match indicator (hex, may be empty) and its label.
 */
public class ApplicationIdentifier {

    private final String aid;
    private final String match;
    private final String applicationLabel;

    public ApplicationIdentifier(String aid, String match, String applicationLabel) {
        this.aid = aid;
        this.match = match;
        this.applicationLabel = applicationLabel;
    }

    /**
     * The AID in hex.
     */
    public String getAID() {
        return aid;
    }

    public String getApplicationLabel() {
        return applicationLabel;
    }

    /**
     * The AID list entry sent to the reader: AID length, AID, label length, label (ASCII hex),
     * then the match indicator; the same order the reader answers its AID list in. For example
     * AID "A0000000031010" with label "VISA" and match "01" gives "07A0000000031010045649534101".
     */
    public String getFormattedString() {
        String label = applicationLabel == null ? "" : HexUtils.convertASCII2HexaDecimal(applicationLabel);
        return String.format("%02X", aid.length() / 2) + aid
                + String.format("%02X", label.length() / 2) + label
                + (match == null ? "" : match);
    }
}
