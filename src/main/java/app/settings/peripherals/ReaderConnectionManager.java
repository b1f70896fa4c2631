/*
 * Holder that bundles the application context, device config, USB reader helper and Bluetooth
 * reader state; UsbConnectPresenterImpl reads these fields by casting its ReaderConnectionSource.
 */
package app.settings.peripherals;

import android.content.Context;

import app.device.UsbReaderHelper;
import app.payment.DeviceConfig;
import app.reader.ui.BluetoothReaderState;

public final class ReaderConnectionManager implements ReaderConnectionSource
{

	public Context appContext;
	public DeviceConfig bluetoothAdapter;
	public UsbReaderHelper readerStore;
	public BluetoothReaderState connectionState;

	public ReaderConnectionManager(Context context, DeviceConfig adapter, UsbReaderHelper store, BluetoothReaderState state)
	{
		// Keeps the application context and not the one passed in, so holding this object does not
		// keep an activity alive.
		this.appContext = context.getApplicationContext();
		this.bluetoothAdapter = adapter;
		this.readerStore = store;
		this.connectionState = state;
	}
}
