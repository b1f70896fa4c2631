package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

/**
 * The RP750x: the Landi manager's commands, and remote key injection (the reader the key
 * injection library is written for).
 */
public class RP750xDeviceManager extends MOBY3000DeviceManager {

    public static DeviceManager instance;

    public RP750xDeviceManager(BaseCommunicationManager communicationManager) {
        super(communicationManager);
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
        instance = null;
        return super.release();
    }

    @Override
    public boolean supportsRKI() {
        return true;
    }
}
