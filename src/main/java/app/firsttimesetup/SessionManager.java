/*
 * Holds the login session flags in one lazily created shared instance. setUsername marks the
 * session active and applies default tips. clearSession drops the paired readers, clears the
 * paired device cache and session timestamp, shuts down the SDK when one exists, and resets the
 * flags and the login dialog state. Both methods are synchronized on the instance.
 */
package app.firsttimesetup;

import app.common.util.CommonUtils;
import device.pairing.PairedDeviceStore;
import app.main.PaymentApplication;
import app.device.PairedReaderRegistry;
import app.firsttimesetup.OnlineLoginDialog.DialogState;

public final class SessionManager {

    public static SessionManager instance;
    public boolean active;
    public boolean pending;
    public boolean sessionClosed;
    /** Set when the login was made offline. */
    public boolean offline;
    public DialogState dialogState = DialogState.NotNeeded;

    public synchronized void setUsername(String username) {
        CommonUtils.unusedString = username != null ? username : "";
        PaymentApplication.instance.applyDefaultTips();
        active = true;
    }

    public synchronized void clearSession() {

        synchronized (PairedReaderRegistry.INSTANCE) {
            PairedReaderRegistry.INSTANCE.pairedReaders = null;
        }
        CommonUtils.unusedString = "";
        PairedDeviceStore.clearCache();
        PairedDeviceStore.putLong("session_timestamp", 0L);
        active = false;
        if (PaymentApplication.instance.sdk != null) {
            CommonUtils.logLatency("Shutting down");
            PaymentApplication.instance.sdk.shutDown();
        }

        active = false;
        sessionClosed = false;
        offline = false;
        dialogState = DialogState.NotNeeded;
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }

        return instance;
    }
}
