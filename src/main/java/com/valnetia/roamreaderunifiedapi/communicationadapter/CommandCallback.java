package com.valnetia.roamreaderunifiedapi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Events of one command sent through a communication adapter.
 */
public interface CommandCallback {

    void onProgress(Command command, ProgressMessage progressMessage, String additionalInfo);

    /**
     * response is the answer's data, without the reader's status word.
     */
    void onSuccess(Command command, byte[] response);

    void onError(Command command, ErrorCode error, String errorResponse, byte[] response);

    void onSuspended(Command command);

    void onCommandSent(Command command, String data);

    void onCommandTimeout(Command command, String errorMessage);
}
