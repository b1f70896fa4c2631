package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

import java.util.Arrays;

/**
 * A reader's answer: the data bytes followed by a two-byte status word. 0x9000 is success,
 * 0x9100 means the reader suspended the command (it waits to be resumed), any other word is an
 * error whose ErrorCode is looked up by the word.
 */
public class LandiResponse {

    public static final int STATUS_SUCCESS = 0x9000;
    public static final int STATUS_SUSPENDED = 0x9100;

    private final byte[] data;
    private final int statusWord;

    /**
     * Throws IllegalArgumentException for an answer shorter than the status word.
     */
    public LandiResponse(byte[] response) {
        if (response == null || response.length < 2) {
            throw new IllegalArgumentException("response without status word");
        }
        data = Arrays.copyOf(response, response.length - 2);
        statusWord = ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
    }

    public ResponseCode responseCode() {
        if (statusWord == STATUS_SUCCESS) {
            return ResponseCode.Success;
        }
        if (statusWord == STATUS_SUSPENDED) {
            return ResponseCode.Suspended;
        }
        return ResponseCode.Error;
    }

    /**
     * The status word as four hex digits, e.g. "6A80".
     */
    public String getResponseCode() {
        return String.format("%04X", statusWord);
    }

    /**
     * Null unless the answer is an error.
     */
    public ErrorCode getErrorCode() {
        return responseCode() == ResponseCode.Error ? ErrorCode.getEnum(statusWord) : null;
    }

    public byte[] getDataBytes() {
        return data;
    }

    /**
     * The data bytes in hex.
     */
    public String getData() {
        return ByteUtils.byteArray2HexString(data);
    }
}
