/*
 * Mutable currency record holding an alphabetic code, a numeric code and a display symbol, with
 * plain getters and setters.
 */
package com.alnolix.mpos.sdk.data;

public class Currency {

    public String codeAlpha;
    public Integer codeNumeric;
    public String symbol;

    public Currency(String code, Integer iso, String symbol) {
        this.codeAlpha = code;
        this.codeNumeric = iso;
        this.symbol = symbol;
    }

    public String getCodeAlpha() {
        return codeAlpha;
    }

    /**
     * Unboxes codeNumeric, so a null value, whether it came from the constructor or from
     * setCodeNumeric(null), throws NullPointerException here.
     */
    public int getCodeNumeric() {
        return codeNumeric;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setCodeAlpha(String codeAlpha) {
        this.codeAlpha = codeAlpha;
    }

    public void setCodeNumeric(Integer codeNumeric) {
        this.codeNumeric = codeNumeric;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * The labels code and iso come from the constructor parameter names, not the field names.
     */
    @Override
    public String toString() {
        return "Currency{" +
                "code='" + codeAlpha + '\'' +
                ", iso=" + codeNumeric +
                ", symbol='" + symbol + '\'' +
                '}';
    }
}
