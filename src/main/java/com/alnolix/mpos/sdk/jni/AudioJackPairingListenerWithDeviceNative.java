package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Used to get all the status from the audio pairing (lower level).
 */
public class AudioJackPairingListenerWithDeviceNative implements AudioJackPairingListenerWithDevice {

    /**
     * Passed unchanged to every native call below, so native code gets back the handle it
     * supplied.
     */
    public final long nativeHandle;

    /**
     * A null Long throws NullPointerException on unboxing, so no instance exists without a handle.
     */
    public AudioJackPairingListenerWithDeviceNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Called in case of a successful pairing.
     *
     * @param device The paired device.
     */
    public native void onPairSucceeded(long nativeHandle, Device device);

    @Override
    public void onPairSucceeded(Device device) {
        // device reaches native code as a JNI local reference, valid only during this call;
        // keeping it longer needs a global reference there.
        onPairSucceeded(nativeHandle, device);
    }

    /**
     * Called in case of an unsuccessful pairing.
     */
    public native void onPairFailed(long nativeHandle);

    @Override
    public void onPairFailed() {
        onPairFailed(nativeHandle);
    }

    /**
     * Called when the pairing is not supported on the device.
     */
    public native void onPairNotSupported(long nativeHandle);

    @Override
    public void onPairNotSupported() {
        onPairNotSupported(nativeHandle);
    }

    /**
     * Called in case of a pairing confirmation is required.
     *
     * @param ksn        Key serial number of the device.
     * @param macAddress Mac address of the device.
     * @param device     The device being paired.
     */
    public native void onPairConfirmation(long nativeHandle, String ksn, String macAddress, Device device);

    @Override
    public void onPairConfirmation(String ksn, String macAddress, Device device) {
        // ksn, macAddress and device are forwarded as given, with no null check on this side.
        onPairConfirmation(nativeHandle, ksn, macAddress, device);
    }


}
