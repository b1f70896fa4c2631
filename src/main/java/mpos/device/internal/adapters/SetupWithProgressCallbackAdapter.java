package mpos.device.internal.adapters;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;

/**
 * Publishes the native setup progress through the SetupWithProgressTask, then hands it the result
 * and releases its latch.
 */
public class SetupWithProgressCallbackAdapter implements DeviceSetupWithProgressCallback {
    public final PaymentDevice.SetupWithProgressTask task;

    public SetupWithProgressCallbackAdapter(PaymentDevice.SetupWithProgressTask task) {
        this.task = task;
    }

    @Override
    public void setupProgress(Integer current, Integer total) {
        PaymentDevice.SetupWithProgressTask.forwardProgress(task, current, total);
    }

    @Override
    public void done(Integer responseCode) {
        task.result = responseCode;
        task.latch.countDown();
    }
}
