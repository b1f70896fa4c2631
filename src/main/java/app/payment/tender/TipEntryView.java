package app.payment.tender;

import java.math.BigDecimal;

/**
 * The cash tender's presenter contract: the amount received changes, and Next records the sale.
 */
public interface TipEntryView extends PaymentInputContract {

    void onAmountChanged(BigDecimal amount);

    void startCashSale();
}
