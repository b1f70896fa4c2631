package com.alnolix.mpos.sdk.jni;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * Forwards device responses to native code.
 */

public class DeviceResponseHandlerNative implements DeviceResponseHandler {

    /**
     * Passed unchanged to both native calls, so native code gets back the handle it supplied.
     */
    public final long nativeHandle;

    /**
     * A null Long throws NullPointerException on unboxing here.
     */
    public DeviceResponseHandlerNative(Long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    /**
     * Called with information relative to the progress of a command.
     *
     * @param message Progression of the command.
     * @param result  Message of the progression.
     */
    public native void onProgressNative(long nativeHandle, ProgressMessage message, String result);

    @Override
    public void onProgress(ProgressMessage message, String result) {
        onProgressNative(nativeHandle, message, result);
    }

    /**
     * Called with the response of a command.
     *
     * @param response Map of the data associated with the response.
     */
    public native void onResponseNative(long nativeHandle, Map<Parameter, Object> response);

    @Override
    public void onResponse(Map<Parameter, Object> response) {
        // The same map object is forwarded, not a copy; holding it past this call in native code
        // needs a global reference.
        onResponseNative(nativeHandle, response);
    }
}
