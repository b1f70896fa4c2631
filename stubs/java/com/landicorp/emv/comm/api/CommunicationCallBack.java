// Stand-in for the reader comm library's exchange callback.
package com.landicorp.emv.comm.api;

/**
 * Stand-in for the reader comm library's exchange callback.
 */
public interface CommunicationCallBack {

    void onReceive(byte[] data);

    void onSendOK();

    void onError(int code, String message);

    void onProgress(byte[] data);

    void onTimeout();
}
