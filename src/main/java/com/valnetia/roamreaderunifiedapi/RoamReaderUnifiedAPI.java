package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.MOBY3000DeviceManager;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.RP750xDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

/**
 * Entry point of the reader library.
 */
public class RoamReaderUnifiedAPI {

    /**
     * The shared manager of the given model, or null for a model this library has no manager for
     * (and for null).
     */
    public static DeviceManager getDeviceManager(DeviceType deviceType) {
        if (deviceType == null) {
            return null;
        }
        switch (deviceType) {
            case G4x:
                return G4XDeviceManager.getInstance();
            case RP750x:
                return RP750xDeviceManager.getInstance();
            case RP450c:
            case RP45BT:
            case MOBY3000:
            case MOBY5500:
            case MOBY8500:
                // the Landi EMV readers answer the same commands: the library's Landi manager serves them all
                return MOBY3000DeviceManager.getInstance();
            default:
                return null;
        }
    }

    public static void enableDebugLogging(boolean enable) {
        LogUtils.debugEnabled = enable;
    }
}
