package app.settings.peripherals;

import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import app.reader.ui.PresenterView;

import java.util.List;

/**
 * Contract for {@link LedPairingConfirmationDialog}.
 */
public interface LedPairingViewContract extends PresenterView<ReaderControl>
{
	/**
	 * Load sequences for display from the fragment arguments.
	 */
	void loadSequences();

	/**
	 * Close the confirmation dialog.
	 */
	void closeDialog();

	/**
	 * Ask the host to show an error.
	 */
	void showError();

	/**
	 * Request restart of the pairing dialog.
	 */
	void requestRestart();

	/**
	 * Bind restart button callback.
	 */
	void bindRestartButton();

	/**
	 * Bind confirm button callback.
	 */
	void bindConfirmButton();

	/**
	 * Bind cancel button callback.
	 */
	void bindCancelButton();

	/**
	 * Hide the right action button.
	 */
	void hideRightAction();

	/**
	 * Hide the left action button.
	 */
	void hideLeftAction();

	/**
	 * Show pairing progress.
	 */
	void showPairingProgress();

	/**
	 * Show progress.
	 */
	void showProgress();

	/**
	 * Hide progress.
	 */
	void hideProgress();

	/**
	 * Show a list of LED sequences.
	 *
	 * @param sequences Sequences to show
	 */
	void showSequences(List<LedSequence> sequences);
}
