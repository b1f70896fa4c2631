/*
 * Keypad pairing dialog variant for the MOBY8500 reader model, supplying its own step-two pairing
 * image.
 */
package app.settings.peripherals;

import com.allavik.player.android.threex.R;

import app.roam.types.ReaderModel;

public final class Moby8500PairingConfig extends KeypadPairDialogFragment {

	@Override
	public int getStep2ImageResId() {
		return R.drawable.moby8500_button_pair;
	}
	@Override
	public ReaderModel readerType() { return ReaderModel.MOBY8500; }
}
