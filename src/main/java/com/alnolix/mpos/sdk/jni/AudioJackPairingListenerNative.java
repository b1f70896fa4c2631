package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;

/**
 * Used to get all the status from the audio pairing.
 */
public class AudioJackPairingListenerNative implements AudioJackPairingListener {

    /**
     * Passed unchanged as the first argument of every native call below, so native code gets back
     * the value it gave the constructor.
     */
    public final long nativeHandle;

    /**
     * Unboxing a null Long throws NullPointerException, so construction fails rather than storing
     * a missing handle.
     */
    public AudioJackPairingListenerNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Called in case of a successful pairing.
     */
    public native void onPairSucceeded(long nativeHandle);

    /**
     * Renaming a native method or changing its parameters breaks its link to the native
     * implementation.
     */
    @Override
    public void onPairSucceeded() {
        onPairSucceeded(nativeHandle);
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
     * @param ksn         Key serial number of the device.
     * @param macAddress  Mac address of the device.
     */
    public native void onPairConfirmation(long nativeHandle, String ksn, String macAddress);

    @Override
    public void onPairConfirmation(String ksn, String macAddress) {
        onPairConfirmation(nativeHandle, ksn, macAddress);
    }
}
