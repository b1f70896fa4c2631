/*
 * Commands a capture presenter sends its screen: scanner visibility, camera start and stop, the
 * camera permission and its rationale, launching an intent, closing.
 */
package app.payment.tender;

import android.content.Intent;

import app.reader.ui.PresenterView;

/**
 * View of the QuickFlow capture screen.
 */
public interface QuickFlowCaptureView extends PresenterView<QuickFlowCapturePresenter> {

    void showScanner();

    void hideScanner();

    void startScanning();

    void stopScanner();

    void requestCameraPermission();

    void showPermissionRationale();

    void launchIntent(Intent intent);

    void closeCapture();
}
