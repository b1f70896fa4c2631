// Stand-in for the reader comm library's audio calibration callback.
package com.landicorp.emv.comm.api;

/**
 * Stand-in for the reader comm library's audio calibration callback.
 */
public interface CalibrateParamCallback {

    void onProgress(double progress);

    void onInformation(String message);

    void onComplete(int result, CommParameter commParameter);
}
