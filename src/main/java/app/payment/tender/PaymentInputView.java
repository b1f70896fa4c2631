/*
 * Lets a presenter drive an amount-entry screen: total, styled change text, warnings, next-button
 * state, input format, keyboard hiding and visibility.
 */
package app.payment.tender;

import android.graphics.Typeface;

import java.text.DecimalFormat;

public interface PaymentInputView extends ReceiptView2 {
   void showWarning(int messageId);

   void setNextEnabled(boolean isEnabled);

   void setTotal(String amount);

   void configureInput(DecimalFormat formatter, int keyboardActionType);

   void showAmount(String amount);

   void setChange(String amount, Typeface typeface, int color);

   void hideKeyboard();

   boolean isVisible();
}
