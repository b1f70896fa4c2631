package app.device;

import app.data.payment.FieldRule;

import java.io.Serializable;
import java.math.BigDecimal;

public final class TransactionData implements Serializable {
    public String accountNumber;
    public String expiryDate;
    public String amount;
    public Boolean isValid;
    public String transactionId;
    public String merchantReference;
    public String currencyCode;

    /**
     * Checks that the quoted key, with whitespace removed, does not occur more than once
     * inside the specified String.
     *
     * @param key The key/attribute to look for.
     * @param ccProperties The String to look for the key/attribute on.
     *
     * @return True if the key occurs at most once. False otherwise.
     */
    public final boolean containsUniqueKey(String key, String ccProperties) {
        // Example: key "card number" becomes "\"cardnumber\":". An absent key also passes, because
        // both searches return -1.
        String normalizedKey = key.replaceAll("\\s", "");
        normalizedKey = '"' + normalizedKey + "\":";
        return (ccProperties.indexOf(normalizedKey) == ccProperties.lastIndexOf(normalizedKey));
    }

    /**
     * The result is cached in isValid until clear() resets it, so later changes to the fields are
     * not rechecked.
     */
    public boolean checkValid() {
        if (isValid == null) {
            boolean valid = FieldRule.isHyphenAlnum(accountNumber) && FieldRule.isAlphanumeric(expiryDate);
            if (valid) {
                // Exactly two decimals are required: "12.50" passes, while "12.5", "12" and ".50"
                // fail.
                boolean isAmountValid = amount != null && amount.matches("^[0-9]+\\.[0-9]{2}$");
                if (isAmountValid) {
                    DecimalRange decimalRange = new DecimalRange();
                    BigDecimal amountDecimal = null;
                    try {
                        amountDecimal = new BigDecimal(amount);
                    } catch (Exception e) {
                        // an unparsable amount leaves the data invalid
                    }
                    isAmountValid = amountDecimal != null && decimalRange.isWithinRange(amountDecimal);
                }
                valid = isAmountValid;
            }
            isValid = valid;
        }
        return isValid;
    }

    /**
     * transactionId, merchantReference and currencyCode are kept.
     */
    public void clear() {
        accountNumber = null;
        expiryDate = null;
        amount = null;
        isValid = null;
    }
}
