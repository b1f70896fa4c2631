package com.allavik.roampayx.library.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import app.ui.details.CurrencyTextWatcher;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Amount field: every edit is read as digits in minor units and shown again in the currency
 * format (see CurrencyTextWatcher), and the listeners get the new amount.
 */
public class CurrencyEditText extends EditText {

  public interface AmountChangeListener {
    void onAmountChanged(BigDecimal amount);
  }

  /**
   * Characters added by the last edit; zero means the edit only deleted.
   */
  public int changedCount;
  /**
   * The text last written by the watcher, so its own echo is skipped.
   */
  public String formattedText;
  public DecimalFormat currencyFormat = (DecimalFormat) NumberFormat.getCurrencyInstance(Locale.US);
  public Locale locale = Locale.getDefault();
  public int imeOptions;
  /**
   * Created by the first caller that adds a listener; may stay null.
   */
  public List<AmountChangeListener> amountChangeListeners;

  public CurrencyEditText(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setInputType(InputType.TYPE_CLASS_NUMBER);
    imeOptions = getImeOptions();
    addTextChangedListener(new CurrencyTextWatcher(this));
  }

  public void setCurrencyFormatter(final DecimalFormat formatter) {
    currencyFormat = formatter;
  }

  public void setImeAction(final int action) {
    imeOptions = action;
    setImeOptions(action);
  }

  public void setLocale(final Locale locale) {
    this.locale = locale;
  }
}
