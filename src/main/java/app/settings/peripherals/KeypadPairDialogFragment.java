/*
 * Pairing dialog for readers with a keypad. It builds the shared pairing list and fills two step
 * labels, each with an icon placed at the '%' in its text. The step one icon is always the power
 * button; the step two icon comes from the subclass.
 */
package app.settings.peripherals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allavik.player.android.threex.R;

public abstract class KeypadPairDialogFragment extends BasePairDialogFragment {

	/**
	 * Read during onCreateView, so it must return a drawable id that is usable before the view
	 * exists, and its text must contain a '%'.
	 */
	public abstract int getStep2ImageResId();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = createPairingView(
				R.layout.dialog_fragment_bluetooth_reader_pair_withkeypad,
				R.string.settings_bluetoothreaders_dialog_pair_withkeypad_title,
				R.id.settings_bluetoothreaders_dialog_pair_withkeypad_list,
				R.id.settings_bluetoothreaders_dialog_pair_withkeypad_list_emptyview);

		setStepLabel(view, R.id.settings_bluetoothreaders_dialog_pair_withkeypad_label_step1,
				R.string.settings_bluetoothreaders_dialog_pair_withkeypad_label_step1,
				R.drawable.readerwithkeypad_button_power);
		setStepLabel(view, R.id.settings_bluetoothreaders_dialog_pair_withkeypad_label_step2,
				R.string.settings_bluetoothreaders_dialog_pair_withkeypad_label_step2,
				getStep2ImageResId());

		return view;
	}
}
