package app.payment.tender;

import java.math.BigDecimal;

/**
 * Immutable amount together with a flag telling whether it is allowed.
 */
public final class AmountState implements AmountSource {

    /**
     * Both fields are final and set only by the constructor, and amount is stored as passed.
     */
    public final BigDecimal amount;
    public final boolean allowed;

    public AmountState(BigDecimal amount, boolean allowed) {
        this.amount = amount;
        this.allowed = allowed;
    }

    @Override
    public boolean isAllowed() {
        return allowed;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }
}
