package com.alnolix.mpos.sdk.jni;

/**
 * Callback for the firmware download
 */
public class FirmwareDownloadCallbackNative implements FirmwareDownloadCallback {

    public final long nativeHandle;

    public FirmwareDownloadCallbackNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * @param firmwareWritten size of firmware written
     * @param totalSize       total size of firmware
     */
    public native void firmwareDownloadInProgressNative(long nativeHandle, long firmwareWritten, long totalSize);

    /**
     * Both values go to native code unchecked: firmwareWritten may exceed totalSize and totalSize
     * may be zero, so any ratio must be guarded there.
     */
    @Override
    public void firmwareDownloadInProgress(long firmwareWritten, long totalSize) {
        firmwareDownloadInProgressNative(nativeHandle, firmwareWritten, totalSize);
    }

    /**
     * @param result result of the download
     */
    public native void doneNative(long nativeHandle, Integer result);

    /**
     * result stays boxed, so a null result reaches native code as a null object instead of
     * throwing here.
     */
    @Override
    public void done(Integer result) {
        doneNative(nativeHandle, result);
    }
}
