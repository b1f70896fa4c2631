/*
 * Presenter for the USB connect view that adds a cancel action to the view lifecycle.
 */
package app.settings.peripherals;

import app.reader.ui.ViewPresenter;

public interface UsbConnectPresenter extends ViewPresenter<ConnectReaderView> {

	void onCancelled();
}
