/*
 * State exposing whether a tip is chosen and the tip amount as a BigDecimal.
 */
package app.payment.tender;

import app.reader.ui.PresenterState;

import java.math.BigDecimal;

public interface TipAmountSource extends PresenterState {
  boolean isTipSelected();

  BigDecimal getTipAmount();
}
