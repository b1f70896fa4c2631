/*
 * Presenter for keyed card entry on the pinpad. It takes every behavior from BaseTenderPresenter
 * except cancellation, where it aborts the card reader's transaction and records a latency marker.
 */
package app.payment.tender;

import android.content.Context;

import app.common.util.CommonUtils;
import app.data.payment.PaymentTransaction;
import app.payment.DeviceConfig;
import app.payment.SessionManager;
import app.payment.TransactionManager2;
import app.payment.TransactionProcessor;
import app.reader.ui.SessionState;

import java.text.DecimalFormat;

public final class KeyedPinpadPresenter extends BaseTenderPresenter implements PaymentView {
	@Override
	public void onCancel() {
		// The reader's transaction is aborted before the abort is logged.
		storage.abortTransactionWithCardReader();
		CommonUtils.logLatency("Abort Keyed On Pinpad transaction");
	}

	/**
	 * Every collaborator is passed unchanged to the base presenter; this class keeps no state of
	 * its own.
	 */
	public KeyedPinpadPresenter(Context context, PaymentTransaction payment, DecimalFormat currencyFormatter, boolean isCashOnly, boolean isPartialAuthEnabled, SessionManager session, DeviceConfig deviceConfig, TransactionProcessor processor, TransactionManager2 tman, SessionState state) {
		super(context, payment, currencyFormatter, isCashOnly, isPartialAuthEnabled, session, deviceConfig, processor, tman, state);
	}

}
