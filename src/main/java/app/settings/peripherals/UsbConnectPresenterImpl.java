/*
 * Presenter that, on start, puts the reader state into USB-dialog mode. It then either reports an
 * existing USB connection or registers for reader availability and starts monitoring. stop
 * unregisters and leaves the mode. It reaches its collaborators by casting its
 * ReaderConnectionSource to ReaderConnectionManager, so a source of any other type fails at the
 * first start or stop.
 */
package app.settings.peripherals;

import app.device.UsbReaderHelper;
import app.roam.types.ReaderCommType;

public final class UsbConnectPresenterImpl implements UsbConnectPresenter {

	public ReaderConnectionSource reader;
	public ConnectReaderView view;

	public UsbReaderHelper.ReaderConnectionListener readerCallback = new UsbReaderHelper.ReaderConnectionListener() {
		@Override
		public void onReaderAvailable(boolean isUsbConnected) {
			// The isUsbConnected flag is not read; any availability event closes the view and asks
			// it for the USB prompt.
			view.dismissView();
			view.showUsbConnectionPrompt();
		}

		@Override
		public void onRelease() {
		}
	};

	@Override
	public void start()
	{
		((ReaderConnectionManager)reader).connectionState.enterConnectReaderViaUsbDialogMode();

		// True only when the device config reports a connection and its reader config is USB.
		boolean isBtReaderConnected =
			((ReaderConnectionManager)reader).bluetoothAdapter.isConnected()
			&& ReaderCommType.Usb == ((ReaderConnectionManager)reader).bluetoothAdapter.getReaderConfig();

		// In this branch the callback is never registered and monitoring never starts.
		if(isBtReaderConnected) {
			view.dismissView();
			view.showAlreadyConnectedDialog();
		}
		else {
			((ReaderConnectionManager)reader).readerStore.register(readerCallback);
			((ReaderConnectionManager)reader).readerStore.startMonitoring(((ReaderConnectionManager)reader).appContext);
		}
	}

	/**
	 * Undoes start in reverse order: unregister first, then leave USB-dialog mode.
	 */
	@Override
	public void stop() {

		((ReaderConnectionManager)reader).readerStore.unregister(readerCallback);

		((ReaderConnectionManager)reader).connectionState.exitConnectReaderViaUsbDialogMode();
	}

	@Override
	public void onCancelled() {
		view.dismissView();
	}

	@Override
	public void attachView(ConnectReaderView view) {
		this.view = view;
		// Registers itself back with the view, so the two reference each other.
		this.view.attachPresenter(this);
	}

	public UsbConnectPresenterImpl(ReaderConnectionSource reader) {
		this.reader = reader;
	}
}
