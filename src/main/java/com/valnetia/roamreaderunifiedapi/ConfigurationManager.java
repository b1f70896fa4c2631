package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;

/**
 * Reader configuration requests of a DeviceManager. Each answer reaches the handler as a response
 * map with Command and ResponseCode, and the data named below.
 */
public interface ConfigurationManager {

    /**
     * Parameter.ReaderVersion (the raw text) and, when the reader's version record could be read,
     * Parameter.ReaderVersionInfo (the extended record, with serial number and Bluetooth address).
     */
    void readVersion(DeviceResponseHandler deviceResponseHandler);

    /**
     * Parameter.InterfaceDeviceSerialNumber.
     */
    void readCapabilities(DeviceResponseHandler deviceResponseHandler);

    /**
     * Parameter.BatteryLevel (percent) and, when asked for, Parameter.BatteryChargingStatus.
     */
    void getBatteryStatus(boolean withChargingStatus, DeviceResponseHandler deviceResponseHandler);

    /**
     * Parameter.FirmwareVersion.
     */
    void getFirmwareVersion(FirmwareComponentType type, DeviceResponseHandler deviceResponseHandler);

    /**
     * Parameter.RawResponse: the checksum in hex.
     */
    void getFirmwareChecksum(FirmwareChecksumType type, DeviceResponseHandler deviceResponseHandler);

    /**
     * Puts the reader in firmware update mode, then installs the file; progress comes as
     * UpdatingFirmware with "written/total".
     */
    void updateFirmware(String firmwareFile, Integer retryCount, DeviceResponseHandler deviceResponseHandler);

    void cancelFirmwareUpdate();

    /**
     * Parameter.KSN.
     */
    void retrieveKSN(DeviceResponseHandler deviceResponseHandler);

    void enableDeviceLogging(boolean enable, DeviceResponseHandler deviceResponseHandler);

    /**
     * Parameter.DeviceLog: the whole log, read part by part.
     */
    void retrieveDeviceLog(DeviceResponseHandler deviceResponseHandler);

    void configureBeep(boolean enable, boolean defaultBeep, DeviceResponseHandler deviceResponseHandler);

    void configureIdleShutdownTimeout(int minutes, DeviceResponseHandler deviceResponseHandler);

    void resetDevice(DeviceResponseHandler deviceResponseHandler);

    void selectE2EKey(Integer keyLocationIndex, DeviceResponseHandler deviceResponseHandler);

    void setVasMerchant(String merchantId, String merchantUrl, DeviceResponseHandler deviceResponseHandler);

    /**
     * Replaces the reader's AID list.
     */
    void submitAIDList(List<ApplicationIdentifier> aids, DeviceResponseHandler deviceResponseHandler);

    /**
     * Replaces the reader's certification authority public keys.
     */
    void submitPublicKeys(List<PublicKey> keys, DeviceResponseHandler deviceResponseHandler);

    /**
     * Parameter.KeyMappingInfo.
     */
    void readKeyMappingInfo(DeviceResponseHandler deviceResponseHandler);
}
