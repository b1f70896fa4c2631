/*
 * Card-tender presenter that passes all construction state to BaseTenderPresenter and adds
 * card-specific queries. Cancelling aborts the transaction on the card reader, and the supports
 * methods test the configured entry modes. A null list of supported devices counts as supporting
 * nothing.
 */
package app.payment.tender;

import android.content.Context;
import android.content.res.Resources;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.payment.DeviceConfig;
import app.payment.SessionManager;
import app.payment.TransactionManager2;
import app.payment.TransactionProcessor;
import app.roam.types.EntryMode;
import app.data.payment.PaymentTransaction;
import app.reader.ui.SessionState;

import java.text.DecimalFormat;
import java.util.List;

public final class CardPaymentMethod
    extends BaseTenderPresenter
    implements ReversalView
{

    public
    CardPaymentMethod(
	Context	  context,
	PaymentTransaction transaction,
	DecimalFormat	   decimalFormat,
	boolean		   keyed,
	boolean		   refund,
	SessionManager	   sessionManager,
	DeviceConfig	   deviceConfig,
	TransactionProcessor	  transactionProcessor,
	TransactionManager2 txnMgr,
	SessionState	    sessionState)
    {
	super(	context, transaction, decimalFormat, keyed, refund,
		sessionManager, deviceConfig, transactionProcessor,
		txnMgr, sessionState);

    }

    @Override public void
    onCancel()
    {
	// storage is the TransactionProcessor held by the base presenter; the reader abort is
	// requested before the latency log entry is written.
	TransactionProcessor tr = storage;
	tr.abortTransactionWithCardReader();
	CommonUtils.logLatency("Abort Card transaction");
    }

    public String
    getRemoveCardLabel()
    {
	// The label is resolved through the context's resources, so it follows the active locale.
	Resources res = context.getResources();
	String Result =
	    res.getString(R.string.paymentinputcard_label_removecard);

	return (Result);
    }
    public boolean
    supportsEmvContact()
    {
	List<EntryMode> supportedDevices = config.getSupportedDevices();
	boolean Result = (
	    (supportedDevices != null) && 
	    supportedDevices.contains(EntryMode.EMVContact));
	return (Result);
    }

    public boolean
    supportsSwipe()
    {
	List<EntryMode> supportedDevices = config.getSupportedDevices();
	boolean Result = (
	    (supportedDevices != null) && 
	    supportedDevices.contains(EntryMode.Swipe));
	return (Result);
    }

    /**
     * True when either EMV contactless or magnetic-stripe contactless is listed. For example,
     * [Swipe, MSRContactless] gives true here but false for supportsEmvContact.
     */
    public boolean
    supportsContactless()
    {
	List<EntryMode> supportedDevices = config.getSupportedDevices();
	boolean Result = (
	    (supportedDevices != null) && 
	    (supportedDevices.contains(EntryMode.EMVContactless) ||
	     supportedDevices.contains(EntryMode.MSRContactless))
	    );
	return (Result);
    }
}
