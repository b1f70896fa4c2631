/*
 * Contract for a sale input screen over PaymentInputContract: it binds each editable field, from
 * price and tax to note and search, and exposes navigation, focus and clear actions.
 */
package app.payment.tender;

import android.widget.EditText;

public interface SaleInputView extends PaymentInputContract<PaymentTenderView, TransactionInfo> {
    boolean onBack();

    void onCancel();

    void onNext();

    void onSubmit();

    void bindPriceField(EditText view);

    void bindTaxField(EditText view);

    void bindDiscountField(EditText view);

    void bindQtyField(EditText view);

    void bindCodeField(EditText view);

    void bindNameField(EditText view);

    void bindNoteField(EditText view);

    void bindSearchField(EditText view);
    
    void onFocus();

    void clear();
    
}
