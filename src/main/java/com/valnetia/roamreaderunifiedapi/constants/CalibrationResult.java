/*
 * Outcome of an audio-jack calibration: succeeded, failed or interrupted.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CalibrationResult {
    Succeeded,
    Failed,
    Interrupted
}
