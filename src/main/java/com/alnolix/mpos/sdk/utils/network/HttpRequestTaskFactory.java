/*
 * Builds the two concrete request tasks so callers only deal with these static methods. One is a
 * file download that writes to filePath and takes an extra FirmwareDownloadCallback. The other is
 * a JSON request whose HTTP method is given as a string.
 */
package com.alnolix.mpos.sdk.utils.network;

import app.network.FirmwareDownloadTask;
import app.network.ServerRequestTask;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.jni.FirmwareDownloadCallback;

import java.util.HashMap;

/**
 * Http request factory.
 */
public final class HttpRequestTaskFactory {
    public static FirmwareDownloadTask createFileDownloadTask(String urlString, HashMap<String, String> headers, String filePath, int connectionTimeout, int readTimout,  MCMResponseCallback callback, FirmwareDownloadCallback downloadCallback) {
        return new FirmwareDownloadTask(urlString, headers, filePath, connectionTimeout, readTimout, callback, downloadCallback);
    }

    public static HttpRequestTask createJsonRequestTask(String httpRequestType, String urlString, HashMap<String, String> headers, String body, int connectionTimeout, int readTimout, MCMResponseCallback callback) {
        // The result is typed as HttpRequestTask, so callers see only the base API such as
        // executeTask and cancel.
        return new ServerRequestTask(httpRequestType, urlString, headers, body, connectionTimeout, readTimout, callback);
    }
}
