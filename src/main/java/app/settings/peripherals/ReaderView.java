/*
 * View contract driven by ReaderPresenter2. The void methods switch what the reader screen shows
 * or control scanning. The boolean queries (Bluetooth on, permission held, USB supported or
 * connected, resumed, ready, scanning) report conditions for the presenter to check.
 */
package app.settings.peripherals;

import android.content.Intent;

import app.reader.ui.PresenterView;
import app.roam.types.ReaderConnectionState;

import java.util.ArrayList;

public interface ReaderView extends PresenterView<ReaderPresenter2> {

    void showMessage(String message);

    void showEmpty();

    void showProgress();

    void hideLoading();

    void dismissDialog();

    void setListener(ReaderConnectionState state);

    void showError();

    void showWarning();

    void hideWarning();

    void showRetry();

    void showPermissionGranted();

    void showMoby5500Pairing();

    void showNoDevice();

    void showDisconnected();

    void showLocationHint();

    void showIdle();

    void showBusy();

    void showTimeout();

    void showCompleted();

    void showFailed();

    void showCancelled();

    void showSuccess();

    boolean isScanning();

    void startScan();

    void stopScan();

    void restartScan();

    void showDevices(ArrayList<String> deviceNames);

    void showScanTimeout();

    void showUsbPermission();

    boolean isUsbConnected();

    void showSettings();

    boolean isResumed();

    boolean isReady();

    boolean isUsbSupported();

    boolean isBluetoothOn();

    boolean hasPermission();

    void requestPermission();

    /**
     * Launching an Intent is delegated to the view implementation; the interface itself holds no
     * Context.
     */
    void startActivityFor(Intent intent);

    void showReconnecting();

    void showConnecting();

    void finish();

    void showHelp();

    void showResume();

    void clearResults();

    void showReadyState();

    void showScanStarted();
}
