/*
 * Dialog shown after a successful pairing that the user cannot cancel. It closes itself when the
 * headset is unplugged, or when the activity pauses for a reason other than an orientation change.
 * While it exists it holds ajPairingSucceededMode on the host's navigator, setting it in onCreate
 * and clearing it in onDestroy. It also registers with the shared HeadsetPlugReceiver to receive
 * unplug events.
 */
package app.settings.peripherals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.allavik.player.android.threex.R;

import app.device.HeadsetPlugReceiver;
import app.history.dialog.base.BaseDialogFragment;
import app.money.imaging.Logger;
import app.reader.ui.BluetoothReaderState;

public final class PairSucceededDialogFragment extends BaseDialogFragment implements HeadsetPlugReceiver.HeadsetListener {
	public PairSucceededListener listener;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (PairSucceededListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.getClass().getSimpleName() + " must implement " + PairSucceededListener.class
					.getSimpleName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BluetoothReaderState navigator = listener.getNavigator();
		Logger.log(BluetoothReaderState.TAG, "enterAJPairingSucceededMode", Logger.LogLevel.DEBUG);
		// The flag is set before the dialog is built. onDestroy clears it even during a rotation,
		// so the recreated instance sets it again here.
		navigator.ajPairingSucceededMode = true;
		HeadsetPlugReceiver.INSTANCE.register(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_fragment_bluetooth_reader_pair_rp450_succeeded, null, false);

		if (view != null) {
			view.findViewById(R.id.actionbar_button_left).setVisibility(View.GONE);
			view.findViewById(R.id.actionbar_button_right).setVisibility(View.GONE);

			BaseDialogFragment.setActionBarHeader(view, getString(R.string.settings_bluetoothreaders_dialog_pairingsuccessful_title), null);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);

		AlertDialog dialog = builder.create();
		// Cancel is blocked at three levels: outside touches, the dialog itself, and the
		// fragment's own flag. DialogFragment applies that flag to its dialog, so back press
		// cannot close it either.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		setCancelable(false);

		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();

		HeadsetPlugReceiver.INSTANCE.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		// If the activity is only pausing due to an orientation change, we can ignore.
		boolean activityIsRestarting = getActivity() != null
				&& (getActivity().getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION;

		// Example: a rotation sets the orientation bit in getChangingConfigurations, the mask
		// check is true, and the dialog stays registered and open. Any other pause, or a fragment
		// with no activity, unregisters and dismisses.
		if (!activityIsRestarting) {
			HeadsetPlugReceiver.INSTANCE.unregister(this);

			dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		HeadsetPlugReceiver.INSTANCE.unregister(this);

		BluetoothReaderState navigator = listener.getNavigator();
		Logger.log(BluetoothReaderState.TAG, "exitAJPairingSucceededMode", Logger.LogLevel.DEBUG);
		navigator.ajPairingSucceededMode = false;
	}

	@Override
	public void onPlugged(boolean plugged) {
	}

	@Override
	public void onUnplugged() {
		// Unregisters before dismissing, so no more headset events reach a dialog that is closing.
		HeadsetPlugReceiver.INSTANCE.unregister(this);
		dismiss();
	}

	public interface PairSucceededListener extends BaseDialogFragment.DialogHost {

	}
}
