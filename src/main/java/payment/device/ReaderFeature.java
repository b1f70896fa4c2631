package payment.device;

import payment.callback.DialogCallback;

import java.util.Calendar;

/**
 * The back-office gateway as the transaction manager and the reporting screen see it.
 */
public interface ReaderFeature {

    /**
     * Requests the transaction totals of each day from fromDate to toDate.
     */
    void getTransactionSummary(DialogCallback<String, String> ioCallback, Calendar fromDate, Calendar toDate);
}
