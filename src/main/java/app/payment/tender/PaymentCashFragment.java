/*
 * Builds the cash tender screen and acts as the passive view for a CashPaymentPresenter. Typed
 * amounts flow from the CurrencyEditText through amountListener to presenter5.onAmountChanged, and
 * the presenter writes back the total, the change, warnings and the next-button state through the
 * PaymentInputView methods. The presenter must be attached before the fragment resumes, since
 * onResume and onPause call start and stop on it and register or remove the listener. Next, from
 * either the button or the keyboard's next action, asks the presenter to start the cash sale.
 */
package app.payment.tender;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.views.CurrencyEditText;

import app.common.util.CommonUtils;
import app.money.imaging.Logger;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ViewPresenter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The cash tender fragment allows users to enter a payment amount and provides the user with the change due.
 */
public final class PaymentCashFragment extends BaseTenderFragment2 implements View.OnClickListener, PaymentInputView {

   public static final String TAG = PaymentCashFragment.class.getSimpleName();
   public CurrencyEditText receivedInput;
   public TextView changeView;
   public TextView totalView;
   public Button nextButton;
   public TextView warningLabel;
   public View warningView;

   /**
    * Holds the same object as the inherited presenter field, typed as CashPaymentPresenter for the
    * cash-specific calls.
    */
   public CashPaymentPresenter presenter5;
   /**
    * Kept as one instance so onPause can find and remove the same listener that onResume added.
    */
   public final CurrencyEditText.AmountChangeListener amountListener = new CurrencyEditText.AmountChangeListener() {
      @Override
      public void onAmountChanged(final BigDecimal amount) {
         presenter5.onAmountChanged(amount);
      }
   };

   @Override
   public void attachPresenter(final CheckoutView presenter) {
      // Both attachPresenter overloads require a CashPaymentPresenter and set presenter and
      // presenter5 to the same object.
      this.presenter = (CashPaymentPresenter) presenter;
      this.presenter5 = (CashPaymentPresenter) presenter;
   }

   @Override
   public void onPause() {
      super.onPause();
      Logger.log(TAG, "onPause", Logger.LogLevel.DEBUG);
      // Restores an unspecified soft input mode on leaving, undoing the resize mode set in
      // onResume.
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
      final List<CurrencyEditText.AmountChangeListener> listeners = receivedInput.amountChangeListeners;
      if (listeners != null) {
         // Removal by index drops a single registration, so each add made in onResume is matched
         // by one removal here.
         final int index = listeners.indexOf(amountListener);
         if (index >= 0) {
            receivedInput.amountChangeListeners.remove(index);
         }
      }
      presenter5.stop();
   }

   @Override
   public void onResume() {
      super.onResume();
      Logger.log(TAG, "onResume", Logger.LogLevel.DEBUG);
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      // The input may start without a listener list, so one is created before adding.
      if (receivedInput.amountChangeListeners == null) {
         receivedInput.amountChangeListeners = new ArrayList<>();
      }
      receivedInput.amountChangeListeners.add(amountListener);
      presenter5.start();
   }

   @Override
   public void attachPresenter(final ViewPresenter presenter) {
      this.presenter = (CashPaymentPresenter) presenter;
      this.presenter5 = (CashPaymentPresenter) presenter;
   }

   @Override
   public void showAmount(final String characters) {
      receivedInput.setText(characters);
   }

   @Override
   public void configureInput(final DecimalFormat formatter, final int keyboardActionType) {
      receivedInput.setCurrencyFormatter(formatter);
      receivedInput.setImeAction(keyboardActionType);
      // The locale is set to US regardless of the formatter passed or the device locale.
      receivedInput.setLocale(Locale.US);
   }

   @Override
   public String getScreenTitle(final Context context) {
      return context.getString(R.string.paymentinputcash_title);
   }

   /**
    * Answers with presenter5.isComplete(), so the toolbar hides exactly when the presenter reports
    * completion.
    */
   @Override
   public boolean shouldHideToolbar() {
      // Back resets the amount received; the screen itself closes.
      if (presenter5.isComplete()) {
         return true;
      }
      return false;
   }

   @Override
   public void setNextEnabled(final boolean isEnabled) {
      nextButton.setEnabled(isEnabled);
   }

   @Override
   public void setTotal(final String total) {
      totalView.setText(total);
   }

   @Override
   public void setChange(final String change, final Typeface typeFace, final int textColor) {
      changeView.setTypeface(typeFace);
      changeView.setTextColor(textColor);
      changeView.setText(change);
   }

   @Override
   public void showWarning(final int message) {
      warningLabel.setText(message);
      // The warning container is made visible here, and no code in this class hides it again.
      warningView.setVisibility(View.VISIBLE);
   }

   // View.OnClickListener implementation
   @Override
   public void onClick(final View v) {

      if (R.id.paymentcash_button_next == v.getId()) {
         presenter5.startCashSale();
      }
   }

   @Override
   public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      // Inflates with the activity's inflater and no parent rather than the supplied inflater and
      // container, so root layout params from the container are not applied; a null result is
      // returned with no views set up.
      final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_payment_tender_cash, null, false);
      if (view != null) {
         totalView = (TextView) view.findViewById(R.id.fragment_payment_cash_textview_total);
         receivedInput = (CurrencyEditText) view.findViewById(R.id.paymentcash_edittext_received);
         receivedInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               // Only the next action starts the sale, but returning true consumes every editor
               // action, so the keyboard's default handling never runs.
               if (actionId == EditorInfo.IME_ACTION_NEXT) {
                  presenter5.startCashSale();
               }
               return true;
            }
         });

         changeView = (TextView) view.findViewById(R.id.fragment_payment_cash_textview_change);
         nextButton = (Button) view.findViewById(R.id.paymentcash_button_next);
         warningView = view.findViewById(R.id.paymentinput_txn_wont_be_processed_warning);
         warningLabel = (TextView) view.findViewById(R.id.paymentinput_txn_wont_be_processed_warning_label);
         final View orderSummaryContainer =
                 view.findViewById(R.id.fragment_payment_cash_order_summary_container);
         // Only the next button is wrapped in ThrottledClickListener; the keyboard path calls
         // startCashSale directly.
         nextButton.setOnClickListener(ThrottledClickListener.wrap(this));


         CommonUtils.tintCompoundDrawables(nextButton, R.color.brand_primarys_foreground);

         // The order summary child is shown only in layouts that include its container.
         final boolean hasOrderSummary = (null != orderSummaryContainer);
         if (hasOrderSummary) {
            showChildFragment(
                    R.id.fragment_payment_cash_order_summary_container,
                    TotalItemsFragment.newInstance(true, true),
                    false);
         }
      }
      return view;
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setHasOptionsMenu(true);
   }

}
