/*
 * Adds reader configuration events to the device status handler: a configured result with
 * capabilities, progress messages, and firmware update and setup requests that each come with a
 * callback.
 */
package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.data.Capabilities;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;

/**
 * Reader connection events plus the reader configuration steps that follow a connection.
 */
public interface DeviceStatusAndEMVConfigurationHandler extends DeviceStatusHandlerWithAudioJackDetection {
    void onConfigured(Integer responseCode, Capabilities capabilities);

    void onProgress(Integer progressCode, String message);

    /**
     * Receives the kind of firmware update the reader needs, with a callback to answer through.
     */
    void performFirmwareUpdate(FirmwareUpdateAction firmwareUpdateAction, UserActionResponseCallback callback);

    void performSetup(UserActionResponseCallback callback);
}
