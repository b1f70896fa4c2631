/*
 * Listener for audio-jack calibration: numeric progress and text messages come in as calibration
 * runs, and then the result arrives together with the calibration parameters.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

/**
 * Audio-jack calibration events.
 */
public interface CalibrationListener {

    void onProgress(double progress);

    void onInformation(String message);

    void onComplete(CalibrationResult result, CalibrationParameters parameters);
}
