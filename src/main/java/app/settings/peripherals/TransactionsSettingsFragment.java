/*
 * Settings screen that shows and edits the transaction options held by the host's TerminalConfig:
 * suspend network alerts, tax, discount, tip, zip code and CVV checks, and signature capture.
 * onCreateView binds each row once, and only while the session is active. It hides rows whose
 * option is not included and whole groups left empty. onResume then calls updateViews to refresh
 * labels and toggle states. Toggle changes write straight into the option objects from
 * listener.getTransaction() and switch row clicks on or off. Row clicks open editor dialogs seeded
 * from getCurrentTransaction(). The host activity must implement TransactionsSettingsListener,
 * which onAttach enforces.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.allavik.player.android.threex.R;
import com.allavik.roampayx.library.views.RowClickableView;

import androidx.fragment.app.FragmentManager;

import app.common.text.util.StringUtils;
import app.common.util.CommonUtils;
import app.device.AnalyticsTracker;
import app.firsttimesetup.SessionManager;
import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.ThrottledClickListener;
import app.reader.ui.BaseFragment;
import app.settings.flags.ActiveFlag2;
import app.settings.flags.OptionState;
import app.settings.flags.variant.CountedFlags;
import app.settings.flags.variant.SwitchFlag;
import app.settings.flags.variant.TaggedFlags;
import app.settings.flags.variant.AmountFlags;
import app.settings.flags.variant.TimedFlags;
import app.settings.flags.variant.DimensionFlags;
import app.state.FlagState;
import app.terminal.config.TerminalConfig;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

public final class TransactionsSettingsFragment extends BaseFragment
                                                implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


  public interface TransactionsSettingsListener extends BaseFragment.ScreenHost {
    void setSuspendNetworkAlerts(boolean value);
  }

  /**
   * Assigned in onAttach from the host context; supplies the option objects that the rows read and
   * write.
   */
  public TransactionsSettingsListener listener;

  /**
   * Bound only when receiptConfig.initial is true in onCreateView; otherwise it stays null and its
   * row is hidden.
   */
  public CompoundButton suspendNetworkAlertsToggle;

  public CompoundButton zipcodeToggle;
  public CompoundButton cvvToggle;

  public View signatureRow;
  public CompoundButton signatureToggle;

  public View discountRow;
  public TextView discountTitle;
  public CompoundButton discountToggle;

  public View taxRow;
  public TextView taxTitle;
  public CompoundButton taxToggle;

  public View tipRow;
  public CompoundButton tipToggle;

  @Override public String getScreenTitle(Context context) {
    return context.getString(R.string.settings_transactions_title);
  }
  
  /**
   * Used by bindToggleRow for the zip code and CVV options. The new state is stored in selected
   * only when the option is editable, so a locked option keeps its value.
   */
  public static void applyDiscountToggle(OptionState cfgRecord, CompoundButton view, boolean isChecked) {
    if (cfgRecord.editable) {
      cfgRecord.selected = isChecked;
    }
  }

  /**
   * Shows and wires one zip code or CVV row. An included option gets its toggle set from
   * hasOption() and its arrow hidden, then either a change listener (editable) or a disabled
   * toggle, and the method returns true. An option that is not included hides the row and returns
   * false, leaving the toggle untouched. The results of both calls decide whether group2 is shown.
   */
  public final boolean bindToggleRow(OptionState record, CompoundButton toggle, RowClickableView row) {
    if (record.inclusive) {
      toggle.setChecked(record.hasOption());
      row.setArrowVisible(false);
      if (record.editable) {
        toggle.setOnCheckedChangeListener(
            (compoundButton, isChecked) -> applyDiscountToggle(record, compoundButton, isChecked));
      } else {
        toggle.setEnabled(false);
      }
      return true;
    } else {
      row.setVisibility(View.GONE);
      return false;
    }
  }

  /**
   * Refreshes every row from the current transaction settings on resume. It does nothing when
   * getReaderSettings().isLoggedIn() is false.
   */
  public void updateViews() {
    if (getReaderSettings().isLoggedIn()) {
      final AmountFlags tax = listener.getTransaction().getTax();
      // The label resource is a format string filled with tax.amount formatted as a percent.
      taxTitle.setText(String.format(getString(R.string.settings_transactions_rowlabel_tax),
          CommonUtils.formatPercent(tax.amount)));
      taxToggle.setChecked(tax.flagged);
      setRowClickable(taxRow, tax.flagged);
      final TaggedFlags discount = listener.getTransaction().getDiscount();
      if (discount.visible) {
        // A visible discount tag is parsed as a number and scaled to listener.getScale() decimals,
        // with listener.getRetryCount() passed as the rounding mode, then shown with the amount
        // format. For example, a tag of "5" with scale 2 becomes 5.00 before formatting. A tag
        // that is not numeric makes the BigDecimal constructor throw NumberFormatException.
        // Otherwise the tag is shown as a percent string.
        BigDecimal discountValue = new BigDecimal(discount.getTag()).setScale(
                listener.getScale(), listener.getRetryCount());
        discountTitle.setText(getString(R.string.settings_transactions_rowlabel_discount) + " ("
                + listener.getAmountFormat().format(discountValue) + ")");
      } else {
        discountTitle.setText(getString(R.string.settings_transactions_rowlabel_discount)
                              + " (" + CommonUtils.formatPercentString(discount.getTag()) + ")");
      }
      discountToggle.setChecked(discount.enabled4);
      setRowClickable(discountRow, discount.enabled4);
      final DimensionFlags tip = listener.getTransaction().getTips();
      tipToggle.setChecked(tip.enabled8);
      setRowClickable(tipRow, tip.enabled8);
      // Zip code and CVV are only re-read here; their listeners and visibility stay as
      // bindToggleRow left them.
      zipcodeToggle.setChecked(listener.getTransaction().getAvsVerification().hasOption());
      cvvToggle.setChecked(listener.getTransaction().getCvvVerification().hasOption());

      updateSignatureRow();
    }
  }

  /**
   * Binds the signature row and returns whether it ends up visible, which decides group3 in
   * onCreateView. When editable, the listener is attached before setChecked, so a changed state
   * fires onCheckedChanged. That call writes the same enabled6 value back and recomputes row
   * clicks. A locked option has its listener removed first, so setChecked causes no callback.
   */
  public final boolean updateSignatureRow() {
    final SwitchFlag signatureCapture = listener.getTransaction().getSignatureCapture();

    if (signatureCapture.inclusive) {
      if (signatureCapture.editable) {
        signatureToggle.setEnabled(true);
        signatureToggle.setOnCheckedChangeListener(this);
      } else {
        signatureToggle.setEnabled(false);
        signatureToggle.setOnCheckedChangeListener(null);
      }
      boolean amountsSet = signatureCapture.enabled6;
      signatureToggle.setChecked(amountsSet);
      updateSignatureClickable(amountsSet);
    } else {
      signatureRow.setVisibility(View.GONE);
    }

    // When the option is included, the result depends on the row's existing visibility, which this
    // method never sets to visible.
    return signatureRow.getVisibility() == View.VISIBLE;
  }

  /**
   * With signature capture on, the row gets a throttled click handler and becomes clickable only
   * when the contact or contactless small-ticket limit is included and either enabled or
   * discounted. For example, an included limit with both flags false, plus a contactless limit
   * that is not included, leaves the row unclickable with no handler. setClickable runs last
   * because setOnClickListener makes a view clickable, so the final value here decides.
   */
  public final void updateSignatureClickable(boolean signatureViewEnabled) {
    boolean smallTicketLimitsSet = false;
    View.OnClickListener onClickListener = null;

    if (signatureViewEnabled) {
      FlagState limit = getReaderSettings().getMerchantConfig().getSmallTicket();
      FlagState limitContactless = getReaderSettings().getMerchantConfig().getSmallTicketContactless();
      if ((limit.inclusive && (limit.enabled || limit.discounted)) ||
          (limitContactless.inclusive && (limitContactless.enabled || limitContactless.discounted))) {
        smallTicketLimitsSet = true;
        onClickListener = ThrottledClickListener.wrap(this);
      }
    } else {
      onClickListener = ThrottledClickListener.wrap(this);
    }
    signatureRow.setOnClickListener(onClickListener);
    signatureRow.setClickable(smallTicketLimitsSet);
  }

  /**
   * Routes each toggle by view id. Tax, discount, tip and signature values are written only when
   * their option is both enabled and editable, yet row clicks still follow isChecked even when the
   * write is skipped. Suspend network alerts writes receiptConfig.active directly, logs an
   * analytics event and tells the host.
   */
  @Override public void onCheckedChanged(CompoundButton toggle, boolean isChecked) {
    int id = toggle.getId();
    final TerminalConfig tx = listener.getTransaction();

    View row = null;
    if (id == R.id.toggle_suspendnetworkalerts) {
      AnalyticsTracker.logEvent(isChecked ? "Suspend_Network_Alerts_Enabled" : "Suspend_Network_Alerts_Disabled", null);
      tx.receiptConfig.active = isChecked;
      listener.setSuspendNetworkAlerts(isChecked);
    } else if (id == R.id.toggle_tax) {
      final AmountFlags tax = tx.getTax();

      if (tax.enabled && tax.editable) {
        tax.flagged = isChecked;
      }
      row = taxRow;
    } else if (id == R.id.toggle_discount) {
      final TaggedFlags discount = tx.getDiscount();

      if (discount.enabled && discount.editable) {
        discount.enabled4 = isChecked;
      }
      row = discountRow;
    } else if (id == R.id.toggle_tip) {
      final DimensionFlags tip = tx.getTips();

      if (tip.enabled && tip.editable) {
        tip.enabled8 = isChecked;
      }
      row = tipRow;
    } else if (id == R.id.toggle_signature) {
      final SwitchFlag capture = tx.getSignatureCapture();

      if (capture.enabled && capture.editable) {
        capture.enabled6 = isChecked;
      }
      // Signature sets no row here; its clickability also depends on small-ticket limits, so it
      // goes through updateSignatureClickable instead.
      updateSignatureClickable(isChecked);
    }

    if (row != null) {
      setRowClickable(row, isChecked);
    }
  }

  /**
   * A null listener leaves the view's clickable flag as it was, but no handler runs for its
   * clicks.
   */
  public final void setRowClickable(View row, boolean isEnabled) {
    row.setOnClickListener(isEnabled ? ThrottledClickListener.wrap(this) : null);
  }

  /**
   * Opens the editor for the clicked row on the activity's fragment manager: DecimalInputDialog
   * for tax, ReaderFragment for discount, TipConfigDialog for tips and SmallTicketFragment for the
   * signature row.
   */
  @Override public void onClick(View view) {
    final int id = view.getId();
    BaseDialogFragment dialog;
    String key;
    FragmentManager fragmentManager;
    
    if (id == R.id.rpx5_settings_transactions_row_tax) {
      final AmountFlags taxInfo = getCurrentTransaction().getTax();
      dialog = new DecimalInputDialog();
      key = "customtax";
      Bundle arguments = new Bundle();
      arguments.putSerializable("argkey_taxamount", taxInfo.amount);
      dialog.setArguments(arguments);

      fragmentManager = (getActivity()).getSupportFragmentManager();
      dialog.show(fragmentManager, key);
    } else if (id == R.id.row_discount) {
      TaggedFlags disInfo = getCurrentTransaction().getDiscount();
      dialog = new ReaderFragment();
      key = "discount";
      Bundle arguments = new Bundle();
      try {
        // The discount config is Java-serialized into bytes, so the dialog receives a snapshot
        // rather than this object. 64 is only the starting buffer size. A serialization failure is
        // rethrown as an unchecked exception.
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream(64);
        ObjectOutputStream objectStream = new ObjectOutputStream(bytesStream);
        objectStream.writeObject(disInfo);
        objectStream.close();
        arguments.putByteArray("ARGKEY_DISCOUNT_CONFIG", bytesStream.toByteArray());
      } catch(Exception e){
        throw new RuntimeException(e);
      }

      dialog.setArguments(arguments);

      fragmentManager = (getActivity()).getSupportFragmentManager();
      dialog.show(fragmentManager, key);
    } else if (id == R.id.row_tip) {
      final DimensionFlags tipsInfo = getCurrentTransaction().getTips();
      dialog = new TipConfigDialog();
      key = "DIALOG_CONFIGURE_TIPS";
      Bundle arguments = new Bundle();
      arguments.putSerializable("ARGKEY_CONFIG", tipsInfo);
      dialog.setArguments(arguments);

      fragmentManager = (getActivity()).getSupportFragmentManager();
      dialog.show(fragmentManager, key);
    } else if (id == R.id.row_signature_capture) {
      TimedFlags smallTicket  = getCurrentTransaction().getSmallTicket();
      CountedFlags smallTicketContactless = getCurrentTransaction().getSmallTicketContactless();
      SmallTicketFragment smallTicketFragment = new SmallTicketFragment();
      Bundle arguments = new Bundle();
      String key_small_ticket_type = SmallTicketFragment.class.getName();
      // Both small-ticket limits travel together in one serialized TicketLimits, stored with
      // SmallTicketFragment's class name as the key.
      SmallTicketFragment.TicketLimits ticketLimits = new SmallTicketFragment.TicketLimits(smallTicket, smallTicketContactless);
      try {
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream(64);
        ObjectOutputStream objectStream = new ObjectOutputStream(bytesStream);
        objectStream.writeObject(ticketLimits);
        objectStream.close();

        arguments.putByteArray(key_small_ticket_type, bytesStream.toByteArray());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }

      smallTicketFragment.setArguments(arguments);

      fragmentManager = (getActivity()).getSupportFragmentManager();
      // Shown under the tag "discount", the same tag the discount dialog uses.
      smallTicketFragment.show(fragmentManager, "discount");
    }
  }

  /**
   * Inflates with no parent. While the session is inactive it returns the unbound layout, leaving
   * the row fields unassigned. mustDisplayRow records whether any row in a group is included.
   * group1 covers suspend alerts, tax, discount and tip; group2 covers zip code and CVV; group3
   * covers signature. An empty group is hidden, along with its header where one exists.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutInflater cloneInContext = getActivity().getLayoutInflater();
    View rootView = cloneInContext.inflate(R.layout.fragment_settings_transactions, null, false);

    if (!SessionManager.getInstance().active) {
      return rootView;
    }

    if (rootView != null) {
      ActiveFlag2 suspendAlerts = listener.getTransaction().receiptConfig;
      boolean mustDisplayRow = false;
      if (suspendAlerts.initial) {
        suspendNetworkAlertsToggle = rootView.findViewById(R.id.toggle_suspendnetworkalerts);
        suspendNetworkAlertsToggle.setChecked(suspendAlerts.active);
        suspendNetworkAlertsToggle.setOnCheckedChangeListener(this);
        RowClickableView suspendNetworkAlertsRow = rootView.findViewById(R.id.settings_transactions_row_suspendnetworkalerts);
        suspendNetworkAlertsRow.setArrowVisible(false);
        mustDisplayRow = true;
      } else {
        rootView.findViewById(R.id.settings_transactions_row_suspendnetworkalerts).setVisibility(View.GONE);
        rootView.findViewById(R.id.settings_transactions_row_suspendnetworkalerts_divider).setVisibility(View.GONE);
      }

      taxRow = rootView.findViewById(R.id.rpx5_settings_transactions_row_tax);
      final AmountFlags tax = listener.getTransaction().getTax();
      taxTitle = rootView.findViewById(R.id.title_tax);
      taxToggle = rootView.findViewById(R.id.toggle_tax);
      // Clicks are set from the flag before the visibility checks, so a hidden tax row still
      // carries a handler when tax is on.
      taxToggle.setChecked(tax.flagged);
      taxToggle.setContentDescription("settings_transactions_rowlabel_tax_switch");
      setRowClickable(taxRow, tax.flagged);
      if (!tax.inclusive) {
        taxRow.setVisibility(View.GONE);
        rootView.findViewById(R.id.rpx5_settings_transactions_row_tax_divider).setVisibility(View.GONE);
      } else {
        mustDisplayRow = true;
        if (tax.editable) {
          setRowClickable(taxRow, tax.flagged);
          taxToggle.setOnCheckedChangeListener(this);
        } else {
          // A locked tax that is on keeps its row handler; a locked tax that is off disables the
          // row.
          if (tax.flagged) {
            setRowClickable(taxRow, tax.flagged);
          } else {
            taxRow.setEnabled(false);
          }
          taxToggle.setEnabled(false);
        }
      }

      discountRow = rootView.findViewById(R.id.row_discount);
      discountTitle = rootView.findViewById(R.id.title_discount);
      final TaggedFlags discount = listener.getTransaction().getDiscount();
      discountToggle = rootView.findViewById(R.id.toggle_discount);
      discountToggle.setChecked(discount.enabled4);
      discountToggle.setContentDescription("settings_transactions_rowlabel_discount_switch");
      if (discount.inclusive) {
        mustDisplayRow = true;
        if (discount.editable) {
          setRowClickable(discountRow, discount.enabled4);
          discountToggle.setOnCheckedChangeListener(this);
        } else {
          // A locked discount disables both row and toggle and sets no row handler.
          discountRow.setEnabled(false);
          discountToggle.setEnabled(false);
        }
      } else {
        discountRow.setVisibility(View.GONE);
        rootView.findViewById(R.id.rpx5_settings_transactions_row_tax_divider).setVisibility(View.GONE);
      }

      tipRow = rootView.findViewById(R.id.row_tip);
      final DimensionFlags tips = listener.getTransaction().getTips();
      tipToggle = rootView.findViewById(R.id.toggle_tip);
      tipToggle.setChecked(tips.enabled8);
      tipToggle.setContentDescription("settings_transactions_rowlabel_tip_switch");
      if (tips.inclusive) {
        mustDisplayRow = true;
        if (tips.editable) {
          setRowClickable(tipRow, tips.enabled8);
          tipToggle.setOnCheckedChangeListener(this);
        } else {
          tipRow.setEnabled(false);
          tipToggle.setEnabled(false);
        }
      } else {
        rootView.findViewById(R.id.row_tip).setVisibility(View.GONE);
        rootView.findViewById(R.id.row_tip_divider).setVisibility(View.GONE);
      }

      final ViewGroup group1 = rootView.findViewById(R.id.rpx5_settings_transactions_group1);
      if (!mustDisplayRow) {
        group1.setVisibility(View.GONE);
      }

      // This assignment replaces the group1 result, so group2 starts fresh. zipcodeToggle is
      // assigned inside the argument list, so the field is set before bindToggleRow and the next
      // line use it.
      mustDisplayRow = bindToggleRow(listener.getTransaction().getAvsVerification(),
          zipcodeToggle = rootView.findViewById(R.id.toggle_zipcode),
          rootView.findViewById(R.id.avs_row));
      zipcodeToggle.setContentDescription("settings_transactions_rowlabel_zipcode_switch");

      // |= keeps group2 visible when either zip code or CVV is included.
      mustDisplayRow |= bindToggleRow(listener.getTransaction().getCvvVerification(),
          cvvToggle = rootView.findViewById(R.id.toggle_cvv),
          rootView.findViewById(R.id.cvv_row));
      cvvToggle.setContentDescription("settings_transactions_rowlabel_cvv_switch");

      final ViewGroup group2 = rootView.findViewById(R.id.rpx5_settings_transactions_group2);
      if (!mustDisplayRow) {
        group2.setVisibility(View.GONE);
        rootView.findViewById(R.id.fragment_settings_transactions_group2_header).setVisibility(View.GONE);
      }

      // Both views must be assigned before updateSignatureRow, which reads them.
      signatureRow = rootView.findViewById(R.id.row_signature_capture);
      signatureToggle = rootView.findViewById(R.id.toggle_signature);
      final boolean sigFlag = updateSignatureRow();
      signatureToggle.setContentDescription("settings_transactions_rowlabel_signaturecapture_switch");
      final ViewGroup group3 = rootView.findViewById(R.id.rpx5_settings_transactions_group3);
      if (!sigFlag) {
        group3.setVisibility(View.GONE);
        rootView.findViewById(R.id.fragment_settings_transactions_group3_header).setVisibility(View.GONE);
      }
    }

    return rootView;
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      listener = (TransactionsSettingsListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(StringUtils.buildMessage(context, new StringBuilder(), " must implement ",
          TransactionsSettingsListener.class));
    }
  }

  /**
   * Refreshes rows from the current options each time the screen resumes, after onCreateView has
   * bound the fields.
   */
  @Override public void onResume() {
    super.onResume();
    updateViews();
  }
}
