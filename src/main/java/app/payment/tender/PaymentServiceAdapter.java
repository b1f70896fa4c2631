/*
 * Holds the card reader, transaction manager, session manager, device config, sale and formatter
 * given at construction, plus an enabled flag. isReady asks the card reader whether it can print.
 * isTerminalReady reads the flagged value of the merchant's default printer. updateTransaction
 * passes the payment id and auth code unchanged to the transaction manager.
 */
package app.payment.tender;

import app.payment.CardReader;
import app.payment.DeviceConfig;
import app.payment.SessionManager;
import app.payment.TransactionManager2;
import app.data.payment.PaymentTransaction;

import java.text.DecimalFormat;

public class PaymentServiceAdapter implements SaleListener {
    public final CardReader apiClient;
    public final TransactionManager2 session;
    public final SessionManager config;
    public final DeviceConfig logger;
    public final PaymentTransaction processor;
    public final DecimalFormat formatter;
    public final boolean enabled;

    public PaymentServiceAdapter(CardReader apiClient,
                                 TransactionManager2 session,
                                 SessionManager config,
                                 DeviceConfig logger,
                                 PaymentTransaction processor,
                                 DecimalFormat formatter,
                                 boolean enabled) {
        this.apiClient = apiClient;
        this.session = session;
        this.config = config;
        this.logger = logger;
        this.processor = processor;
        this.formatter = formatter;
        this.enabled = enabled;
    }

    public boolean isReady() {
        return apiClient.canPrint();
    }

    public boolean isTerminalReady() {
        // Needs a merchant config and a default printer: if either call returns null, this throws
        // NullPointerException.
        return config.getMerchantConfig().getDefaultPrinter().flagged;
    }

    public void updateTransaction(String paymentId, String authCode) {
        session.updateTransaction(paymentId, authCode);
    }
}
