package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;

/**
 * Device status interface.
 */

public class DeviceStatusHandlerNative implements DeviceStatusHandlerWithAudioJackDetection {

    /**
     * Passed unchanged to every native call below, so native code gets back the handle it
     * supplied.
     */
    public final long nativeHandle;

    /**
     * A null Long throws NullPointerException on unboxing here.
     */
    public DeviceStatusHandlerNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Called once the device is connected.
     */
    public native void onConnectedNative(long nativeHandle);

    @Override
    public void onConnected() {
        onConnectedNative(nativeHandle);
    }

    /**
     * Called in case of an error.
     *
     * @param errorMessage Message of the error.
     */
    public native void onErrorNative(long nativeHandle, String errorMessage);

    @Override
    public void onError(String errorMessage) {
        // errorMessage is forwarded as given, with no null check on this side.
        onErrorNative(nativeHandle, errorMessage);
    }

    /**
     * Called once the detection has started.
     */
    public native void onDetectionStartedNative(long nativeHandle);

    /**
     * The detection start and stop callbacks belong to the audio jack detection variant of the
     * status interface; removing them breaks that implementation.
     */
    @Override
    public void onDetectionStarted() {
        onDetectionStartedNative(nativeHandle);
    }

    /**
     * Called once the device is disconnected.
     */
    public native void onDisconnectedNative(long nativeHandle);

    @Override
    public void onDisconnected() {
        onDisconnectedNative(nativeHandle);
    }

    /**
     * Called once the detection has stopped.
     */
    public native void onDetectionStoppedNative(long nativeHandle);

    @Override
    public void onDetectionStopped() {
        onDetectionStoppedNative(nativeHandle);
    }

}
