package app.payment;

import android.content.Context;

import com.alnolix.mpos.sdk.Ingenico;

import app.money.imaging.Logger;
import app.payment2.UserGateway;
import payment.device.DeviceManager2;
import payment.device.PaymentProcessor;
import payment.device.ReaderFeature;
import payment.device.ReaderOption;
import payment.device.ReaderSession;
import app.storage.secure.TransactionStoreProxy;

/**
 * Brings together all the sub-modules.
 */
public final class PaymentCore {

    public static boolean initialized = false;
    public static boolean debugEnabled;

    public CardReader cardManager;
    public TransactionProcessor sessionManager;
    public DeviceConfig reportManager;
    public StorageManager storageManager;

    public SessionManager serviceManager;
    public TransactionManager2 transactionManager;

    // The names the screens use for the same managers
    public final DeviceConfig deviceConfig;
    public final CardReader cardReader;
    public final TransactionProcessor transactionProcessor;
    public final SessionManager userSession;

    public PaymentCore(PaymentProcessor cardReader,
                       DeviceManager2 deviceConfig,
                       ReaderFeature gateway,
                       ReaderOption policy,
                       ReaderSession scard) {
        Logger.log("e", "Creating new core", Logger.LogLevel.INFO);

        // Each manager receives only this core and reaches the others through its fields when
        // used, so no constructor here may rely on a manager created after it.
        serviceManager = new SessionManager(this, policy);
        transactionManager = new TransactionManager2(this, gateway);
        sessionManager = new TransactionProcessor(this, cardReader);
        reportManager = new DeviceConfig(this, deviceConfig);
        storageManager = new StorageManager(this, new TransactionStoreProxy());
        cardManager = new CardReader(this, scard);
        this.deviceConfig = reportManager;
        this.cardReader = cardManager;
        transactionProcessor = sessionManager;
        userSession = serviceManager;
    }

    /**
     * Initialises the SDK against the given server with the reseller's app token, and hands the
     * application context to the managers and plug-ins that open per-user storage.
     */
    public void startUp(Context context, String mcmUrl, String reseller, String appName) {
        Logger.log("e", "Starting up core", Logger.LogLevel.INFO);
        // The SDK keeps its first argument as the server's address (its secure card entry page
        // loads its assets under it), then the app token and the client version.
        Ingenico.getInstance().initialize(context, mcmUrl, reseller, appName);
        serviceManager.context = context;
        ((UserGateway) serviceManager.gateway).context = context;
        initialized = true;
    }

    public void shutDown() {
        Logger.log("e", "Shutting down core", Logger.LogLevel.INFO);
        // Each manager drops its handlers and saved events. The transaction store is closed by
        // storageManager, after transactionManager has cleared its cached lists.
        transactionManager.shutDown();
        serviceManager.shutDown();
        sessionManager.shutDown();
        storageManager.shutDown();
        reportManager.shutDown();
        cardManager.shutDown();
    }
}
