/*
 * Holds one process-wide manager for the RP750x reader, built lazily over a
 * LandiCommunicationManager, and declares which interfaces and features the reader offers. release
 * drops the shared instance before the base release runs, so the next getInstance call builds a
 * new manager with a new communication link.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * The manager of the Landi readers with a PIN pad and a display (RP750x, MOBY/8500): the display
 * and keypad controls of {@link BaseBluetoothDeviceManagerWithKeypadAndDisplay}, and the
 * {@link TransactionManager} APIs, with contactless cards.
 */
public class RP750xDeviceManager extends BaseBluetoothDeviceManagerWithKeypadAndDisplay implements TransactionManager {

    /**
     * Shared by all callers; null until the first getInstance and null again after release.
     */
    public static DeviceManager instance;

    public RP750xDeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new RP750xDeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP750x;
    }

    @Override
    public boolean release() {
        // Cleared first so a later getInstance does not hand back this released manager.
        instance = null;
        return super.release();
    }

    /**
     * USB, Bluetooth, NFC and RKI are reported as supported; the audio jack is the only interface
     * reported as absent.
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
        return true;
    }

    @Override
    public boolean supportsRKI() {
        return true;
    }
}
