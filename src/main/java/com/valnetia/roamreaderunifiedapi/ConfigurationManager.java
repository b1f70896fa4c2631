package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;

/**
 * Reader configuration requests of a DeviceManager.
 */
public interface ConfigurationManager {

    /**
     * The answer reaches the handler with Parameter.ReaderVersion (the raw text) and, when the
     * reader's version record could be read, Parameter.ReaderVersionInfo.
     */
    void readVersion(DeviceResponseHandler deviceResponseHandler);
}
