/*
 * Forwards each outcome of a device turn-on request to a matching native method: failure with its
 * message, not supported, or success. Every call carries the native handle stored at construction.
 */
package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;

public class TurnOnDeviceCallbackNative implements TurnOnDeviceCallback {
    public final long nativeHandle;

    /**
     * The handle is unboxed here, so a null Long throws NullPointerException.
     */
    public TurnOnDeviceCallbackNative(Long handle) {
        this.nativeHandle = handle;
    }

    @Override
    public void failed(String errorMessage) {
        failedNative(nativeHandle, errorMessage);
    }

    @Override
    public void notSupported() {
        notSupportedNative(nativeHandle);
    }

    @Override
    public void success() {
        successNative(nativeHandle);
    }

    public native void failedNative(long handle, String errorMessage);

    public native void notSupportedNative(long handle);

    public native void successNative(long handle);
}
