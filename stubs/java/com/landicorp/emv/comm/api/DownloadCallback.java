// Stand-in for the reader comm library's firmware download callback.
package com.landicorp.emv.comm.api;

/**
 * Stand-in for the reader comm library's firmware download callback.
 */
public interface DownloadCallback {

    void onDownloadComplete();

    void onDownloadProgress(int current, int total);

    void onDownloadError(int code);
}
