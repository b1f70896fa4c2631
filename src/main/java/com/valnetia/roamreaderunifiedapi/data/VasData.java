package com.valnetia.roamreaderunifiedapi.data;

/**
 * A loyalty pass read over VAS: the pass text and its two binary fields in hex.
 */
public class VasData {

    public final String terminalValue;
    public final String firstField;
    public final String virtualCard;

    public VasData(String terminalValue, String firstField, String virtualCard) {
        this.terminalValue = terminalValue;
        this.firstField = firstField;
        this.virtualCard = virtualCard;
    }
}
