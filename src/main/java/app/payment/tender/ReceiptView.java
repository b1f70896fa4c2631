package app.payment.tender;

import android.text.Spannable;

import app.roam.types.TenderType2;

/**
 * The tip screen's contract: the preset, none and custom tip labels, the amounts before and after the tip, and
 * the tender the sale goes on to.
 */
public interface ReceiptView extends ReceiptView2
{
	void showState(TenderType2 tenderType);
	void showSummary(Spannable companyName
			, Spannable accountNumber
			, Spannable receiptType
			, Spannable customerEmail);
	void showFooter(Spannable text);
	void showMessage4(String message);
	void setStatusIcon(int statusIcon);
	void hideKeyboard2();
	void showAmountAfterTip(String transactionState);
}
