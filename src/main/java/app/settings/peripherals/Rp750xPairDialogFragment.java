/*
 * Keypad pairing dialog for the RP750x model, whose second step shows the RP750x pair button icon.
 */
package app.settings.peripherals;

import com.allavik.player.android.threex.R;

import app.roam.types.ReaderModel;

public final class Rp750xPairDialogFragment extends KeypadPairDialogFragment {
	@Override
	public ReaderModel readerType() {
		return ReaderModel.RP750x;
	}

	@Override
	public int getStep2ImageResId() {
		return R.drawable.rp750x_button_pair;
	}
}
