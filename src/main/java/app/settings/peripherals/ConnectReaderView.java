/*
 * View contract for the USB reader-connection dialog, driven through an attached
 * UsbConnectPresenter.
 */
package app.settings.peripherals;

import app.reader.ui.PresenterView;

public interface ConnectReaderView extends PresenterView<UsbConnectPresenter> {

    void showAlreadyConnectedDialog();

    void dismissView();

    void showUsbConnectionPrompt();
}
