/*
 * Base for device managers that reach a reader through one CommunicationAdapterInterface, held in
 * a private field. The adapter is set first and initialize comes next; subclasses implement the
 * open, execute, cancel, firmware, calibration and status operations. RuaCommand checks
 * isInitialized before it calls execute and reports ReaderNotInitialized otherwise, so this flag
 * gates every command sent through a RuaCommand.
 */
package com.valnetia.roamreaderunifiedapi.communicationmanager;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

/**
 * A device manager's link to its reader, over one communication adapter. initialize gives the
 * adapter its context; until then (and after release) open is refused.
 */
public abstract class BaseCommunicationManager {

    /**
     * Public and mutable. initialize sets it to true, and RuaCommand sends nothing while it is
     * false.
     */
    public boolean isInitialized;
    private CommunicationAdapterInterface communicationAdapter;

    public void setCommunicationAdapter(CommunicationAdapterInterface communicationAdapter) {
        this.communicationAdapter = communicationAdapter;
    }

    public CommunicationAdapterInterface getCommunicationAdapter() {
        return communicationAdapter;
    }

    public void initialize(Context context) {
        // setCommunicationAdapter must come first: with no adapter this throws a
        // NullPointerException, and isInitialized stays false.
        communicationAdapter.setContext(context);
        isInitialized = true;
    }

    public abstract void open(DeviceConnectionInfo connectionInfo, ConnectionBehavior connectionBehavior, ConnectionCallback connectionCallback);

    public abstract void close(String message, ConnectionCallback connectionCallback);

    public abstract void cancelOpen();

    public abstract void execute(Command command, String commandHex, int timeout, CommandCallback callback);

    public abstract boolean cancelExecute();

    public abstract void release();

    public abstract void triggerRki(String deviceModel, CommandCallback callback);

    /**
     * Unlike the adapter's updateFirmware, this takes a retry count and no DeviceConnectionInfo.
     */
    public abstract void updateFirmware(String firmwareFile, Integer retryCount, CommandCallback callback, ConnectionCallback connectionCallback);

    public abstract void cancelFirmwareUpdate();

    public abstract void startCalibration(CalibrationListener calibrationListener);

    public abstract void stopCalibration();

    public abstract String getApiVersion();

    public abstract DeviceStatus getDeviceStatus();
}
