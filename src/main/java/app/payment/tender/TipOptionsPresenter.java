/*
 * Builds tip amounts and their button labels from three configured percentage rates applied to the
 * transaction's approved amount. getTipRate picks a rate by button index, computeTip turns a rate
 * into an amount with the given scale and rounding mode, and the label builders join a caption and
 * a formatted amount into one styled Spannable.
 */
package app.payment.tender;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

import com.allavik.player.android.threex.R;

import app.data.payment.PaymentTransaction;
import app.payment.TransactionProcessor;
import app.roam.model.ProductListLoader;
import app.settings.flags.variant.DimensionFlags;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class TipOptionsPresenter extends FormattedAmount implements PaymentTenderView2 {

  public final Context context;
  public final int scale;
  public final int roundingMode;
  public final TransactionProcessor tipProvider;
  public final DimensionFlags tipConfig;
  public final boolean tipEnabled;
  public final ProductListLoader paymentAmount;

  public TipOptionsPresenter(Context ctx, PaymentTransaction payment, DimensionFlags config, DecimalFormat formatter, int scale, int roundingMode, TransactionProcessor processor, boolean tipEnabled, ProductListLoader paymentAmount) {
    super(payment, formatter);
    this.tipConfig = config;
    this.context = ctx;
    this.scale = scale;
    this.roundingMode = roundingMode;
    this.tipProvider = processor;
    this.tipEnabled = tipEnabled;
    this.paymentAmount = paymentAmount;
  }

  @Override
  public String getLabel() {
    return formatter.format(item.getFinalAmount());
  }

  /**
   * With isCustom set, the argument is already an amount and is only rescaled; otherwise it is
   * treated as a rate and run through computeTip. The caption is the custom label plus three
   * spaces, and both halves get the same style span.
   */
  public Spannable buildCustomTipLabel(boolean isCustom, BigDecimal tip) {
    String firstPart = context.getString(R.string.paymenttip_button_custom) + "   ";

    tip = isCustom ? tip.setScale(scale, roundingMode) : computeTip(tip);
    String finalLab = firstPart + formatter.format(tip);
    Spannable line = new SpannableString(finalLab);
    applyTipStyle(line, 0, firstPart.length());
    applyTipStyle(line, firstPart.length(), finalLab.length());
    return line;
  }

  public final Spannable applyTipStyle(Spannable line, int start,  int end) {
    line.setSpan(new TextAppearanceSpan(context, R.style.tip_radio_button), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return line;
  }

  /**
   * Indexes 0, 1 and 2 read the width, height and depth flags as whole-number percentages; any
   * other index, including -1 for None, yields zero.
   */
  public BigDecimal getTipRate(int index) {
    int rate;
    switch (index) {
      case 2:
        rate = tipConfig.depth;
        break;
      case 1:
        rate = tipConfig.height;
        break;
      case 0:
        rate = tipConfig.width;
        break;
      default:
        return BigDecimal.ZERO;
    }
    return BigDecimal.valueOf(rate);
  }

  /**
   * Computes rate × base / 100, rounding once at the end: a rate of 15 on an approved amount of
   * 20.00 with scale 2 gives 300.00 / 100 = 3.00. The int rounding mode takes the values of
   * BigDecimal's ROUND_* constants.
   */
  public BigDecimal computeTip(BigDecimal rate) {
    return rate
      .multiply(getTipPercent())
      .divide(BigDecimal.valueOf(100L), scale, roundingMode);
  }

  public BigDecimal getTipPercent() {
    return item.getApprovedAmount();
  }

  public String formatAmount(BigDecimal tip) {
    return formatter.format(tip);
  }

  /**
   * The caption is the rate, the percent symbol and a newline, which puts the amount on a second
   * line. For index 0 with a rate of 15, the text is 15, the symbol, then the formatted tip.
   */
  public Spannable buildPercentLabel(int index) {
    BigDecimal rate = getTipRate(index);
    String optionLabel = rate + context.getString(R.string.common_symbol_percent) + "\n";

    String finalLab = optionLabel + formatter.format(computeTip(rate));
    Spannable line = new SpannableString(finalLab);
    applyTipStyle(line, 0, optionLabel.length());
    applyTipStyle(line, optionLabel.length(), finalLab.length());
    return line;
  }

}
