package mpos.device.internal.adapters;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;

/**
 * Hands the native setup result to the waiting SetupTask and releases its latch.
 */
public class SetupDeviceCallbackAdapter implements DeviceSetupCallback {
    public final PaymentDevice.SetupTask task;

    public SetupDeviceCallbackAdapter(PaymentDevice.SetupTask task) {
        this.task = task;
    }

    @Override
    public void done(Integer responseCode) {
        task.result = responseCode;
        task.latch.countDown();
    }
}
