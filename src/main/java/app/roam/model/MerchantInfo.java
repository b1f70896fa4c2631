package app.roam.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Holds merchant information.
 */
public final class MerchantInfo implements Serializable {

    /**
     * All fields are final and fixed when the object is built.
     */
    public final String tagDFEF;
    public final String tagDFF0;
    public final String merchantAddressLine2;
    public final String merchantCity;
    public final String merchantState;
    public final String merchantPostalCode;
    public final String tagDFD7;
    public final String tagDF8D;
    public final String tagDF8F;
    public final String tagDF40;
    public final String tagDFA5;
    public final String tagDF8E;
    public final String tagDF8B;

    /**
     * Instantiates the object from a key/value map. Each field is read from its fixed key;
     * missing keys leave the field null.
     *
     * @param response The map that the object fields are filled from
     */
    public MerchantInfo(Map<String, String> response) {
        // response must be non-null. Keys are exact and case-sensitive, so a "merchantCity" key
        // would leave merchantCity null.
        tagDFEF = response.get("DFEF");
        tagDFF0 = response.get("DFF0");
        merchantAddressLine2 = response.get("MerchantAddressLine2");
        merchantCity = response.get("MerchantCity");
        merchantState = response.get("MerchantState");
        merchantPostalCode = response.get("MerchantPostalCode");
        tagDFD7 = response.get("DFD7");
        tagDF8D = response.get("DF8D");
        tagDF8F = response.get("DF8F");
        tagDF40 = response.get("DF40");
        tagDFA5 = response.get("DFA5");
        tagDF8E = response.get("DF8E");
        tagDF8B = response.get("DF8B");
    }


}
