/*
 * Holds the connect and read timeouts fixed at construction and hands each request to
 * HttpRequestTaskFactory. The factory builds a task that is started immediately, so neither method
 * returns a result. Results come back only through the callbacks that are passed in.
 */
package com.alnolix.mpos.sdk.utils;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.jni.FirmwareDownloadCallback;
import com.alnolix.mpos.sdk.utils.network.HttpRequestTaskFactory;

import java.util.HashMap;

/**
 * The native layer's HTTP delegate: it makes the server requests the native code asks for, with
 * the timeouts given to Ingenico.initialize.
 */
public class URLConnectionImpl {
    public final int connectTimeout;
    public final int readTimeout;

    public URLConnectionImpl(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public void sendRequest(String method, String url, HashMap<String, String> headers, String body, MCMResponseCallback callback) {
        // Method, URL, headers and body go to the task unchanged, and the server's answer reaches
        // callback as an MCMResponse.
        HttpRequestTaskFactory.createJsonRequestTask(method, url, headers, body, connectTimeout, readTimeout, callback).executeTask();
    }

    public void downloadFile(String url, HashMap<String, String> headers, String filePath, MCMResponseCallback callback, FirmwareDownloadCallback downloadCallback) {
        // The file goes to filePath; both the response callback and the download progress callback
        // are handed to the task.
        HttpRequestTaskFactory.createFileDownloadTask(url, headers, filePath, connectTimeout, readTimeout, callback, downloadCallback).executeTask();
    }
}
