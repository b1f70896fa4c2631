/*
 * Reader screen operations. Each reports its outcome asynchronously to the DeviceResponseHandler
 * it is passed, not through a return value.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

import java.util.List;

/**
 * The reader's display. Text arguments are hex strings of the characters to show.
 */
public interface DisplayControl {

    void clearDisplay(DeviceResponseHandler deviceResponseHandler);

    void enableBackLight(boolean isEnable, DeviceResponseHandler deviceResponseHandler);

    void returnToHomeScreen(DeviceResponseHandler deviceResponseHandler);

    /**
     * The charset tells the reader how to decode the hex-encoded title and each menu entry.
     */
    void showMenuOptions(String mainTitle, List<String> subMenu, DisplayTextCharset displayTextCharset, DeviceResponseHandler deviceResponseHandler);

    /**
     * Writes the hex-encoded text starting at the given row and column of the reader's screen.
     */
    void writeText(Integer row, Integer column, DisplayTextCharset displayTextCharset, String text, DeviceResponseHandler deviceResponseHandler);
}
