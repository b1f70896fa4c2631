// Stand-in for the reader comm library's Bluetooth link, reaching StandInReader.
package com.landicorp.emv.comm.api;

import android.content.Context;

/**
 * Stand-in for the reader comm library's Bluetooth link, reaching StandInReader.
 */
public class BluetoothManager extends CommunicationManagerBase {

    private static BluetoothManager instance;

    public int openingBreakTimeout;

    public static synchronized BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    /**
     * How long an open may take, in milliseconds.
     */
    public void setOpeningBreakTimeout(int timeout) {
        openingBreakTimeout = timeout;
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.BLUETOOTH;
    }
}
