package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * How an adapter is opened, where a link needs more than a plain open (such as the USB modes).
 */
public interface ConnectionBehavior {

    void connect(CommunicationAdapterInterface adapter, DeviceConnectionInfo deviceConnectionInfo, ConnectionCallback connectionCallback);
}
