/*
 * Base for HTTP requests run as Android AsyncTasks that produce an MCMResponse. A subclass builds
 * its connection with setupConnection, which applies the JSON headers, timeouts and caller headers
 * held in the fields set by the constructor. For HTTPS it can also pass the connection through
 * enableTls12OnPreLollipop and use the ALWAYS_VERIFY hostname check. executeTask starts the task,
 * and cancel is left to the subclass.
 */
package com.alnolix.mpos.sdk.utils.network;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;
import com.alnolix.mpos.sdk.utils.MCMResponse;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Represents an asynchronous http request.
 */
public abstract class HttpRequestTask extends AsyncTask<Void, Void, MCMResponse> {
    public static final String ALLAVIK_HOST_NAME = "*.payments-host.example";
    
    /**
     * Captured once when the class loads, so a later HttpsURLConnection.setDefaultHostnameVerifier
     * call does not change what ALWAYS_VERIFY delegates to.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Accepts only when the platform's default verifier matches the hostname passed in against the
     * peer's certificate names and the subject DN
     * text of the peer's own certificate contains ALLAVIK_HOST_NAME as a plain substring, "*."
     * included. Both checks must hold.
     */
    public static final HostnameVerifier ALWAYS_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
           X509Certificate certificate;
           // Evaluated before the try, so the platform check runs even when reading the peer
           // certificates then fails.
           boolean hostMatches = PLATFORM_VERIFIER.verify(hostname, session);
           try
            {
               // Index 0 of the returned chain is the peer's own certificate; the cast assumes an
               // X.509 certificate.
               certificate = (X509Certificate) session.getPeerCertificates()[0];
               boolean subjectMatches = certificate.getSubjectX500Principal().toString().contains(ALLAVIK_HOST_NAME);
               return hostMatches && subjectMatches;
            } 
            catch (SSLPeerUnverifiedException e) {
                Log.e("HostnameVerifier Error!", e.toString());
                // A session with no verified peer is rejected, whatever the platform check
                // returned.
                return false;
            }
        }
    };
    
    public final String type;
    public final String urlString;
    public final String body;
    public final HashMap<String, String> headers;
    public final boolean isContentJSON;
    /**
     * Not final, unlike the other fields, so the callback can be replaced after construction.
     */
    public MCMResponseCallback callback;
    public final int connectionTimeout;
    public final int readTimeout;

    public HttpRequestTask(String type, String urlString, HashMap<String, String> headers, String body, int connectionTimeout, int readTimeout, boolean isContentJSON, MCMResponseCallback callback)
    {
        this.type = type;
        this.urlString = urlString;
        this.headers = headers;
        this.body = body;
        this.callback = callback;
        this.isContentJSON = isContentJSON;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeTask() {
        // Uses the shared thread pool so several requests can run at once instead of queuing on
        // AsyncTask's default serial executor.
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void cancel();
    
    public URLConnection setupConnection() throws IOException{
        // Only spaces are encoded, e.g. "a b?x=1 2" becomes "a%20b?x=1%202"; every other character
        // is passed through as given.
        URL url = new URL(urlString.replace(" ", "%20"));
        // openConnection does not connect yet, which is why request properties and timeouts can
        // still be set below; the subclass connects when it writes or reads.
        URLConnection urlConnection = url.openConnection();
        
        urlConnection.setUseCaches(false);

        if (isContentJSON) {
            //JSON
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
        }

        // Both values are in milliseconds, and 0 means wait indefinitely, as URLConnection defines
        // them.
        urlConnection.setReadTimeout(readTimeout);
        urlConnection.setConnectTimeout(connectionTimeout);

        // Caller headers are applied after the JSON defaults, so an entry such as Content-Type
        // replaces the default. headers must not be null, and an empty map adds nothing.
        Set set = headers.entrySet();
        Iterator i = set.iterator();
        while (i.hasNext()) {
            Map.Entry me = (Map.Entry) i.next();
            urlConnection.setRequestProperty((String) me.getKey(), (String) me.getValue());
        }
        
       
        return urlConnection;
    }
    
    /**
     * Forces the connection to use TLS 1.2 on Android versions before 5.1.
     * 
     * @param connection
     * @return HttpsURLConnection : supported Tls 1.2
     */
    public static HttpsURLConnection enableTls12OnPreLollipop(HttpsURLConnection connection) 
    {
        // LOLLIPOP_MR1 is API 22, so API 21 and below get the TLS 1.2 factory; newer versions
        // return the connection untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) 
        {
            try 
            {
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // Null arguments select the default key managers, trust managers and random
                // source, so certificate validation stays with the platform.
                sslContext.init(null, null, null);
                SSLSocketFactory baseFactory = sslContext.getSocketFactory();
                // custom factory
                Tls12SocketFactory tls12Factory = new Tls12SocketFactory(baseFactory);
                // set socket factory
                connection.setSSLSocketFactory(tls12Factory);
                
            } 
            catch (Exception exc) 
            {
                // keep the connection's default socket factory
            }
        }
        // Same object as passed in; if any setup step throws, it keeps its existing socket
        // factory.
        return connection;
    }
    

}
