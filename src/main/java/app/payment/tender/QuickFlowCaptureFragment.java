package app.payment.tender;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allavik.player.android.threex.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import app.history.dialog.base.AlertDialogRequest;
import app.reader.ui.BaseFragment;
import app.reader.ui.ThrottledClickListener;

/**
 * QuickFlow capture: the camera reads a payment code (a QR code) into the current sale, and the
 * host shows its review. The host gives this view its CameraScanPresenter when the fragment resumes.
 */
public final class QuickFlowCaptureFragment extends BaseFragment implements QuickFlowCaptureView {

    public static final int REQUEST_CAMERA_PERMISSION = 413;

    public QuickFlowCapturePresenter presenter;
    public View scannerView;
    public TextView statusView;
    /** The back camera while scanning; its preview frames are searched for a QR code. */
    public Camera camera;

    @Override
    public String getScreenTitle(Context context) {
        return context.getString(R.string.navigationdrawer_label_quickflow);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quickflow_capture, container, false);
        scannerView = view.findViewById(R.id.quickflow_capture_scanner);
        statusView = (TextView) view.findViewById(R.id.quickflow_capture_label_status);
        // The button toggles the camera; the presenter asks for the permission first if needed.
        view.findViewById(R.id.quickflow_capture_button_camera).setOnClickListener(ThrottledClickListener.wrap(v -> presenter.onBackTapped()));
        return view;
    }

    @Override
    public void onResume() {
        // The host attaches the presenter while BaseFragment resumes.
        super.onResume();
        presenter.start();
    }

    @Override
    public void onPause() {
        presenter.stop();
        super.onPause();
    }

    @Override
    public void attachPresenter(QuickFlowCapturePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showScanner() {
        scannerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideScanner() {
        scannerView.setVisibility(View.GONE);
    }

    @Override
    public void startScanning() {
        statusView.setText(R.string.quickflow_capture_label_scanning);
        if (camera == null) {
            camera = Camera.open();
        }
        if (camera != null) {
            camera.setPreviewCallback((frame, source) -> readCode(frame, source.getParameters().getPreviewSize()));
            camera.startPreview();
        }
    }

    /** The frame's luminance plane (NV21, the preview's default) holds the QR code, or nothing yet. */
    public void readCode(byte[] frame, Camera.Size size) {
        try {
            String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(frame, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            presenter.onCodeScanned(code);
        } catch (ReaderException e) {
            // no code in this frame
        }
    }

    @Override
    public void stopScanner() {
        statusView.setText(R.string.quickflow_capture_label_stopped);
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void requestCameraPermission() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                presenter.onPermissionGranted();
            } else {
                presenter.onPermissionDenied();
            }
        }
    }

    @Override
    public void showPermissionRationale() {
        // The presenter listens on this tag: the positive button opens the app's settings.
        AlertDialogRequest request = new AlertDialogRequest(getString(R.string.quickflow_alert_camerapermission_title),
                getString(R.string.quickflow_alert_camerapermission_message), "DIALOG_PERMISSION_REQUIRED_CAMERA_QUICKFLOW");
        request.positiveText = getString(R.string.quickflow_alert_camerapermission_button_positive);
        request.negativeText = getString(R.string.quickflow_alert_camerapermission_button_negative);
        request.show(getActivity().getSupportFragmentManager());
    }

    @Override
    public void launchIntent(Intent intent) {
        startActivity(intent);
    }

    @Override
    public void closeCapture() {
        // The code is in the sale now; the camera is no longer needed.
        stopScanner();
        hideScanner();
        ((CaptureHost) getActivity()).onCodeCaptured();
    }

    public interface CaptureHost {
        /** A code was read into the sale: its review follows. */
        void onCodeCaptured();
    }
}
