/*
 * Passes open, close and execute requests down to a BbposCommunicationAdapter installed by the
 * constructor, and answers device-status queries from the static SwiperController instance.
 * Opening is gated by the inherited isInitialized flag: open fails fast while it is false, and
 * release sets it back to false, so an open after release reports OPEN_DEVICE_FAILED until the
 * flag is set true again elsewhere.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionBehavior;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;

import swiper.core.SwiperController;

public class BbposCommunicationManager extends BaseCommunicationManager{

    /**
     * open, close and execute all fetch the adapter through getCommunicationAdapter, so they rely
     * on this assignment having happened first.
     */
    public BbposCommunicationManager() {
        setCommunicationAdapter(new BbposCommunicationAdapter());
    }

    @Override
    public void triggerRki(String startRKI, CommandCallback commandEndList) {

    }

    @Override
    public void open(DeviceConnectionInfo connectionInfo, ConnectionBehavior connectionBehavior, ConnectionCallback connectionCallback) {
        // The callback gets the error and the adapter's open is never called, so no connection
        // attempt is made while the flag is false.
        if (isInitialized == false)
        {
            connectionCallback.onOpenError(DeviceStatus.OPEN_DEVICE_FAILED);
            return;
        }

        this.getCommunicationAdapter().open(connectionInfo, connectionCallback);
    }

    @Override
    public void cancelOpen() {

    }

    @Override
    public void release() {
        // Clearing the flag is what makes later open calls fail early; nothing is sent to the
        // adapter here.
        isInitialized = false;
    }

    @Override
    public boolean cancelExecute() {
        return true;
    }

    @Override
    public void cancelFirmwareUpdate() {

    }

    @Override
    public void updateFirmware(String updateFirmwareFile, Integer fileCrc, CommandCallback commandEndList, ConnectionCallback connectionCallback) {

    }

    @Override
    public void startCalibration(CalibrationListener calibrationListener) {

    }

    @Override
    public void stopCalibration() {

    }

    @Override
    public void close(String cmd, ConnectionCallback connectionCallback) {
        this.getCommunicationAdapter().close(cmd, connectionCallback);
    }

    @Override
    public void execute(Command cmd, String timeout, int minLength, CommandCallback commandEndList) {
        this.getCommunicationAdapter().execute(cmd, timeout, minLength, commandEndList);
    }

    @Override
    public String getApiVersion() {
        return "4.3.13";
    }

    @Override
    public DeviceStatus getDeviceStatus() {
        SwiperController swiperController = null;

        // The static instance is read while holding the SwiperController class lock; with no
        // instance this throws IllegalStateException instead of returning a DeviceStatus, so the
        // controller must exist before status is queried.
        synchronized (SwiperController.class)
        {
            if (SwiperController.instance != null)
            {
                swiperController = SwiperController.instance;
            }
            else
            {
                throw new IllegalStateException("SwiperController.createInstance() needs to be called before SwiperController.getInstance()");
            }
        }

        // The controller's own state is translated into this API's DeviceStatus by
        // DeviceStatus.getReaderState.
        return DeviceStatus.getReaderState(swiperController.getState());
    }
}
