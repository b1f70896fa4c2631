/*
 * Pairing dialog for the RP45BT model. It builds only the shared discovery list from its own
 * layout, with no step labels, unlike the keypad dialogs.
 */
package app.settings.peripherals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allavik.player.android.threex.R;

import app.roam.types.ReaderModel;

public final class Rp45btPairDialogFragment extends BasePairDialogFragment {
	@Override
	public ReaderModel readerType() {
		return ReaderModel.RP45BT;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createPairingView(
				R.layout.dialog_fragment_bluetooth_reader_pair_rp45bt,
				R.string.settings_bluetoothreaders_dialog_pair_rp45bt_title,
				R.id.settings_bluetoothreaders_dialog_pair_rp45bt_list,
				R.id.settings_bluetoothreaders_dialog_pair_rp45bt_list_emptyview);
	}
}
