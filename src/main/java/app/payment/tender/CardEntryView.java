/*
 * Contract for the card entry screen: it binds an entry field and a flipper, focuses or clears
 * input, shows the entry screen and receives the cart totals presenter.
 */
package app.payment.tender;

import android.widget.EditText;
import android.widget.ViewFlipper;

import app.reader.ui.StatefulPresenter;

public interface CardEntryView extends StatefulPresenter<CustomTipView, TipAmountSource> {
  void showEntryScreen();

  void setPresenter(CartTotalsView presenter);

  void bindEntryViews(EditText entry, ViewFlipper flipper);

  void focusEntry(EditText view);

  void clearInput();
}
