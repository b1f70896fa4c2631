package app.payment.tender;

/**
 * Saved state of the receipt screen: whether the chip card is out, the next payment to update and
 * the replies still awaited.
 */
public final class ReceiptState implements SaleTotals {
    public final boolean cardRemoved;
    public final int updateIndex;
    public final int pendingRequests;

    public ReceiptState(boolean cardRemoved, int updateIndex, int pendingRequests) {
        this.cardRemoved = cardRemoved;
        this.updateIndex = updateIndex;
        this.pendingRequests = pendingRequests;
    }

    @Override
    public boolean isEnabled() {
        return cardRemoved;
    }

    @Override
    public int getMaxItems() {
        return updateIndex;
    }

    @Override
    public int getCount() {
        return pendingRequests;
    }
}
