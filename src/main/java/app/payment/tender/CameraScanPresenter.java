/*
 * Drives a camera capture screen for a payment. It tracks whether camera permission must be
 * requested and whether the scanner should run, and turns the camera on or off through the
 * attached QuickFlowCaptureView. attachView or restoreState must run first, because every path
 * that starts, stops or closes the scanner uses that view. A scanned code is parsed as JSON and
 * copied into the current PaymentTransaction's data. A completion listener then resets the
 * presenter once that transaction finishes, and onCaptureReady detaches the listener again.
 * getState and restoreState carry both states across view recreation as a CameraScanState.
 */
package app.payment.tender;

import app.data.payment.PaymentTransaction;
import app.device.ShownEventBus;
import app.device.TransactionData;
import app.reader.ui.PresenterState;
import app.reader.ui.PresenterView;

import androidx.core.content.ContextCompat;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter implementation for QuickFlow capture.
 */
public final class CameraScanPresenter implements QuickFlowCapturePresenter {
    /**
     * Registered on the session in onCodeScanned and removed in onCaptureReady; it is held as a
     * field so indexOf can find the same instance.
     */
    public final PaymentTransaction.CompletionListener onScanListener = new PaymentTransaction.CompletionListener() {
        /**
         * Reset scanner state when the transaction completes.
         */
        @Override
        public void onComplete() {
            CameraScanPresenter.this.resetScanState();
        }
    };
    /**
     * Starts as NEED_TO_REQUEST, so the first back tap without granted permission asks for it;
     * resetScanState and the bus listener return it to this value.
     */
    public QuickFlowCaptureModel.CameraPermissionState permissionState = QuickFlowCaptureModel.CameraPermissionState.NEED_TO_REQUEST_CAMERA_PERMISSION;
    public QuickFlowCaptureModel.ScannerState scanState = QuickFlowCaptureModel.ScannerState.NONE;
    /**
     * True only between startScanning and stopScanning or resetScanState; onBackTapped uses it to
     * choose between stopping and starting.
     */
    public boolean cameraActive;
    public QuickFlowCaptureView scanner;
    public TenderMarker view;

    public CameraScanPresenter(TenderMarker tenderMarker) {
        this.view = tenderMarker;
    }

    public final void stopScanning() {
        this.cameraActive = false;
        this.scanner.stopScanner();
        this.scanner.hideScanner();
    }

    @Override
    public void onPermissionGranted() {
        // ENABLED is set before the camera starts so that a later start after recreation restarts
        // it; permission is marked NONE afterwards, which ends the waiting state.
        this.scanState = QuickFlowCaptureModel.ScannerState.ENABLED;
        startScanning();
        this.permissionState = QuickFlowCaptureModel.CameraPermissionState.NONE;
    }

    @Override
    public void onPermissionDenied() {
        this.permissionState = QuickFlowCaptureModel.CameraPermissionState.NONE;
        // No scanning starts here; the view is asked to show why the camera is needed.
        this.scanner.showPermissionRationale();
    }

    @Override
    public void onCodeScanned(String barCode) {
        // The TenderMarker given to the constructor must be a PaymentArgs, or this cast throws
        // ClassCastException.
        PaymentArgs paymentArgs = (PaymentArgs) this.view;
        PaymentTransaction paymentTransaction = paymentArgs.session;
        String t1Path = paymentArgs.description;
        String t2Path = paymentArgs.reference;
        String t3Path = paymentArgs.note;
        if (paymentTransaction != null) {
            TransactionData transactionData = paymentTransaction.transactionData;
            transactionData.transactionId = t1Path;
            transactionData.merchantReference = t2Path;
            transactionData.currencyCode = t3Path;
            // Whitespace is stripped only for the key checks below; the JSON parse still reads the
            // raw barCode.
            String string = barCode.replaceAll("\\s", "");
            // All three checks must pass before any field is read from the barcode.
            boolean uniqueFields = transactionData.containsUniqueKey(t1Path, string) && transactionData.containsUniqueKey(t2Path, string) && transactionData.containsUniqueKey(t3Path, string);
            if (uniqueFields) {
                try {
                    JSONObject bType = new JSONObject(barCode);
                    // Assignments run in order, so if the second key is missing, accountNumber is
                    // already set when getString throws, while expiryDate and amount are not.
                    transactionData.accountNumber = bType.getString(t1Path);
                    transactionData.expiryDate = bType.getString(t2Path);
                    transactionData.amount = bType.getString(t3Path);
                } catch (JSONException e) {
                    // Malformed barcode data leaves the fields unset
                }
            }
        }
        // The listener is added whether or not the barcode passed the checks, and the capture
        // closes even when there is no session.
        if (paymentTransaction != null) {
            paymentTransaction.addCompletionListener(this.onScanListener);
        }
        this.scanner.closeCapture();
    }

    public final void startScanning() {
        this.scanner.showScanner();
        this.scanner.startScanning();
        this.cameraActive = true;
    }

    public final void resetScanState() {
        this.cameraActive = false;
        this.scanState = QuickFlowCaptureModel.ScannerState.NONE;
        this.permissionState = QuickFlowCaptureModel.CameraPermissionState.NEED_TO_REQUEST_CAMERA_PERMISSION;
    }

    /**
     * Resets the scanner and camera permission state.
     */
    @Override
    public void onScannerStarted() {
        resetScanState();
    }

    @Override
    public void onBackTapped() {
        // Three cases: a running camera is stopped and marked disabled; with CAMERA granted
        // (checkSelfPermission returns 0, PERMISSION_GRANTED) scanning starts; otherwise
        // permission is requested once. While the state is WAITING or NONE a tap does nothing, so
        // repeated taps do not repeat the request.
        if (this.cameraActive) {
            this.scanState = QuickFlowCaptureModel.ScannerState.DISABLED;
            stopScanning();
        } else if (ContextCompat.checkSelfPermission(((PaymentArgs) this.view).context, "android.permission.CAMERA") == 0) {
            this.permissionState = QuickFlowCaptureModel.CameraPermissionState.NONE;
            this.scanState = QuickFlowCaptureModel.ScannerState.ENABLED;
            startScanning();
        } else if (this.permissionState == QuickFlowCaptureModel.CameraPermissionState.NEED_TO_REQUEST_CAMERA_PERMISSION) {
            this.permissionState = QuickFlowCaptureModel.CameraPermissionState.WAITING_FOR_CAMERA_PERMISSION;
            this.scanner.requestCameraPermission();
        }
    }

    @Override
    public void start() {
        // Registered under this key in start and removed under the same key in stop. Both
        // callbacks make the next back tap ask for permission again, and onTagLost also launches
        // the PaymentArgs intent.
        ShownEventBus.INSTANCE.listeners.put("DIALOG_PERMISSION_REQUIRED_CAMERA_QUICKFLOW", new ShownEventBus.StatusListener() {
            @Override
            public void onTagFound(String tagFound) {
                CameraScanPresenter.this.permissionState = QuickFlowCaptureModel.CameraPermissionState.NEED_TO_REQUEST_CAMERA_PERMISSION;
            }

            @Override
            public void onTagLost(String tagLost) {
                CameraScanPresenter.this.permissionState = QuickFlowCaptureModel.CameraPermissionState.NEED_TO_REQUEST_CAMERA_PERMISSION;
                CameraScanPresenter.this.scanner.launchIntent(((PaymentArgs) CameraScanPresenter.this.view).intent);
            }

            @Override
            public void onTagError(String tagError) {
            }
        });
        // Syncs the camera with the saved scanner state: null, NONE or DISABLED stop it, and
        // ENABLED starts it.
        if (this.scanState == null || this.scanState == QuickFlowCaptureModel.ScannerState.NONE || this.scanState == QuickFlowCaptureModel.ScannerState.DISABLED) {
            stopScanning();
        } else if (this.scanState == QuickFlowCaptureModel.ScannerState.ENABLED) {
            startScanning();
        }
    }

    @Override
    public void stop() {
        ShownEventBus.INSTANCE.listeners.remove("DIALOG_PERMISSION_REQUIRED_CAMERA_QUICKFLOW");
        stopScanning();
    }

    @Override
    public void attachView(PresenterView v) {
        this.scanner = (QuickFlowCaptureView) v;
        this.scanner.attachPresenter(this);
    }

    @Override
    public void restoreState(PresenterView v, PresenterState ps) {
        QuickFlowCaptureView captureView = (QuickFlowCaptureView) v;
        QuickFlowCaptureModel captureModel = (QuickFlowCaptureModel) ps;

        // A null model keeps the current states; the new view is attached in either case.
        if (captureModel != null) {
            this.permissionState = captureModel.getCameraPermissionState();
            this.scanState = captureModel.getScannerState();
        }

        this.scanner = captureView;
        this.scanner.attachPresenter(this);
    }

    @Override
    public PresenterState getState() {
        return new CameraScanState(this.permissionState, this.scanState);
    }

    @Override
    public void onCaptureReady() {
        PaymentTransaction paymentTransaction = ((PaymentArgs) this.view).session;
        List<PaymentTransaction.CompletionListener> listeners = paymentTransaction != null ? paymentTransaction.completionListeners : null;
        if (listeners != null) {
            // Only the first matching entry is removed; with no session or no listener list,
            // nothing changes.
            int index = listeners.indexOf(this.onScanListener);
            if (index >= 0) {
                paymentTransaction.completionListeners.remove(index);
            }
        }
    }
}
