package app.payment.tender;

import android.text.Spannable;

import app.roam.types.TenderType2;

/**
 * Receipt screen contract; its totals section is typed as CartTotalsView through ReceiptView2.
 */
public interface ReceiptView extends ReceiptView2<CartTotalsView>
{
	void showTenderType(TenderType2 tenderType);
	void showSummary(Spannable companyName
			, Spannable accountNumber
			, Spannable receiptType
			, Spannable customerEmail);
	void showFooter(Spannable text);
	void showMessage4(String message);
	void setStatusIcon(int statusIcon);
	void hideKeyboard2();
	void showTitle2(String transactionState);
}
