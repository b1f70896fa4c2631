/*
 * When a reader tag is lost, this status listener opens the system Bluetooth settings screen
 * through the pairing controller's view; found and error events are ignored.
 */
package app.settings.peripherals;

import android.content.Intent;

import app.device.ShownEventBus;

public class BluetoothSettingsCallback implements ShownEventBus.StatusListener {

	public final PairingController presenter;

	public BluetoothSettingsCallback(PairingController presenter) {
		this.presenter = presenter;
	}

	@Override
	public void onTagFound(String deviceName) {
	}

	@Override
	public void onTagLost(String deviceName) {
		final ReaderView view = presenter.view;
		view.startActivityFor(new Intent("android.settings.BLUETOOTH_SETTINGS"));
	}

	@Override
	public void onTagError(String serialnumber) {

	}
}
