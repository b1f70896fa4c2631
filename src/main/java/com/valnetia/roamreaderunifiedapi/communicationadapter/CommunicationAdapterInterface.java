/*
 * Defines one reader link as a communication manager uses it. A command goes in as hex with a
 * timeout and a CommandCallback, which hears its progress, answer or error. Open, close and
 * firmware updates report link state through a ConnectionCallback, and updateFirmware takes both
 * kinds of callback.
 */
package com.valnetia.roamreaderunifiedapi.communicationadapter;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * The link to one kind of reader: opens it, sends hex commands and reports their answers.
 */
public interface CommunicationAdapterInterface {

    /**
     * BaseCommunicationManager.initialize passes its context here before it sets isInitialized.
     */
    void setContext(Context context);

    void open(DeviceConnectionInfo deviceConnectionInfo, ConnectionCallback connectionCallback);

    void close(String message, ConnectionCallback connectionCallback);

    void execute(Command command, String commandHex, int timeout, CommandCallback callback);

    void cancelOpen();

    boolean cancelExecute();

    void cancelFirmwareUpdate();

    void startCalibration(CalibrationListener calibrationListener);

    void stopCalibration();

    void triggerRki(String deviceModel, DeviceConnectionInfo deviceConnectionInfo, CommandCallback callback);

    void updateFirmware(String file, DeviceConnectionInfo deviceConnectionInfo, CommandCallback callback, ConnectionCallback connectionCallback);

    CommunicationType getActiveCommunicationType();

    boolean isConnected();
}
