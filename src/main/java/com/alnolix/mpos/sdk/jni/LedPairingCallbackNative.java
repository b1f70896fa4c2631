package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import java.util.List;

/**
 * Interface for Led pairing sequence
 */
public class LedPairingCallbackNative implements LedPairingCallback {

    /**
     * Passed unchanged to every native call below, so native code gets back the handle it
     * supplied.
     */
    public final long nativeHandle;

    /**
     * A null Long throws NullPointerException on unboxing here.
     */
    public LedPairingCallbackNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * This method is called in case of successful led pairing
     */
    public native void successNative(long nativeHandle);

    @Override
    public void success() {
        successNative(nativeHandle);
    }

    /**
     * This method is called in case of failed led pairing
     */
    public native void failNative(long nativeHandle);


    @Override
    public void fail() {
        failNative(nativeHandle);
    }

    /**
     * This method is called if the pairing is canceled
     */
    public native void canceledNative(long nativeHandle);


    @Override
    public void canceled() {
        canceledNative(nativeHandle);
    }

    /**
     * This method is called when sequence confirmation by user is required
     *
     * @param sequence The sequence of leds to confirm
     * @param callback Interface to confirm sequence
     */
    public native void confirmLedSequenceNative(long nativeHandle, List<LedSequence> sequence, LedPairingConfirmationCallback callback);

    /**
     * sequence and callback are forwarded unchanged; callback is where the user's answer is
     * reported. They arrive in native code as JNI local references, so native code needs global
     * references to use either after this call returns.
     */
    @Override
    public void confirmLedSequence(List<LedSequence> sequence, LedPairingConfirmationCallback callback) {
        confirmLedSequenceNative(nativeHandle, sequence, callback);
    }

    /**
     * This method is called if the device does not support led pairing
     */
    public native void notSupportedNative(long nativeHandle);

    @Override
    public void notSupported() {
        notSupportedNative(nativeHandle);
    }

}
