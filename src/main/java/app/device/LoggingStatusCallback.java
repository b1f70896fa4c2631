/*
 * StatusListener that keeps no state and ignores every argument: each callback only writes one
 * fixed message through CommonUtils.logLatency, so it records when a callback fired, not what it
 * reported.
 */
package app.device;

import app.common.util.CommonUtils;
import payment.callback.StatusListener;
import app.roam.types.ReceiptOption;

public final class LoggingStatusCallback implements StatusListener {
    @Override
    public void onReady(boolean deviceNotSupported) {
        // The flag's value does not change the message, so a true call and a false call log
        // identical lines.
        CommonUtils.logLatency("Device not supported");
    }

    @Override
    public void onWarning(boolean connectionFailed, String message) {
        CommonUtils.logLatency("Device connection failed");
    }

    @Override
    public void onConnected(boolean notReady) {
        CommonUtils.logLatency("Device not ready");
    }

    @Override
    public void onDisconnected(boolean flag) {
        CommonUtils.logLatency("Setting up device");
    }

    @Override
    public void onTransactionResult(boolean flag, String message, ReceiptOption option, boolean secondFlag, String detail) {
        CommonUtils.logLatency("Firmware Update Status Detected");
    }

    @Override
    public void onBusy(boolean busy) {
        CommonUtils.logLatency("Device setup successful");
    }

    @Override
    public void onSetup(boolean deviceReady) {
        CommonUtils.logLatency("Device ready");
    }

    @Override
    public void onSigned(boolean setupFailed) {
        CommonUtils.logLatency("Device setup failed");
    }

    @Override
    public void onDeviceReady(boolean flag) {
        CommonUtils.logLatency("Detection started");
    }

}
