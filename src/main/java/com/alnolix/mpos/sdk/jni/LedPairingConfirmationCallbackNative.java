package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback;

/**
 * Interface for Led pairing sequence confirmation
 */
public class LedPairingConfirmationCallbackNative implements LedPairingConfirmationCallback {

    /**
     * Passed unchanged to every native call below, so native code gets back the handle it
     * supplied.
     */
    public final long nativeHandle;

    /**
     * A null Long throws NullPointerException on unboxing here.
     */
    public LedPairingConfirmationCallbackNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * This method is called if the led pairing sequence has been confirmed by the user, this confirm the pairing
     */
    public native void confirmNative(long nativeHandle);

    /**
     * confirm, cancel and restart each do nothing on this side except forward to native code.
     */
    @Override
    public void confirm() {
        confirmNative(nativeHandle);
    }

    /**
     * This method is called if the led pairing sequence has been denied by the user, this cancel the pairing
     */
    public native void cancelNative(long nativeHandle);

    @Override
    public void cancel() {
        cancelNative(nativeHandle);
    }

    /**
     * Replay the led sequence.
     */
    public native void restartLedPairingSequenceNative(long nativeHandle);

    @Override
    public void restartLedPairingSequence() {
        restartLedPairingSequenceNative(nativeHandle);
    }

}
