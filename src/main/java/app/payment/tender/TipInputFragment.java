/*
 * Shows the tip choice screen: three preset amounts, None and Custom, spread over two radio groups
 * that act as one selection, plus a done button. User choices go to the presenter through
 * selectTipOption, onCustomTipOpened and startSale. The presenter drives the view back through the
 * interface methods, which fill labels and check buttons or forward results and progress to the
 * host's TipInputListener. The presenter arrives through attachPresenter, is started in onResume
 * and stopped in onStop; the listener is taken from the activity in onActivityCreated.
 */
package app.payment.tender;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;
import app.roam.types.DisplayMessage;
import app.roam.types.TenderType2;

import java.util.Map;

public final class TipInputFragment extends BaseTenderFragment2 implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, ReceiptView {

  public RadioButton amount1Button;
  public RadioButton amount2Button;
  public RadioButton amount3Button;
  public RadioButton noneButton;
  public RadioButton customButton;
  public TextView amountAfterTipView;
  public TextView amountBeforeTipView;
  public TipInputListener listener;

  public RadioGroup amountsGroup;
  public RadioGroup otherGroup;
  /**
   * The same object as the base presenter field, kept with its concrete type so tip-specific calls
   * need no cast.
   */
  public CartTotalsView presenter2;

  @Override
  public void attachPresenter(CheckoutView view) {
    // The passed view must be a CartTotalsView, or the cast throws; both fields are set so that
    // base-class code and this class share one presenter.
    this.presenter2 = (CartTotalsView) view;
    this.presenter = presenter2;
  }

  @Override
  public String getScreenTitle(Context context) {
    return null;
  }

  public interface TipInputListener extends BaseFragment.ScreenHost {
    void onTipSelected(TenderType2 type);

    void onTipDone();

    void onTipError(String errorMessage);

    void onTipCancel();
  }

  public TipInputFragment() {
    super();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Cast without a check, so the activity must implement TipInputListener; every forwarding
    // method below relies on this field.
    this.listener = (TipInputListener) getActivity();
  }

  @Override
  public boolean shouldHideToolbar() {
    // attachPresenter must have run before back is handled, since presenter2 is not
    // null-checked here.
    return presenter2.isComplete();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Unlike onStop, this call is not null-checked, so attachPresenter must have run before the
    // fragment resumes.
    presenter2.start();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (presenter2 != null) {
      presenter2.stop();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_payment_tipinput, null, false);

    if (view != null) {

      Button doneButton = (Button) view.findViewById(R.id.tip_button_done);
      doneButton.setOnClickListener(ThrottledClickListener.wrap(this));

      CommonUtils.tintCompoundDrawables(doneButton, R.color.brand_primarys_foreground);

      amountAfterTipView = (TextView) view.findViewById(R.id.textView_amount_after_tip);
      amountBeforeTipView = (TextView) view.findViewById(R.id.textView_amount_before_tip);
      amount1Button = (RadioButton) view.findViewById(R.id.tip_button_amount1);
      amount2Button = (RadioButton) view.findViewById(R.id.tip_button_amount2);
      amount3Button = (RadioButton) view.findViewById(R.id.tip_button_amount3);
      noneButton = (RadioButton) view.findViewById(R.id.tip_button_amountNone);
      customButton = (RadioButton) view.findViewById(R.id.tip_button_amountcustom);


      amountsGroup = (RadioGroup) view.findViewById(R.id.radioGroup_amounts);
      otherGroup = (RadioGroup) view.findViewById(R.id.radioGroup_other);
      // Both groups are cleared before the listeners are attached, so the initial clearing reports
      // no selection to the presenter.
      amountsGroup.clearCheck();
      otherGroup.clearCheck();
      otherGroup.setOnCheckedChangeListener(this);
      amountsGroup.setOnCheckedChangeListener(this);
      // Custom is handled on click rather than on a check change, so a click reaches the presenter
      // even when Custom is already checked.
      customButton.setOnClickListener(ThrottledClickListener.wrap(this));

    }
    return view;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    if (R.id.radioGroup_amounts == group.getId()) {
      // The other group's listener is detached while that group is cleared; otherwise clearCheck
      // would call back here and report a second selection.
      otherGroup.setOnCheckedChangeListener(null);
      otherGroup.clearCheck();
      otherGroup.setOnCheckedChangeListener(this);
      // Maps the checked button to a preset index. Any other id, such as the -1 reported when the
      // group is cleared, stays -1, which means no tip.
      int itemIndex = -1;
      if (R.id.tip_button_amount1 == checkedId) {
        itemIndex = 0;
      } else if (R.id.tip_button_amount2 == checkedId) {
        itemIndex = 1;
      } else if (R.id.tip_button_amount3 == checkedId) {
        itemIndex = 2;
      }
      // A check can fire before a presenter is attached; in that case it is ignored.
      if (presenter2 == null) return;
      presenter2.selectTipOption(itemIndex);
    } else if (R.id.radioGroup_other == group.getId()) {
      amountsGroup.setOnCheckedChangeListener(null);
      amountsGroup.clearCheck();
      amountsGroup.setOnCheckedChangeListener(this);
      // Only None reports a selection from this group. Checking Custom just clears the presets,
      // and custom entry starts from onClick.
      if (R.id.tip_button_amountNone == checkedId) {
        if (presenter2 == null) return;
        presenter2.selectTipOption(-1);
      }
    }
  }

  @Override
  public void showMessage3(String message) {
    // The methods from here down are the view side of the presenter: some write into this screen's
    // views, and others pass progress, errors, selections and completion to the host activity.
    listener.showProgress(message);
  }

  @Override
  public void hideKeyboard2() {
    listener.onTipDone();
  }

  @Override
  public void showAmountAfterTip(String text) {
    amountAfterTipView.setText(text);
  }

  @Override
  public void setStatusIcon(int itemIndex) {
    // The presenter may call this when no view exists yet or any longer; in that case there is no
    // button to check.
    if (getView() == null) return;
    int resourceId;

    // This is the inverse of the mapping in onCheckedChanged, with 3 for custom. Both -1 and any
    // unknown index select None. Checking a button fires onCheckedChanged, so indices 0 to 2 and
    // -1 are reported back through selectTipOption.
    switch (itemIndex) {
      case 0:
        resourceId = R.id.tip_button_amount1;
        break;
      case 1:
        resourceId = R.id.tip_button_amount2;
        break;
      case 2:
        resourceId = R.id.tip_button_amount3;
        break;
      case 3:
        resourceId = R.id.tip_button_amountcustom;
        break;
      case -1:
      default:
        resourceId = R.id.tip_button_amountNone;
        break;
    }

    ((RadioButton) getView().findViewById(resourceId)).setChecked(true);
  }

  @Override
  public void showMessage4(String message) {
    amountBeforeTipView.setText(message);
  }

  @Override
  public void showSummary(Spannable amount1, Spannable amount2, Spannable amount3, Spannable none) {
    // The presenter supplies styled text for each preset and for None; BufferType.SPANNABLE keeps
    // that text as a Spannable so the spans survive.
    amount1Button.setText(amount1, TextView.BufferType.SPANNABLE);
    amount2Button.setText(amount2, TextView.BufferType.SPANNABLE);
    amount3Button.setText(amount3, TextView.BufferType.SPANNABLE);
    noneButton.setText(none, TextView.BufferType.SPANNABLE);
  }

  @Override
  public void showTitle(String error) {
    listener.onTipError(error);
  }

  @Override
  public void showState(TenderType2 tenderType) {
    listener.onTipSelected(tenderType);
  }

  @Override
  public void showFooter(Spannable footer) {
    // The custom button is set only in onCreateView, so a presenter call that arrives earlier is
    // skipped.
    if (customButton != null) {
      customButton.setText(footer);
    }
  }

  @Override
  public void onClick(View v) {
    // The two ids are distinct, so at most one branch runs per click.
    if (R.id.tip_button_amountcustom == v.getId()) {
      presenter2.onCustomTipOpened();
    }
    if (R.id.tip_button_done == v.getId()) {
      presenter2.startSale();
    }
  }

  @Override
  public void clear() {
    listener.hideProgress();
  }

  @Override
  public void showFields(Map params) {
    listener.handleResponse(params);
  }

  @Override
  public void showReceipt(DisplayMessage message, String data) {
    listener.sendRequest(message, data);
  }

  @Override
  public void onDone() {
    listener.onTipCancel();
  }

}
