package app.settings.peripherals;

import app.reader.ui.ViewPresenter;

/**
 * Extends ViewPresenter over LedPairingDisplay, adding confirm, cancel and retry actions.
 */
public interface LedPairingView2 extends ViewPresenter<LedPairingDisplay> {
    void onConfirm();
    void onCancel();
    void onRetry();
}
