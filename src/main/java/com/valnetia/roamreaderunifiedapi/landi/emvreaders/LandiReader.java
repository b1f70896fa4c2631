package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.communicationadapter.CommandCallback;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;

/**
 * A reader whose command answers are parsed into response maps. CommandType turns the events of
 * one sent command into DeviceResponseHandler calls on the main thread.
 */
public abstract class LandiReader {

    /**
     * The parsed data of a successful answer to the given command.
     */
    public abstract EnumMap<Parameter, Object> parseResponse(Command command, byte[] response);

    public void postResponseOnUiThread(final DeviceResponseHandler handler, final EnumMap<Parameter, Object> response) {
        if (handler == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onResponse(response);
            }
        });
    }

    /**
     * Adapts a DeviceResponseHandler to the CommandCallback of one command. Every final event
     * (success, error, suspension, timeout) gives one response map holding Command and
     * ResponseCode; an error adds ErrorCode. A parse that itself reports an error keeps it; an
     * answer that cannot be parsed at all is an InvalidCommandResponse error.
     */
    public class CommandType implements CommandCallback {

        public final DeviceResponseHandler handler;

        public CommandType(DeviceResponseHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onProgress(Command command, final ProgressMessage progressMessage, final String additionalInfo) {
            if (handler == null) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    handler.onProgress(progressMessage, additionalInfo);
                }
            });
        }

        @Override
        public void onSuccess(Command command, byte[] response) {
            EnumMap<Parameter, Object> data;
            try {
                data = parseResponse(command, response == null ? new byte[0] : response);
            } catch (RuntimeException e) {
                // an answer too short for its command
                postError(command, ErrorCode.InvalidCommandResponse);
                return;
            }
            data.put(Parameter.Command, command);
            if (!data.containsKey(Parameter.ResponseCode)) {
                data.put(Parameter.ResponseCode, ResponseCode.Success);
            }
            postResponseOnUiThread(handler, data);
        }

        @Override
        public void onError(Command command, ErrorCode error, String errorResponse, byte[] response) {
            postError(command, error);
        }

        @Override
        public void onSuspended(Command command) {
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, command);
            data.put(Parameter.ResponseCode, ResponseCode.Suspended);
            postResponseOnUiThread(handler, data);
        }

        @Override
        public void onCommandSent(Command command, String data) {
        }

        @Override
        public void onCommandTimeout(Command command, String errorMessage) {
            postError(command, ErrorCode.ReaderTimeout);
        }

        private void postError(Command command, ErrorCode error) {
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, command);
            data.put(Parameter.ResponseCode, ResponseCode.Error);
            data.put(Parameter.ErrorCode, error);
            postResponseOnUiThread(handler, data);
        }
    }
}
