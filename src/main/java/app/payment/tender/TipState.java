/*
 * Immutable snapshot of TipPresenter's six tip fields. getState builds it, and onStateChanged
 * reads it back through the TransactionState getters to restore the presenter, including whether a
 * cash sale was running.
 */
package app.payment.tender;

import java.math.BigDecimal;

/**
 * Class {@code TipState} represents the {@code TipPresenter} state information.
 * 
 * @see PresenterState
 * @see TipStateView
 */
public class TipState implements TransactionState {

	public final int selectedOption;
	public final int savedOption;
	/**
	 * Means a percentage or a fixed amount depending on fixedAmount, so the two must always be
	 * read together.
	 */
	public final BigDecimal tipAmount;
	public final boolean fixedAmount;
	public final boolean refresh;
	public final boolean saleStarted;

	public TipState(int selectedOption, int savedOption, BigDecimal tipAmount, boolean fixedAmount,
		boolean refresh, boolean saleStarted) {
		this.selectedOption = selectedOption;
		this.savedOption = savedOption;
		this.tipAmount = tipAmount;
		this.fixedAmount = fixedAmount;
		this.refresh = refresh;
		this.saleStarted = saleStarted;
	}

	@Override
	public int getSelectedOption() {
		return selectedOption;
	}

	@Override
	public int getSavedOption() {
		return savedOption;
	}

	@Override
	public BigDecimal getTipAmount() {
		return tipAmount;
	}

	@Override
	public boolean isFixedAmount() {
		return fixedAmount;
	}

	@Override
	public boolean isRefresh()
	{
		return refresh;
	}

	@Override
	public boolean isSaleStarted() {
		return saleStarted;
	}

}
