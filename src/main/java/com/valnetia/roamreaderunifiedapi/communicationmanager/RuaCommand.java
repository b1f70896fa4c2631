package com.valnetia.roamreaderunifiedapi.communicationmanager;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;

/**
 * One command, its hex and its timeout, ready to be sent.
 */
public class RuaCommand {

    private final Command command;
    private final String commandHex;
    private final int timeout;

    public RuaCommand(Command command, String commandHex, int timeout) {
        this.command = command;
        this.commandHex = commandHex;
        this.timeout = timeout;
    }

    /**
     * Without a manager, or before it is initialized, the callback gets ReaderNotInitialized and
     * nothing is sent.
     */
    public void execute(BaseCommunicationManager communicationManager, CommandCallback callback) {
        if (communicationManager == null || !communicationManager.isInitialized) {
            callback.onError(command, ErrorCode.ReaderNotInitialized, null, null);
            return;
        }
        communicationManager.execute(command, commandHex, timeout, callback);
    }
}
