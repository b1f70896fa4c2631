/*
 * Device manager for the MOBY3000 reader, kept as one lazily created shared instance. Display and
 * keypad are reported as unsupported, and fixed flags state which interfaces it offers. The first
 * getInstance call builds the object, and later calls return it until release clears the field.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * This class extends {@link BaseDeviceManager} and supports the {@link TransactionManager} APIs.
 */
public class MOBY3000DeviceManager extends BaseDeviceManager implements TransactionManager
{
    /**
     * Null before the first getInstance call and again after release.
     */
    public static DeviceManager instance;

    public MOBY3000DeviceManager(final BaseCommunicationManager communicationManager)
    {
        this.communicationManager = communicationManager;
    }

    public static DeviceManager getInstance()
    {
        if (instance == null)
        {
            instance = new MOBY3000DeviceManager(new LandiCommunicationManager());
        }

        return instance;
    }

    /**
     * The argument is used only when no instance exists yet; otherwise it is ignored and the
     * existing manager is returned.
     */
    public static DeviceManager getInstance(final BaseCommunicationManager communicationManager)
    {
        if (instance == null)
        {
            instance = new MOBY3000DeviceManager(communicationManager);
        }

        return instance;
    }

    @Override
    public DisplayControl getDisplayControl()
    {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY3000;
    }

    @Override
    public boolean release() {
        // Clearing the field first lets the next getInstance build a fresh manager, even if the
        // parent release returns false.
        instance = null;
        return super.release();
    }

    /**
     * USB and Bluetooth report true; audio jack, NFC and RKI report false.
     */
    @Override
    public boolean supportsUSBInterface() {
        return true;
    }

    @Override
    public boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    public boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    public boolean supportsNFC() {
        return false;
    }

    @Override
    public boolean supportsRKI() {
        return false;
    }
}
