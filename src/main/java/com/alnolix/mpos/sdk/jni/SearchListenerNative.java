/*
 * Bridges reader discovery callbacks to native code: each SearchListener event is logged at debug
 * level, then passed to a matching native method together with the native handle that was fixed at
 * construction.
 */
package com.alnolix.mpos.sdk.jni;

import android.util.Log;

import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.data.Device;

public class SearchListenerNative implements SearchListener {

    public final long nativeHandle;

    /**
     * The handle is unboxed here, so a null Long throws NullPointerException.
     */
    public SearchListenerNative(Long handle) {
        this.nativeHandle = handle;
    }

    @Override
    public void onDeviceDiscovered(Device device) {
        Log.d("SearchListenerNative", "Java::onDeviceDiscovered");
        onDeviceDiscoveredNative(nativeHandle, device);
    }

    @Override
    public void onDiscoveryComplete() {
        Log.d("SearchListenerNative", "Java::onDiscoveryComplete");
        onDiscoveryCompleteNative(nativeHandle);
    }

    public native void onDeviceDiscoveredNative(long handle, Device device);

    public native void onDiscoveryCompleteNative(long handle);
}
