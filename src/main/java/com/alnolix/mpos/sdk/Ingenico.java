package com.alnolix.mpos.sdk;

import android.content.Context;
import android.os.Build;

import com.alnolix.mpos.sdk.callbacks.PingCallback;
import com.alnolix.mpos.sdk.data.Capabilities;
import com.alnolix.mpos.sdk.data.Preference;
import com.alnolix.mpos.sdk.jni.NativeHelper;
import com.alnolix.mpos.sdk.utils.InputParameterValidation;
import com.alnolix.mpos.sdk.utils.NativeDelegateImpl;
import com.alnolix.mpos.sdk.utils.URLConnectionImpl;
import com.valnetia.roamreaderunifiedapi.LoggerInterface;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;

import com.getkeepsafe.relinker.ReLinker;

import java.io.File;

/**
 * This is the main SDK class. Developers should call
 * {@link Ingenico#initialize(Context, String, String, String)}
 * to initialize the SDK, call {@link Ingenico#payment()} to perform a transaction,
 * call {@link Ingenico#release()} to release the SDK.
 */

public class Ingenico {
    public String apiKey;
    public Preference preference;
    public final Object lock = new Object();
    public boolean initialized = false;

    static {
        // On API 18 and newer the native library loads once, when the class is first used; older
        // platforms load it in initialize instead, where a Context is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            System.loadLibrary("roamEmvSdkNative");
        }
    }

    public static Ingenico instance;
    public final User user = new User();
    public final Payment payment = new Payment();
    public final PaymentDevice paymentDevice = new PaymentDevice();
    public final StoreAndForward storeAndForward = new StoreAndForward();

    /**
     * Returns the singleton instance of this class
     *
     * @return returns the singleton object of this class
     *
     */
    @SuppressWarnings("WeakerAccess")
    public synchronized static Ingenico getInstance(){
        // getInstance is synchronized on the class, so two threads calling it at once cannot each
        // create their own instance.
        if (instance == null){
            instance = new Ingenico();
        }
        return instance;
    }

    public final void checkInitialized(){
        if (!isInitialized()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                throw new IllegalStateException("Ingenico instance is not yet initialized, see initialize");
            }
        }
    }

    /**
     * Returns the api key for this instance, the value is passed during initialization.
     *
     * @see {@link Ingenico#initialize(Context, String, String, String)}
     *
     * @return the api key
     */
    public String getApiKey() {
        return apiKey;
    }

    public final boolean isInitialized() {
        // The initialized flag is read and written only under lock, so any thread sees the value
        // last set by initialize or release.
        synchronized (lock) {
            return initialized;
        }
    }

    public PaymentDevice device() {
        checkInitialized();
        return paymentDevice;
    }

    /**
     * Returns the capabilities of the currently paired device
     *
     * @return capabilities the capabilities of paired device
     */
    @SuppressWarnings("WeakerAccess")
    public Capabilities getCurrentCapabilities() {
        checkInitialized();
        return NativeHelper.getCurrentCapabilities();
    }

    @SuppressWarnings("WeakerAccess")
    public Preference getPreference() {
        checkInitialized();
        return preference;
    }

    /**
     * Returns the version of the SDK
     *
     * @return the version of SDK
     */
    public String getVersion() {
        return "2.7.1.4";
    }

    public void initialize(Context context, String apiKey, String username, String password) {
        // Both timeouts default to 60*1000 = 60000 ms, the upper end of the range that initialize
        // accepts.
        initialize(context, apiKey, username, password, 60*1000, 60*1000);
    }

    public void initialize(Context context, String apiKey, String username, String password, int connectTimeout, int readTimeout) {
        initialize(context, apiKey, username, password, connectTimeout, readTimeout, null);
    }

    /**
     * Initializes the SDK. This call should be the first call to the SDK before performing any
     * other operation.
     *
     * @param context application context
     * @param apiKey api key
     * @param username user name
     * @param password password
     * @param connectTimeout timeout in milliseconds for all connection attempts to the server
     * @param readTimeout timeout  in milliseconds  from an open connection will wait
     *                       when reading data out of the return stream
     * @param preference the preference to use
     */
    public void initialize(Context context, String apiKey, String username, String password, int connectTimeout, int readTimeout, Preference preference) {
        // The timeouts are checked before anything else, so a value like 5000 throws before any
        // library is loaded or any native state is set.
        InputParameterValidation.requiresWithinRange(connectTimeout, 10000, 60000,
                "connectionTimeout should be between  10000 - 60000 milliseconds");
        InputParameterValidation.requiresWithinRange(readTimeout, 10000, 60000,
                "readTimeout should be between 10000 - 60000 milliseconds");
        // Older platforms load the native libraries here instead of in the static initializer
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ReLinker.loadLibrary(context, "c++_shared");
            ReLinker.loadLibrary(context, "IMSsqlite");
            ReLinker.loadLibrary(context, "landimposaudio");
            ReLinker.loadLibrary(context, "roamEmvSdkNative");
        }
        // This creates filesDir/firmwares if it is missing. mkdir creates only the last directory
        // level, and its result is ignored, so a failed creation is not reported here.
        File dir = new File(context.getFilesDir() + "/firmwares");
        if(!dir.exists()){
            dir.mkdir();
        }
        this.apiKey = apiKey;
        this.preference = preference;
        NativeHelper.setNativeDelegate(new NativeDelegateImpl(context));
        NativeHelper.initializeRoam(apiKey, username, password, preference);
        NativeHelper.setMCMRequestDelegate(new URLConnectionImpl(connectTimeout, readTimeout));
        // The flag is set only after every native setup call has returned. If one of them throws,
        // the instance stays uninitialized.
        synchronized (lock) {
            initialized = true;
        }
    }

    public Payment payment() {
        checkInitialized();
        return payment;
    }

    /**
     * Pings the server
     *
     * @param callback which is called on ping complete
     */
    public void ping(final PingCallback callback) {
        InputParameterValidation.requiresNonNull(callback, "Callback cannot be null");
        checkInitialized();
        NativeHelper.ping(callback);
    }

    public void release() {
        // Calling release when the SDK is not initialized does nothing, so a second release is
        // harmless. The device is released first, then the native layer, and the flag is cleared
        // last.
        if (!isInitialized()) {
            return;
        }
        if (device().initialized()) {
            device().release();
        }
        NativeHelper.release();
        synchronized (lock) {
            initialized = false;
        }
    }

    /**
     * API for releasing SDK resources
     *
     * @param handler see {@link ReleaseHandler}
     */
    public void release(ReleaseHandler handler) {
        // A null handler throws even when the SDK is not initialized, because this check comes
        // first.
        InputParameterValidation.requiresNonNull(handler, "Release handler cannot be null");
        if (!isInitialized()) {
            return;
        }
        if (device().initialized()) {
            device().release(handler);
        } else {
            // With no initialized device, done() runs right away on the calling thread, before the
            // native layer is released.
            handler.done();
        }
        // This runs as soon as device().release(handler) returns, not when the handler is called
        // back.
        NativeHelper.release();
        synchronized (lock) {
            initialized = false;
        }
    }

    /**
     * Enables or disables merchant Diagnostics
     *
     * @param isEnabled True if merchantDiagnostic is enabled
     */
    @SuppressWarnings("WeakerAccess")
    public void sendDiagnostics(boolean isEnabled) {
        checkInitialized();
        NativeHelper.sendDiagnostics(isEnabled);
    }

    /**
     * Enable a custom logger
     *
     * @param customLogger Object that implements the {@link com.valnetia.roamreaderunifiedapi.LoggerInterface} interface
     */
    @SuppressWarnings("WeakerAccess")
    public void setCustomLogger(LoggerInterface customLogger) {
        checkInitialized();
        NativeHelper.setCustomLogger(customLogger);
    }

    /**
     * Enables or disables logs to the console.
     *
     * @param isEnabled If true, all logs are written to the console.
     */
    @SuppressWarnings("WeakerAccess")
    public void setLogging(boolean isEnabled) {
        checkInitialized();
        NativeHelper.setLogging(isEnabled);
    }

    /**
     * API for store and forward create offline transaction.
     */
    @SuppressWarnings("WeakerAccess")
    public StoreAndForward storeAndForward() {
        checkInitialized();
        return storeAndForward;
    }

    /**
     * Updates the preference
     *
     * @param preference the preference to update
     */
    @SuppressWarnings("WeakerAccess")
    public void updatePreference(Preference preference) {
        checkInitialized();
        // The stored copy is replaced before the native one, and getPreference returns this stored
        // copy.
        this.preference = preference;
        NativeHelper.updatePreference(preference);
    }

    /**
     * Return an instance of {@link User}
     *
     * @return the {@link User} instance
     */
    public User user() {
        checkInitialized();
        return user;
    }
}
