/*
 * Runs a keyed card-entry tender screen: four field rows (card number, expiry date, CVV, ZIP
 * code), each with a clickable label and an edit box, plus a total, a warning area and a next
 * button. The host activity must implement KeyedPaymentListener, and a SaleInputView presenter is
 * handed in through either attachPresenter overload. onActivityCreated looks up every view and
 * wires the clicks, so all view fields stay null until it has run. onResume passes the four edits
 * to the presenter and starts it; onPause does the same and then stops it. The presenter drives
 * the screen through the PaymentTenderView setters, and clicks come back through onClick.
 */
package app.payment.tender;

import static app.money.imaging.Logger.LogLevel.DEBUG;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import device.util.DeviceUtils;
import app.common.util.CommonUtils;
import app.roam.types.ServerRequest;
import app.money.imaging.Logger;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.ViewPresenter;

public final class KeyedPaymentFragment extends BaseTenderFragment2 implements View.OnClickListener, PaymentTenderView {
    /**
     * Adds no methods of its own; the cast in onAttach only needs the host to implement this
     * marker type.
     */
    public interface KeyedPaymentListener extends BaseTenderFragment2.TenderFragmentListener {}

    public static final String TAG = KeyedPaymentFragment.class.getSimpleName();

    /**
     * The same object as the inherited presenter field, kept under its narrower type so
     * SaleInputView methods can be called without casting.
     */
    public SaleInputView keyedPresenter;
    /**
     * Set from the host context in onAttach and cleared in onDetach, so it is only usable while
     * the fragment is attached.
     */
    public KeyedPaymentListener keyedListener;

    public TextView totalText;

    public HorizontalScrollView fieldScrollView;
    public ImageView cardTypeIcon;

    public LinearLayout cardNumberRow;
    public TextView cardNumberLabel;
    public EditText cardNumberEdit;

    public LinearLayout expDateRow;
    public TextView expDateLabel;
    public EditText expDateEdit;

    public LinearLayout cvvRow;
    public TextView cvvLabel;
    public EditText cvvEdit;

    public LinearLayout zipRow;
    public TextView zipLabel;
    public EditText zipEdit;

    public Button nextButton;
    public View unprocessedWarningView;
    public TextView unprocessedWarningLabel;

    /**
     * Both overloads store the one object in the base presenter field and in keyedPresenter;
     * anything that is not a SaleInputView fails the cast with a ClassCastException.
     */
    @Override public void attachPresenter(CheckoutView presenter) {
        SaleInputView inputPresenter = (SaleInputView) presenter;
        this.presenter = inputPresenter;
        keyedPresenter = inputPresenter;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        Logger.log(TAG, "onAttach", DEBUG);
        try {
            // The host context must implement the listener; otherwise the cast fails and is
            // rethrown below with a message naming the context.
            keyedListener = (KeyedPaymentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement " + KeyedPaymentListener.class);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        Logger.log(TAG, "onCreate", DEBUG);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger.log(TAG, "onCreateView", DEBUG);

        // The layout is inflated with no parent and without attaching, using the activity's
        // inflater rather than the one passed in; the fragment framework attaches the returned
        // view itself.
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.fragment_payment_tender_keyed, null, false);

        return view;
    }

    @Override public void onDetach() {
        super.onDetach();
        Logger.log(TAG, "onDetach", DEBUG);
        // Drops the sale's reply handler on detach, so a late reply reaches no detached screen.
        getPaymentConfig().unregisterEventHandler(ServerRequest.Sale);
        // Cleared after the handler is unregistered; onClick dereferences this field, so clicks
        // are only handled while attached.
        keyedListener = null;
    }

    @Override public void onPause() {
        super.onPause();
        Logger.log(TAG, "onPause", DEBUG);
        // Before stopping the presenter, hands it the same four edits in the same order as
        // onResume, but through a different set of bind methods.
        keyedPresenter.bindCodeField(cardNumberEdit);
        keyedPresenter.bindTaxField(expDateEdit);
        keyedPresenter.bindDiscountField(cvvEdit);
        keyedPresenter.bindPriceField(zipEdit);
        keyedPresenter.stop();
    }

    @Override public void onResume() {
        super.onResume();
        Logger.log(TAG, "onResume", DEBUG);
        keyedPresenter.bindQtyField(cardNumberEdit);
        keyedPresenter.bindNameField(expDateEdit);
        keyedPresenter.bindNoteField(cvvEdit);
        keyedPresenter.bindSearchField(zipEdit);
        // start runs only after all four bind calls, so the presenter already holds every edit
        // when it starts.
        keyedPresenter.start();
    }

    @Override public void attachPresenter(ViewPresenter presenter) {
        SaleInputView inputPresenter = (SaleInputView) presenter;
        this.presenter = inputPresenter;
        keyedPresenter = inputPresenter;
    }

    /**
     * Each PaymentTenderView setter below changes exactly one view: either its enabled state, its
     * visibility (VISIBLE or GONE, never INVISIBLE) or its text. The view each one touches is
     * fixed here, so moving a setter to another view changes what the presenter controls.
     */
    @Override public void setCheckVisible(boolean isVisible) {
        cardNumberEdit.setEnabled(isVisible);
    }

    @Override public void setOptionVisible(boolean isVisible) {
        cvvRow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override public void setNoteVisible(boolean isVisible) {
        zipRow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override public void setCardVisible(boolean isVisible) {
        zipEdit.setEnabled(isVisible);
    }

    @Override public void setEnabledState(boolean isVisible) {
        zipLabel.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override public void setTipVisible(boolean isVisible) {
        cvvEdit.setEnabled(isVisible);
    }

    @Override public void setSignatureVisible(boolean isVisible) {
        cardNumberRow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override public void setSubmitEnabled(boolean isEnabled) {
        expDateEdit.setEnabled(isEnabled);
    }

    @Override public void setLoading(boolean isVisible) {
        expDateRow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override public void setButtonsEnabled(boolean isEnabled) {
        nextButton.setEnabled(isEnabled);
    }

    @Override public void setInputEnabled(boolean isEnabled) {
        cvvLabel.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    @Override public void setSubtitle(String message) {
        cardNumberLabel.setText(message);
    }

    @Override public void setHint(String message) {
        expDateLabel.setText(message);
    }

    @Override public void setTitleText(String message) {
        cvvLabel.setText(message);
    }

    @Override public void setAmountText(String message) {
        zipLabel.setText(message);
    }

    /**
     * The int is handed straight to setImageResource, so callers must pass a drawable resource id.
     */
    @Override public void setColor(int color) {
        cardTypeIcon.setImageResource(color);
    }

    @Override public void setMessageResource(final int resourceId) {
        // The work runs inside a block passed to DeviceUtils.post2; the isAdded check stops it
        // from touching resources or views once the fragment is no longer added.
        DeviceUtils.post2(() -> {
            if (!isAdded()) return;

            // MAX_VALUE acts as a marker meaning no label was selected. If the id matches none of
            // 304 to 307, both stay at the marker and the scroll step below is skipped.
            int leftMargin = Integer.MAX_VALUE;
            int rightMargin = Integer.MAX_VALUE;

            // All four labels are first reset to gray with the normal background, so at most one
            // label ends up highlighted.
            cardNumberLabel.setTextColor(getResources().getColor(android.R.color.darker_gray));
            CommonUtils.setBackgroundResource(getActivity(), cardNumberLabel,
                    R.drawable.fragment_payment_tender_card_field_label_normal);

            expDateLabel.setTextColor(getResources().getColor(android.R.color.darker_gray));
            CommonUtils.setBackgroundResource(getActivity(), expDateLabel,
                    R.drawable.fragment_payment_tender_card_field_label_normal);

            cvvLabel.setTextColor(getResources().getColor(android.R.color.darker_gray));
            CommonUtils.setBackgroundResource(getActivity(), cvvLabel,
                    R.drawable.fragment_payment_tender_card_field_label_normal);

            zipLabel.setTextColor(getResources().getColor(android.R.color.darker_gray));
            CommonUtils.setBackgroundResource(getActivity(), zipLabel,
                    R.drawable.fragment_payment_tender_card_field_label_normal);

            // 304-307 select the card number, expiry date, CVV and ZIP code field
            if (304 == resourceId) {
                cardNumberLabel.setTextColor(getResources().getColor(R.color.text_default));
                leftMargin = cardNumberLabel.getLeft();
                rightMargin = cardNumberLabel.getRight();
                CommonUtils.setBackgroundResource(getActivity(), cardNumberLabel,
                        R.drawable.fragment_payment_tender_card_field_label_selected);
            } else if (305 == resourceId) {
                expDateLabel.setTextColor(getResources().getColor(R.color.text_default));
                leftMargin = expDateLabel.getLeft();
                rightMargin = expDateLabel.getRight();
                CommonUtils.setBackgroundResource(getActivity(), expDateLabel,
                        R.drawable.fragment_payment_tender_card_field_label_selected);
            } else if (306 == resourceId) {
                cvvLabel.setTextColor(getResources().getColor(R.color.text_default));
                leftMargin = cvvLabel.getLeft();
                rightMargin = cvvLabel.getRight();
                CommonUtils.setBackgroundResource(getActivity(), cvvLabel,
                        R.drawable.fragment_payment_tender_card_field_label_selected);
            } else if (307 == resourceId) {
                zipLabel.setTextColor(getResources().getColor(R.color.text_default));
                leftMargin = zipLabel.getLeft();
                rightMargin = zipLabel.getRight();
                CommonUtils.setBackgroundResource(getActivity(), zipLabel,
                        R.drawable.fragment_payment_tender_card_field_label_selected);
            }

            // Scroll the selected label into view
            if (leftMargin != Integer.MAX_VALUE && rightMargin != Integer.MAX_VALUE) {
                // The selected label's edges are compared with the current scroll offset. Example:
                // scrollX 0, scroll view right 600, label 550 to 700; 700 − 0 > 600, so the scroll
                // goes to 100. With scrollX 300 and a label at 100 to 250, 250 − 300 is not above
                // 600, but 100 < 300, so the scroll goes to 100.
                int leftX = fieldScrollView.getScrollX();
                int scrollPx = Integer.MIN_VALUE;

                if (rightMargin - leftX > fieldScrollView.getRight())
                    scrollPx = (rightMargin - fieldScrollView.getRight());
                else if (leftMargin < leftX) scrollPx = leftMargin;

                // Integer.MIN_VALUE means neither case applied, so no scroll is needed.
                if (scrollPx != Integer.MIN_VALUE) fieldScrollView.smoothScrollTo(scrollPx, 0);
            }
        });
    }

    @Override public void setProgress(int color) {
        cardNumberEdit.setTextColor(color);
    }

    @Override public void setTotalText(String message) {
        totalText.setText(message);
    }

    /**
     * The warning view is only ever made visible here; nothing in this fragment hides it again.
     */
    @Override public void showError(int stringResId) {
        unprocessedWarningLabel.setText(stringResId);
        unprocessedWarningView.setVisibility(View.VISIBLE);
    }

    @Override public void showSummary() {
        cvvEdit.requestFocus();
        // Each focus method pairs requestFocus with focusAndSelectEnd, so the cursor lands after
        // any text already in the field.
        focusAndSelectEnd(cvvEdit);
    }

    @Override public void showLoading() {
        cardNumberEdit.setText("");
    }

    @Override public void showConfirm() {
        expDateEdit.requestFocus();
        focusAndSelectEnd(expDateEdit);
    }

    @Override public void showKeypad() {
        cvvEdit.setText("");
    }

    @Override public void showCancel() {
        zipEdit.setText("");
    }

    @Override public void hideKeypad() {
        zipEdit.requestFocus();
        focusAndSelectEnd(zipEdit);
    }

    @Override public void clearInput() {
        expDateEdit.setText("");
    }

    @Override public void refresh() {
        cardNumberEdit.requestFocus();
        focusAndSelectEnd(cardNumberEdit);
    }

    @Override public String getScreenTitle(Context context) {
        return context.getString(R.string.paymentinputkeyed_title);
    }

    /**
     * Returns the result of keyedPresenter.onBack() unchanged.
     */
    @Override public boolean shouldHideToolbar() {
        if (keyedPresenter.onBack()) return true;
        else return false;
    }

    public final void focusAndSelectEnd(final EditText editText) {
        // A null Editable skips the deferred selection entirely.
        if (editText.getText() != null) {
            editText.postDelayed(new Runnable() {
                @Override public void run() {
                    // The text is read again when the runnable runs, 202 ms after posting, so the
                    // cursor goes to the end of whatever the field holds at that moment, not when
                    // it was posted.
                    editText.setSelection(editText.getText().length());
                }

            }, 202);
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        if (view != null) {
            int layoutId = R.id.paymentinputkeyed_container_cartitems;
            // The cart-items child fragment is shown only if this layout has the container view,
            // so layouts without it still work.
            if (view.findViewById(layoutId) != null) {
                showChildFragment(layoutId, TotalItemsFragment.newInstance(true, true), false);
            }

            totalText = (TextView) view.findViewById(R.id.paymentinput_textview_total);

            fieldScrollView = (HorizontalScrollView) view.findViewById(R.id.field_horizontalscrollview);
            cardTypeIcon = (ImageView) view.findViewById(R.id.image_cardtype);

            cardNumberRow = (LinearLayout) view.findViewById(R.id.row_cardnum);
            cardNumberLabel = (TextView) view.findViewById(R.id.field_label_cardnumber);
            cardNumberEdit = (EditText) view.findViewById(R.id.paymentcard_edittext_cardnumber);
            // Each label's click goes through ThrottledClickListener.wrap to this fragment's
            // onClick, which tells the labels apart by view id.
            cardNumberLabel.setOnClickListener(ThrottledClickListener.wrap(this));

            expDateRow = (LinearLayout) view.findViewById(R.id.row_cardexpdate);
            expDateLabel = (TextView) view.findViewById(R.id.field_label_cardexpdate);
            expDateEdit = (EditText) view.findViewById(R.id.paymentcard_edittext_expdate);
            expDateLabel.setOnClickListener(ThrottledClickListener.wrap(this));

            cvvRow = (LinearLayout) view.findViewById(R.id.row_cardcvv);
            cvvLabel = (TextView) view.findViewById(R.id.field_label_cardcvv);
            cvvEdit = (EditText) view.findViewById(R.id.paymentcard_edittext_cvv);
            cvvLabel.setOnClickListener(ThrottledClickListener.wrap(this));

            zipRow = (LinearLayout) view.findViewById(R.id.row_cardzipcode);
            zipLabel = (TextView) view.findViewById(R.id.field_label_cardzipcode);
            zipEdit = (EditText) view.findViewById(R.id.paymentcard_edittext_zipcode);
            zipLabel.setOnClickListener(ThrottledClickListener.wrap(this));

            unprocessedWarningView = view.findViewById(R.id.paymentinput_txn_wont_be_processed_warning);
            unprocessedWarningLabel = (TextView) view.findViewById(R.id.paymentinput_txn_wont_be_processed_warning_label);

            nextButton = (Button) view.findViewById(R.id.paymentinputkeyed_button_next);
            nextButton.setOnClickListener(ThrottledClickListener.wrap(this));
            CommonUtils.tintCompoundDrawables(nextButton, R.color.brand_primarys_foreground);
            // The next button starts disabled; only setButtonsEnabled(true) from the presenter
            // enables it.
            nextButton.setEnabled(false);
        }
    }

    @Override public void onClick(View v) {
        // Marks the clicked view as selected before dispatching; nothing in this method clears
        // that state.
        v.setSelected(true);

        int id = v.getId();
        // The host is told about every click before the id is checked, so it hears about it even
        // when no branch below matches.
        keyedListener.onUserInteraction();

        // Each label id and the next button map to one presenter call: card number to onCancel,
        // expiry to onSubmit, CVV to onFocus, ZIP to onNext, and the next button to clear. Any
        // other id only gets the selection and the listener notification.
        if (R.id.field_label_cardnumber == id) {
            keyedPresenter.onCancel();
        } else if (R.id.field_label_cardexpdate == id) {
            keyedPresenter.onSubmit();
        } else if (R.id.field_label_cardcvv == id) {
            keyedPresenter.onFocus();
        } else if (R.id.field_label_cardzipcode == id) {
            keyedPresenter.onNext();
        } else if (R.id.paymentinputkeyed_button_next == id) {
            keyedPresenter.clear();
        }
    }
}
