/*
 * Reports whether an open succeeded or failed, with its DeviceStatus, and a close with its
 * message.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;

public interface ConnectionCallback {

    void onOpenSuccess();

    void onOpenError(DeviceStatus deviceStatus);

    void onClose(String message);
}
