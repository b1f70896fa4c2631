package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * Receives a command's progress and its final response map (Command, ResponseCode, and on error
 * ErrorCode, plus the parsed data).
 */
public interface DeviceResponseHandler {

    void onResponse(Map<Parameter, Object> response);

    void onProgress(ProgressMessage message, String additionalMessage);
}
