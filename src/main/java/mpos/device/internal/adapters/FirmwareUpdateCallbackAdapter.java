package mpos.device.internal.adapters;

import com.alnolix.mpos.sdk.PaymentDevice;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;

/**
 * Publishes the native firmware download and install progress through the FirmwareUpdateTask,
 * tagged so the task can tell them apart, then hands it the result and releases its latch.
 */
public class FirmwareUpdateCallbackAdapter implements UpdateFirmwareCallback {
    public final PaymentDevice.FirmwareUpdateTask task;

    public FirmwareUpdateCallbackAdapter(PaymentDevice.FirmwareUpdateTask task) {
        this.task = task;
    }

    @Override
    public void downloadProgress(Long downloaded, Long total) {
        PaymentDevice.FirmwareUpdateTask.forwardProgress(task, task.downloadTag, downloaded, total);
    }

    @Override
    public void updateProgress(Integer current, Integer total) {
        PaymentDevice.FirmwareUpdateTask.forwardProgressUpdate(task, task.updateTag, current.longValue(), total.longValue());
    }

    @Override
    public void done(Integer responseCode) {
        task.result = responseCode;
        task.latch.countDown();
    }
}
