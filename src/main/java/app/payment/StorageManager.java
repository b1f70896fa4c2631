/*
 * Owns the store handle that TransactionManager2's tasks read and write; shutDown closes that
 * store before clearing the inherited router state.
 */
package app.payment;

import app.money.imaging.Logger;
import payment.device.ReaderHandle;
import app.storage.secure.TransactionStoreProxy;

/**
 * Holds the transaction store used for disconnected operation.
 */
public final class StorageManager extends EventRouter {

    /**
     * Has to be a TransactionStoreProxy, because shutDown and the transaction tasks cast it to
     * that type.
     */
    public ReaderHandle storage;


    public StorageManager(PaymentCore core, ReaderHandle processor) {
        super(core);
        storage = processor;
    }

    @Override
    public void shutDown() {
        Logger.log("h", "ShutDown", Logger.LogLevel.VERBOSE);
        ((TransactionStoreProxy)storage).close();

        super.shutDown();
    }


}
