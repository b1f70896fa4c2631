/*
 * Downloads a resource with a GET request and streams the response body into the file at filePath,
 * reporting byte progress to a FirmwareDownloadCallback along the way. doInBackground picks an
 * HTTPS or a plain HTTP path from the URL prefix and opens the connection through the inherited
 * setupConnection. It copies the body with copyWithProgress, then hands one MCMResponse to the
 * MCMResponseCallback, holding either the status code or the caught exception. The open connection
 * is kept in a volatile field so that cancel, called from another thread, can disconnect it.
 */
package app.network;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.jni.FirmwareDownloadCallback;
import com.alnolix.mpos.sdk.utils.MCMResponse;
import com.alnolix.mpos.sdk.utils.MCMResponseBuilder;
import com.alnolix.mpos.sdk.utils.network.HttpRequestTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * This Asynchronous Task
 * is the class that is
 * used by the Software
 * to interact with the
 * server as a client.
 * This sends a request and
 * writes the response body to a file.
 */
public class FirmwareDownloadTask extends HttpRequestTask {

    public final FirmwareDownloadCallback firmwareCallback;
    public final String filePath;

    /**
     * Set when doInBackground opens its connection. It is volatile so that cancel on another
     * thread sees the current value. A run sets only the field that matches its URL scheme.
     */
    public volatile HttpURLConnection httpConnection;
    public volatile HttpsURLConnection httpsConnection;

    public FirmwareDownloadTask(String urlString, HashMap<String, String> requestHeaders, String filePath, int secondsToConnect, int secondsToRead, MCMResponseCallback callback, FirmwareDownloadCallback firmwareCallback) {
        // Always a GET with no request body. The downloaded body goes to the file, not into the
        // MCMResponse.
        super("GET", urlString, requestHeaders, null, secondsToConnect, secondsToRead, false, callback);
        this.filePath = filePath;
        this.firmwareCallback = firmwareCallback;
    }

    @Override
    public MCMResponse doInBackground(Void... params) {
        MCMResponse serverResponse = null;

        if(urlString.toLowerCase().startsWith("https")) {
            MCMResponseBuilder response = new MCMResponseBuilder();
            InputStream input = null;
            FileOutputStream fileOutputStream = null;
            try {
                httpsConnection = (HttpsURLConnection) setupConnection();

                httpsConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

                httpsConnection.setRequestMethod(type);

                // The returned connection replaces the field, so cancel and the finally block act
                // on whatever enableTls12OnPreLollipop hands back.
                httpsConnection = enableTls12OnPreLollipop(httpsConnection);
                input = httpsConnection.getInputStream();

                // The file is created or truncated only after getInputStream succeeds, so a
                // connection that fails here leaves an existing file untouched.
                fileOutputStream = new FileOutputStream(new File(filePath));

                copyWithProgress(httpsConnection.getContentLength(), input, fileOutputStream, this.firmwareCallback);

                int responseCode;
                try {
                    // Read after the body has been copied. If the first call throws IOException it
                    // is tried once more, and a second failure goes to the outer catch.
                    responseCode = httpsConnection.getResponseCode();
                } catch (IOException e) {
                    responseCode = httpsConnection.getResponseCode();
                }

                response.setResponseCode(responseCode);
            } catch (Exception e) {
                // Any failure becomes an exception response instead of a status code, including an
                // error status that makes getInputStream throw.
                serverResponse = new MCMResponse(e);
            } finally {
                if (httpsConnection != null) {
                    httpsConnection.disconnect();
                }
                // The connection is disconnected first, then the file and the input stream are
                // closed. A close failure replaces any earlier result with a response for that
                // exception.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                    serverResponse = new MCMResponse(e);
                }
            }

            // Only a run with no exception builds its result from the recorded status code.
            if (serverResponse == null) {
                serverResponse = response.createServerResponse();
            }
        }
        else {
            MCMResponseBuilder response = new MCMResponseBuilder();
            InputStream input = null;
            FileOutputStream fileOutputStream = null;
            try {

                httpConnection = (HttpURLConnection) setupConnection();
                httpConnection.setRequestMethod(type);
                input = httpConnection.getInputStream();

                fileOutputStream = new FileOutputStream(new File(filePath));

                copyWithProgress(httpConnection.getContentLength(), input, fileOutputStream, this.firmwareCallback);

                response.setResponseCode(httpConnection.getResponseCode());
            } catch (Exception e) {
                serverResponse = new MCMResponse(e);
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                    serverResponse = new MCMResponse(e);
                }
            }

            if (serverResponse == null) {
                serverResponse = response.createServerResponse();
            }
        }

        // All done inside of the Asynctask.doInBackground! So we can send the server response.
        if (this.callback != null){
            this.callback.done(serverResponse);
        }

        // Clearing callback after delivery means a later doInBackground on this object delivers
        // nothing. The null return means results reach callers only through done.
        this.callback = null;
        return null;
    }

    public final void copyWithProgress(int contentLength, final InputStream in, final FileOutputStream out, final FirmwareDownloadCallback firmwareCallback) throws IOException {
        final byte[] buffer = new byte[4096];

        int bytesRead;
        int bytesTotal = 0;

        // Total byte count at the last progress report; 0 means no report yet
        int bytesAtLastUpdate = 0;
        final int progressSize = 50000;
        // The loop ends when read returns 0 or -1.
        while ((bytesRead = in.read(buffer)) > 0) {
            out.write(buffer, 0, bytesRead);
            bytesTotal += bytesRead;

            // A report is sent on the first chunk, after more than progressSize bytes since the
            // last report, and when the total equals contentLength. With full 4096-byte reads,
            // reports land at 4096, then 57344, the first total more than 50000 past 4096. When
            // getContentLength gives -1 for an unknown length, no final report is forced.
            if (
                    (bytesAtLastUpdate != 0 && bytesTotal - bytesAtLastUpdate <= progressSize)
                    && (bytesTotal != contentLength)) {
                continue;
            }

            firmwareCallback.firmwareDownloadInProgress(bytesTotal, contentLength);
            bytesAtLastUpdate = bytesTotal;
        }
    }

    @Override
    public void cancel() {
        // Disconnects whichever connection field is set, checking HTTPS first. If neither has been
        // set yet, nothing happens.
        if (httpsConnection != null) {
            httpsConnection.disconnect();
        } else if (httpConnection != null) {
            httpConnection.disconnect();
        }
    }
}
