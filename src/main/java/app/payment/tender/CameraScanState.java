package app.payment.tender;

/**
 * This class represents the state of a QuickFlow card scanner.
 */
public final class CameraScanState implements QuickFlowCaptureModel {
    /**
     * Immutable snapshot made by getState and read back in restoreState.
     */
    public final QuickFlowCaptureModel.ScannerState scanState;
    public final QuickFlowCaptureModel.CameraPermissionState permissionState;

    /**
     * The constructor takes permission state first and scanner state second.
     */
    public CameraScanState (QuickFlowCaptureModel.CameraPermissionState cameraPermissionState, QuickFlowCaptureModel.ScannerState scannerState) {
        this.permissionState = cameraPermissionState;
        this.scanState = scannerState;
    }

    /**
     * Getter method for the scanner state.
     *
     * @return The scanner state
     */
    @Override
    public QuickFlowCaptureModel.ScannerState getScannerState() {
        return scanState;
    }

    /**
     * Getter method for the camera permission state.
     *
     * @return The camera permission state
     */
    @Override
    public QuickFlowCaptureModel.CameraPermissionState getCameraPermissionState() {
        return permissionState;
    }
}
