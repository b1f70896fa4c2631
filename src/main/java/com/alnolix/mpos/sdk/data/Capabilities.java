/*
 * Immutable record of store-and-forward support, EMV support and the firmware update action, all
 * set once in the constructor.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;

public class Capabilities {

    public final Boolean storeAndForwardCapable;
    public final Boolean EMVCapable;
    public final FirmwareUpdateAction firmwareUpdateAction;

    public Capabilities(Boolean storeAndForwardCapable, Boolean EMVCapable, FirmwareUpdateAction firmwareUpdateAction) {
        this.storeAndForwardCapable = storeAndForwardCapable;
        this.EMVCapable = EMVCapable;
        this.firmwareUpdateAction = firmwareUpdateAction;
    }

    public FirmwareUpdateAction getFirmwareUpdateAction() {
        return firmwareUpdateAction;
    }

    /**
     * Unboxes the field, so a null value throws NullPointerException; isStoreAndForwardCapable
     * does the same.
     */
    public boolean isEMVCapable() {
        return EMVCapable;
    }

    public boolean isStoreAndForwardCapable() {
        return storeAndForwardCapable;
    }

    @Override
    public String toString() {
        return "Capabilities{" +
                "storeAndForwardCapable=" + storeAndForwardCapable +
                "EMVCapable=" + EMVCapable +
                "firmwareUpdateAction=" + firmwareUpdateAction +
                '}';
    }
}
