/*
 * Sends a request with any method and an optional string body, then delivers the status code and
 * response text, or the caught exception, to an MCMResponseCallback. doInBackground picks an HTTPS
 * or plain HTTP path from the URL prefix and writes the body when it is non-empty. It then reads
 * the success stream or the error stream according to the status and joins the lines with
 * readResponseBody. The connection stays local to doInBackground.
 */
package app.network;

import android.text.TextUtils;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.utils.MCMResponse;
import com.alnolix.mpos.sdk.utils.MCMResponseBuilder;
import com.alnolix.mpos.sdk.utils.network.HttpRequestTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
 * expects a response.
 */
public class ServerRequestTask extends HttpRequestTask {


    public ServerRequestTask(String requestType, String urlString, HashMap<String, String> requestHeaders, String body, int secondsToConnect, int secondsToRead, MCMResponseCallback callback) {
        super(requestType, urlString, requestHeaders, body, secondsToConnect, secondsToRead, true, callback);
    }

    @Override
    public MCMResponse doInBackground(Void... params) {
        MCMResponse serverResponse = null;

        if(urlString.toLowerCase().startsWith("https")) {
            MCMResponseBuilder response = new MCMResponseBuilder();
            HttpsURLConnection urlConnection = null;
            OutputStream stream = null;
            try {

                urlConnection = (HttpsURLConnection) setupConnection();
                // Fixed-length mode has to be set before the connection opens. The length is the
                // byte count of the default-charset encoding, the same bytes written below; for
                // example "abc" gives 3. A null or empty body skips this.
                if (!TextUtils.isEmpty(body)) {
                    // Fixed-length streaming of the request body
                    urlConnection.setFixedLengthStreamingMode(body.getBytes().length);
                }
                urlConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());


                urlConnection.setRequestMethod(type);

                urlConnection = enableTls12OnPreLollipop(urlConnection);

                // getOutputStream opens the connection, so every setting above must come before
                // it. A null or empty body sends nothing.
                if (!TextUtils.isEmpty(body)) {
                    stream = urlConnection.getOutputStream();
                    stream.write(body.getBytes());
                    stream.flush();
                }
                int responseCode;
                // If the first call throws IOException it is tried once more. A second failure
                // reaches the outer catch.
                try {
                    responseCode = urlConnection.getResponseCode();
                } catch (IOException e) {
                    responseCode = urlConnection.getResponseCode();
                }

                // Status codes below 400 read the input stream. Every other code reads the error
                // stream. getErrorStream can be null, in which case reading
                // throws and the catch turns that into the response.
                InputStream responseStream = (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) ?
                        urlConnection.getInputStream() : urlConnection.getErrorStream();
                // The code is stored before the body is read. If reading throws, the exception
                // response replaces the whole result.
                response.setResponseCode(responseCode);
                response.setResponse(readResponseBody(responseStream));

            } catch (Exception e) {
                serverResponse = new MCMResponse(e);
            } finally {
                if(urlConnection != null)
                    urlConnection.disconnect();
                // The output stream is closed after disconnect. A close failure is only printed
                // and does not change the result.
                if(stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (serverResponse == null) {
                serverResponse = response.createServerResponse();
            }
        }
        else {
            MCMResponseBuilder response = new MCMResponseBuilder();
            HttpURLConnection urlConnection = null;
            OutputStream stream = null;
            try {
                urlConnection = (HttpURLConnection) setupConnection();
                // This plain HTTP path sets no fixed-length mode and reads the status code without
                // a retry.
                urlConnection.setRequestMethod(type);

                if (!TextUtils.isEmpty(body)) {
                    stream = urlConnection.getOutputStream();
                    stream.write(body.getBytes());
                    stream.flush();
                }
                int responseCode = urlConnection.getResponseCode();
                InputStream responseStream = (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) ?
                        urlConnection.getInputStream() : urlConnection.getErrorStream();
                response.setResponseCode(responseCode);
                response.setResponse(readResponseBody(responseStream));

            } catch (Exception e) {
                serverResponse = new MCMResponse(e);
            } finally {
                if(urlConnection != null)
                    urlConnection.disconnect();
                if(stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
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

        // After done has been called, callback is cleared, so a later run on this object delivers
        // nothing. The null return leaves delivery to the callback alone.
        this.callback = null;
        return null;
    }

    public final String readResponseBody(InputStream inputStream) throws IOException {
        // InputStreamReader uses the platform default charset, and a null stream makes its
        // constructor throw. readLine strips line terminators, so the lines are joined with
        // nothing between them: "a\nb" becomes "ab".
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseBody = new StringBuilder();

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            responseBody.append(line);
        }
        bufferedReader.close();

        return responseBody.toString();
    }

    @Override
    public void cancel() {
        // Nothing to do
    }
}
