package app.payment.tender;

import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;
import app.reader.ui.ViewPresenter;

/**
 * Presenter of the QuickFlow capture screen, which scans a payment code with the camera.
 */
public interface QuickFlowCapturePresenter extends ViewPresenter {

    void onPermissionGranted();

    void onPermissionDenied();

    void onCodeScanned(String barCode);

    void onScannerStarted();

    void onBackTapped();

    void restoreState(PresenterView view, PresenterState state);

    PresenterState getState();

    void onCaptureReady();
}
