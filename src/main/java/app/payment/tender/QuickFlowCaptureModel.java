package app.payment.tender;

import app.reader.ui.PresenterState;

/**
 * The saved state of the QuickFlow capture screen: whether the scanner should run and where the
 * camera permission request stands.
 */
public interface QuickFlowCaptureModel extends PresenterState {

    ScannerState getScannerState();

    CameraPermissionState getCameraPermissionState();

    enum ScannerState {
        NONE, ENABLED, DISABLED
    }

    enum CameraPermissionState {
        NONE, NEED_TO_REQUEST_CAMERA_PERMISSION, WAITING_FOR_CAMERA_PERMISSION
    }
}
