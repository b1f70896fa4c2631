/*
 * Sends one binary request body to the payment gateway over HTTPS and returns the raw response
 * bytes. The constructor picks the URL; sendRequest appends the params as a query string, refuses
 * any URL outside the gateway domain, posts the body, checks each server certificate's dates and
 * reads a 200 response in full. Each failure path caught here returns an error payload from
 * GatewayUtils.buildRequest carrying the DF48 context ID and a four-digit code, so callers get
 * bytes rather than an exception. applyTls and hostnameVerifier shape the connection before it
 * opens.
 */
package app.gateway;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ConnectTimeoutException;

public class SecureHttpClient {
    public byte[] requestBody;
    public String url = "";
    public QueryParams params = new QueryParams();
    /**
     * Both timeouts are in milliseconds, 60 seconds each, and can be changed before sendRequest.
     */
    public int connectTimeout = 60000;
    public int readTimeout = 60000;

    public SecureHttpClient(byte[] paramArrayOfByte, String sUrl)
    {
        this.requestBody = paramArrayOfByte;
        // Order of choice: the given URL if non-empty, then the configured gateway URL if
        // non-empty, then the built-in default.
        if (sUrl != null && sUrl.compareTo("") != 0) {
            this.url = sUrl;
        } else {
            String gatewayUrl = GatewayUtils.getGatewayUrl();
            if (gatewayUrl != null && gatewayUrl.compareTo("") != 0) {
                this.url = gatewayUrl;
            } else {
                this.url = "https://gateway.payments.example:9998/payment-gateway/binaryConversation40";
            }
        }
    }

    public byte[] sendRequest()
    {
        byte[] responseBytes = null;
        byte[] actionCodeError = null;
        // The params are copied only to read DF48; ContextID is null when it is absent and is
        // still passed to every error payload.
        LinkedHashMap localLinkedHashMap = new LinkedHashMap();
        Map sessionParams = this.params.params;
        localLinkedHashMap.putAll(sessionParams);
        String ContextID = (String)localLinkedHashMap.get("DF48");
        InputStream inputStream = null;
        HttpsURLConnection connection = null;
        try {
            String queryString = this.params.toQueryString();
            // The query string follows a "?", so url must not already carry a query of its own.
            URL gatewayURL = new URL(this.url + "?" + queryString);

            // A URL without the gateway domain substring is never contacted and gets a 4911
            // payload.
            if (this.url.toLowerCase().contains("payments.example"))
            {
                connection = (HttpsURLConnection) gatewayURL.openConnection();
                connection.setHostnameVerifier(this.hostnameVerifier);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);
                connection.setRequestProperty("Content-Type", "text/xml");
                connection.setRequestProperty("Accept", "application/octet-stream");
                connection.setRequestProperty("Content-Length", ""+ this.requestBody.length);
                connection.setConnectTimeout(this.connectTimeout);
                connection.setReadTimeout(this.readTimeout);
                // The socket factory must be set before getOutputStream opens the connection,
                // because HttpsURLConnection rejects a new factory once connected.
                SecureHttpClient.applyTls(connection);
                // Writing the body opens the connection, so server certificates are available next
                // and the later connect() call changes nothing.
                OutputStream m7 = connection.getOutputStream();
                m7.write(this.requestBody);
                m7.flush();
                Certificate[] gatewayCercificate = connection.getServerCertificates();
                int certLength = gatewayCercificate.length;
                // checkValidity throws for an expired or not-yet-valid certificate; both
                // exceptions are caught below and give 4911 before any response is read.
                for (int i = 0; i < certLength; i++) {
                    Certificate cert = gatewayCercificate[i];
                    if (cert instanceof X509Certificate) {
                        ((X509Certificate)cert).checkValidity();
                    }
                }
                connection.connect();
                int responseCode = connection.getResponseCode();

                // Only status 200 reads the body; any other status returns a 4910 payload.
                if (responseCode == 200)
                {
                    inputStream = connection.getInputStream();
                    DataInputStream inputDS = new DataInputStream(inputStream);
                    byte[] buffer = new byte[1024];
                    int byteReaded = 0;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Reads chunks of up to 1024 bytes until end of stream, so a 2500-byte
                    // response takes three reads.
                    while ((byteReaded = inputDS.read(buffer, 0, 1024)) != -1)
                    {
                        baos.write(buffer, 0, byteReaded);
                    }
                    inputDS.close();
                    responseBytes = baos.toByteArray();

                    if (responseBytes == null)
                    {
                        GatewayUtils.logDebug("Network", "HTTPS response is null");
                        actionCodeError = GatewayUtils.buildRequest(ContextID, "4901").getBytes();
                        return actionCodeError;
                    }
                }
                else {
                    actionCodeError = GatewayUtils.buildRequest(ContextID, "4910").getBytes();
                    return actionCodeError;
                }
            } else {
                actionCodeError = GatewayUtils.buildRequest(ContextID, "4911").getBytes();
                return actionCodeError;
            }
        } catch (MalformedURLException me) {
            me.printStackTrace();
            actionCodeError = GatewayUtils.buildRequest(ContextID, "4901").getBytes();
            return actionCodeError;
        }
        catch (ConnectTimeoutException ce) {
            // Both timeout types are subclasses of IOException, so they must come before the
            // general handler; all three give 4900.
            ce.printStackTrace();
            actionCodeError = GatewayUtils.buildRequest(ContextID, "4900").getBytes();
            return actionCodeError;
        }
        catch (SocketTimeoutException ce) {
            ce.printStackTrace();
            actionCodeError = GatewayUtils.buildRequest(ContextID, "4900").getBytes();
            return actionCodeError;
        }
        catch (IOException ioE) {
            ioE.printStackTrace();
            actionCodeError = GatewayUtils.buildRequest(ContextID, "4900").getBytes();
            return actionCodeError;
        }
        catch (CertificateExpiredException ex) {
            ex.printStackTrace();
            actionCodeError = GatewayUtils.buildRequest(ContextID, "4911").getBytes();
            return actionCodeError;
        }
        catch (CertificateNotYetValidException ex) {
            ex.printStackTrace();
            actionCodeError = GatewayUtils.buildRequest(ContextID, "4911").getBytes();
            return actionCodeError;
        }
        finally
        {
            // Runs on every return above, disconnecting first and then closing the response stream
            // if one was opened.
            if (connection != null) {
                connection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException et) {
                    et.printStackTrace();
                }
            }

        }

        // Reached only after a 200 response was read in full.
        return responseBytes;
    }

    public final HostnameVerifier hostnameVerifier = new HostnameVerifier()
    {
        @Override
        public boolean verify(String hostName, SSLSession session)
        {
            GatewayUtils.logDebug("HostnameVerifier", hostName);
            // Hosts without the gateway domain substring are refused outright; others must still
            // pass the platform's default hostname check.
            if (hostName.contains("payments.example")) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, session);
            }
            return false;
        }
    };

    // Forces TLSv1.2 on API levels below 22, where it is not enabled by default
    public static HttpsURLConnection applyTls(HttpsURLConnection secured)
    {
        // Returns the same connection it was given; if the TLSv1.2 context cannot be created or
        // initialised, the connection keeps its default socket factory.
        HttpsURLConnection user = secured;
        if (Build.VERSION.SDK_INT < 22) {
            SSLContext context = null;
            try
            {
                context = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use the default key managers, trust managers and
                // random source.
                context.init(null, null, null);
                user.setSSLSocketFactory(new TlsOnlySocketFactory(context.getSocketFactory()));
                return user;
            }
            catch (Exception ex) {
                return user;
            }
        }
        return user;
    }
}
