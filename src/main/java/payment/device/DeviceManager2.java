/*
 * Abstract contract for a card-reader device manager. It covers setup through startSetup, canSetup
 * and isSetupComplete, and dialog callbacks that are set singly or added and removed. Device
 * details come as a ReaderModel, a list of EntryMode values or a map keyed by DeviceInfoKey, and
 * reset and shutdown are also declared. Every member except addAttachments is abstract, so state
 * and call order are left to subclasses.
 */
package payment.device;

import android.content.Context;
import android.net.Uri;

import app.roam.types.EntryMode;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import payment.callback.DialogCallback;
import payment.callback.DoneCallback;

import java.util.List;
import java.util.Map;

public abstract class DeviceManager2 {

    public enum DeviceState {
        NotReady, Detecting, SettingUp, SetupFailed, DeviceNotSupported, Ready
    }

    /**
     * These are the keys of the map that getInfoMap returns; its values are typed only as Object,
     * so callers must cast each one.
     */
    public enum DeviceInfoKey {
        LibraryName, SoftwareVersion, HardwareVersion, HardwareSN, AdditionalVersionInfo, PinCapable,
        EMVCapable, MagCapable, EMVContactlessCapable, MagContactlessCapable, SupportInitialization,
        ProvidesTroubleshootInfo
    }

    public abstract boolean isInitialized();

    public abstract boolean startSetup(DoneCallback callback);

    public abstract void setCallback(DialogCallback<String, String> callback);

    public abstract ReaderModel getDeviceInfo();

    public abstract List<EntryMode> getDeviceProperties();

    public abstract Map<DeviceInfoKey, Object> getInfoMap();

    public abstract boolean canSetup(DialogCallback<String, String> dialogCallback);

    public abstract boolean isSetupComplete(DialogCallback<String, String> dialogCallback);

    /**
     * Both retry and timeout return boxed Integer, so an implementation may return null.
     */
    public abstract Integer getMaxRetries();

    public abstract Integer getTimeout();

    public abstract boolean loadCapabilities(Context context,
            List<ReaderModel> deviceList, ReaderCommType type);

    public abstract void showMessage(Context context, ReaderModel model, String modelStr);

    public abstract void reset();

    public abstract void shutdown();

    public abstract void addCallback(DialogCallback<String, String> callback);

    public abstract void removeCallback(DialogCallback<String, String> callback);

    /** A reader that keeps logs adds them to a log e-mail; the readers here keep none. */
    public void addAttachments(List<Uri> attachments) {
    }
}
