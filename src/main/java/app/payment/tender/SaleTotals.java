/*
 * Presenter state giving whether the sale is enabled, its item count and maximum.
 */
package app.payment.tender;

import app.reader.ui.PresenterState;

public interface SaleTotals extends PresenterState {
    
    boolean isEnabled();
    
    int getMaxItems();

    int getCount();
}
