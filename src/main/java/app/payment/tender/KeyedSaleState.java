/*
 * Keeps the keyed entry's step, four completion flags and four field values as final fields set
 * once in the constructor. Each TransactionInfo getter returns exactly one of them, so the state
 * is read back through that interface and not through its field names.
 */
package app.payment.tender;

/**
 * Saved state of the keyed card entry: the step on screen, which fields are complete and what
 * they hold.
 */
public final class KeyedSaleState implements TransactionInfo {
    public final int step;
    public final boolean panComplete;
    public final boolean expiryComplete;
    public final boolean cvnComplete;
    public final boolean zipComplete;
    public final String pan;
    public final String expiry;
    public final String cvn;
    public final String zip;

    public KeyedSaleState(int step, boolean panComplete, boolean expiryComplete, boolean cvnComplete, boolean zipComplete,
                          String pan, String expiry, String cvn, String zip) {
        this.step = step;
        this.panComplete = panComplete;
        this.expiryComplete = expiryComplete;
        this.cvnComplete = cvnComplete;
        this.zipComplete = zipComplete;
        this.pan = pan;
        this.expiry = expiry;
        this.cvn = cvn;
        this.zip = zip;
    }

    /**
     * The step comes back through the tender type getter.
     */
    @Override
    public int getTenderType() {
        return step;
    }

    /**
     * The four boolean getters return, in order, the PAN, expiry, CVN and ZIP completion flags.
     */
    @Override
    public boolean isPartialAuth() {
        return panComplete;
    }

    @Override
    public boolean isSignatureRequired() {
        return expiryComplete;
    }

    @Override
    public boolean isRefundAllowed() {
        return cvnComplete;
    }

    @Override
    public boolean isOffline() {
        return zipComplete;
    }

    /**
     * The four string getters return, in order, the PAN, expiry, CVN and ZIP values.
     */
    @Override
    public String getReceiptNumber() {
        return pan;
    }

    @Override
    public String getCardType() {
        return expiry;
    }

    @Override
    public String getMerchantName() {
        return cvn;
    }

    @Override
    public String getTransactionId() {
        return zip;
    }
}
