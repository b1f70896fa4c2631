/*
 * Shows the review step of a payment: subtotal, tax, discount and total rows read from the host's
 * reader connection, plus a child cart list. Taps on Next, tax, discount and transaction info go
 * to PaymentReviewCallbacks. The single updateListener is registered on the reader connection from
 * onResume to onPause, so the totals redraw on each refresh. Pressing Next logs review analytics
 * when any tracked flag is set, finalizes the totals and then lets the host advance.
 */
package app.payment.tender;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.views.RowClickableView;

import app.common.text.StringUtils;
import app.common.util.CommonUtils;
import app.data.payment.PaymentTransaction;
import app.device.AnalyticsTracker;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.money.imaging.Logger;
import app.money.imaging.Logger.LogLevel;
import app.settings.flags.OrderCalculator.Totals;
import app.settings.flags.variant.AmountFlags;
import app.settings.flags.variant.TaggedFlags;

public final class PaymentReviewFragment extends BaseOrderSummaryFragment<CheckoutView>
    implements View.OnClickListener, CartView<CheckoutView> {
  public static final String TAG = PaymentReviewFragment.class.getSimpleName();

  public interface PaymentReviewCallbacks extends BaseFragment.ScreenHost{
    void onNextClicked();

    void onTaxClicked();

    void onDiscountClicked();

    void onTransactionInfoClicked();
  }

  /**
   * Set in onAttach and cleared in onDetach; every lifecycle use between those two assumes it is
   * present.
   */
  public PaymentReviewCallbacks callbacks;
  public boolean transactionInfoRequired;
  public TextView subtotalView;
  public TextView discountLabelView;
  public TextView discountView;
  public TextView totalView;
  public TextView taxLabelView;
  public TextView taxView;

  /**
   * Kept as one field so onPause removes the same instance that onResume added.
   */
  public final PaymentTransaction.RefreshListener updateListener = () -> {
    updateTotals();
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view =
        getActivity().getLayoutInflater().inflate(R.layout.fragment_payment_review, container, false);
    Logger.log(TAG, "onCreateView", LogLevel.DEBUG);
    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    Logger.log(TAG, "onAttach", LogLevel.DEBUG);
    try {
      callbacks = (PaymentReviewCallbacks) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(
          StringUtils.concat(context, new StringBuilder(), " must implement ", PaymentReviewCallbacks.class));
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    Logger.log(TAG, "onDetach", LogLevel.DEBUG);
    callbacks = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    callbacks.getReaderConnection().removeRefreshListener(updateListener);
  }

  @Override
  public void onResume() {
    super.onResume();
    callbacks.getReaderConnection().addRefreshListener(updateListener);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    final int itemId = menuItem.getItemId();

    if(itemId == android.R.id.home){
      getActivity().onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Logger.log(TAG, "onActivityCreated", LogLevel.DEBUG);

    final View view = getView();
    // Saved state takes priority over arguments. onSaveInstanceState stores the flag boxed, and
    // getBoolean can read it back because the stored value is a Boolean.
    final Bundle activeBundle = savedInstanceState == null ? getArguments() : savedInstanceState;
    if (activeBundle != null) {
      transactionInfoRequired = activeBundle.getBoolean("SAVEKEY_TRANSACTION_INFO_REQUIRED");
    }
    if (view == null) {
      // If the view is null there's no point trying to proceed
      return;
    }

    // The cart container exists only in some layouts. Landscape gets a CartItemsFragment without
    // arguments, so it stays out of edit mode; other orientations get TotalItemsFragment.
    if (null != view.findViewById(R.id.fragment_payment_review_cart_items_container)) {
      Fragment fragment;
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        fragment = new CartItemsFragment();
      } else {
        fragment = TotalItemsFragment.newInstance(false, false);
      }
      showChildFragment(R.id.fragment_payment_review_cart_items_container, fragment, false);
    }

    RowClickableView totalRow = (RowClickableView) view.findViewById(R.id.total_row);
    // The total and subtotal rows get no click listener here.
    totalRow.setArrowVisible(false);
    RowClickableView subtotalRow = (RowClickableView) view.findViewById(R.id.subtotal_row);
    subtotalRow.setArrowVisible(false);

    subtotalView = (TextView) view.findViewById(R.id.textView_subtotal);
    taxView = (TextView) view.findViewById(R.id.textView_tax);
    taxLabelView = (TextView) view.findViewById(R.id.textView_taxlabel);
    final View taxRow = view.findViewById(R.id.tax_row);
    // The tax row always gets the click listener, but it is hidden below when the reader's flag is
    // off.
    taxRow.setOnClickListener(ThrottledClickListener.wrap(this));
    discountLabelView = (TextView) view.findViewById(R.id.textView_discountlabel);
    discountView = (TextView) view.findViewById(R.id.textView_discount);
    final View discountRow = view.findViewById(R.id.discount_row);
    totalView = (TextView) view.findViewById(R.id.textView_total);

    view.findViewById(R.id.add_transaction_info_row).setOnClickListener(ThrottledClickListener.wrap(this));
    view.findViewById(R.id.add_transaction_info_row_with_borders).setVisibility(
        transactionInfoRequired ? View.VISIBLE : View.GONE);

    Button next = (Button) view.findViewById(R.id.paymentreview_button_next);
    next.setOnClickListener(ThrottledClickListener.wrap(this));
    CommonUtils.tintCompoundDrawables(next, R.color.brand_primarys_foreground);

    final TaggedFlags config = callbacks.getReaderConnection().terminalConfig;
    final View discountRowDivider = view.findViewById(R.id.discount_row_divider);
    // The discount row, with its divider, is shown and clickable only when the terminal config
    // enables it.
    if (config.enabled4) {
      discountRow.setVisibility(View.VISIBLE);
      discountRow.setOnClickListener(ThrottledClickListener.wrap(this));
      discountRowDivider.setVisibility(View.VISIBLE);
    } else {
      discountRow.setVisibility(View.GONE);
      discountRowDivider.setVisibility(View.GONE);
    }

    final AmountFlags tax = callbacks.getReaderConnection().reader;
    final View taxRowDivider = view.findViewById(R.id.tax_row_divider);
    // Tax row visibility follows the reader's flagged value, divider included.
    if (tax.flagged) {
      taxRow.setVisibility(View.VISIBLE);
      taxRowDivider.setVisibility(View.VISIBLE);
    } else {
      taxRow.setVisibility(View.GONE);
      taxRowDivider.setVisibility(View.GONE);
    }

    // The views are bound above, and updateListener is only added in onResume, which comes later,
    // so refreshes reach updateTotals only after these fields are set.
    updateTotals();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("SAVEKEY_TRANSACTION_INFO_REQUIRED", transactionInfoRequired);
  }

  @Override
  public String getScreenTitle(Context c) {
    return c.getResources().getString(R.string.paymentreview_title);
  }

  @Override
  public void onClick(View v) {
    final int id = v.getId();
    if (R.id.paymentreview_button_next == id) {
      final AnalyticsTracker analyticsTracker = AnalyticsTracker.INSTANCE;
      // The flags are Boolean objects unboxed for this test. AmountEntryFragment sets isApproved,
      // which is reported here as Tax_Changed.
      if (analyticsTracker.isOffline || analyticsTracker.isApproved || analyticsTracker.isManual) {
        final long elapsedMillis = System.currentTimeMillis() - analyticsTracker.transactionStartMillis;
        Bundle params = new Bundle();
        params.putString("Discount_Changed", analyticsTracker.isOffline.toString());
        params.putString("Tax_Changed", analyticsTracker.isApproved.toString());
        params.putString("Transaction_Notes_Added", analyticsTracker.isManual.toString());
        // Elapsed time runs from the tracker's transactionStartMillis to now and is reported as
        // the bucket string from formatTimeBucket.
        params.putString("Total_Transaction_Time", analyticsTracker.formatTimeBucket(elapsedMillis));
        analyticsTracker.analytics.logEvent("ReviewScreen_Interactions", params);
      }
      // Totals are finalized on the reader connection before the host is told to move on.
      callbacks.getReaderConnection().finalizeTotals();
      callbacks.onNextClicked();
    } else if (R.id.tax_row == id) {
      callbacks.onTaxClicked();
    } else if (R.id.discount_row == id) {
      callbacks.onDiscountClicked();
    } else if (R.id.add_transaction_info_row == id) {
      callbacks.onTransactionInfoClicked();
    }
  }

  public final void updateTotals() {
    // Reads every amount fresh from the reader connection on each call and formats it with the
    // host's formatAmount, so a refresh needs no cached state.
    taxView.setText(callbacks.formatAmount(callbacks.getReaderConnection().getCurrentTotal()));

    subtotalView.setText(callbacks.formatAmount(callbacks.getReaderConnection().getRequestedAmount()));

    totalView.setText(callbacks.formatAmount(callbacks.getReaderConnection().getApprovedAmount()));
    discountView.setText(callbacks.formatAmount(callbacks.getReaderConnection().getTipAmount()));

    String taxLabelText = getString(R.string.paymentreview_label_tax);
    final Totals result = callbacks.getReaderConnection().result;
    // With multiple tax rates the label gets the multiple-rates suffix; otherwise it gets
    // getRemainingAmount formatted as a percent. A null result counts as a single rate.
    if (result != null && result.multiRate) {
      taxLabelText += " (" + getString(R.string.paymentreview_label_multipletaxrates) + ")";
    } else {
      taxLabelText += " (" + CommonUtils.formatPercent(
          callbacks.getReaderConnection().getRemainingAmount()) + ")";
    }
    taxLabelView.setText(taxLabelText);
    final TaggedFlags terminalConfig = callbacks.getReaderConnection().terminalConfig;
    String discountLabel = terminalConfig.label;
    // An empty configured label falls back to the default discount string.
    if (TextUtils.isEmpty(discountLabel)) {
      discountLabel = getString(R.string.paymentreview_label_discount);
    }
    // When visible is false, the tag is appended as a percent. A label of Promo with tag 10
    // becomes Promo, then " (10", the percent-symbol string and a closing parenthesis.
    if (!terminalConfig.visible) {
      discountLabel += " (" + terminalConfig.getTag() + getString(R.string.common_symbol_percent) + ")";
    }
    discountLabelView.setText(discountLabel);

    showMessage(callbacks.getSessionId());
  }
}
