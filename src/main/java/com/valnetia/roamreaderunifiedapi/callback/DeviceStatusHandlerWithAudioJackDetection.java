package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Also hears when an audio-jack reader's detection starts and stops.
 */
public interface DeviceStatusHandlerWithAudioJackDetection extends DeviceStatusHandler {

    void onDetectionStarted();

    void onDetectionStopped();
}
