/*
 * BluetoothPairingPresenter that, once a reader model is chosen, dismisses its view and hands the
 * model to an optional ReaderPresenter2 listener; start and stop do nothing.
 */
package app.settings.peripherals;

import app.roam.types.ReaderModel;

public final class ReaderPresenter implements BluetoothPairingPresenter {

	public BluetoothPairingView view;

	public ReaderPresenter2 listener;

	@Override
	public void attachView(BluetoothPairingView view) {
		this.view = view;
		// Registers itself back with the view, so the two reference each other.
		this.view.attachPresenter(this);
	}

	@Override
	public void attachPairingPresenter(ReaderPresenter2 listener) {
		this.listener = listener;
	}

	@Override
	public void setReaderType(ReaderModel model) {
		// attachView must run first or this throws; a missing listener only skips the hand-off.
		view.dismissView();
		if(null != listener) {
			listener.handleReaderEvent(model);
		}
	}

	@Override
	public void start() {}

	@Override
	public void stop() {}
}
