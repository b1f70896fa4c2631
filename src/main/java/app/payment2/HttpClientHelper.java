/*
 * Builds and runs one-off HTTP POST requests through OkHttp. buildCall assembles a fresh client
 * and request from a URL, a header map and a string payload, and returns an unexecuted Call.
 * execute runs that call on the calling thread and turns any failure into a null result. Two
 * private helpers supply the Cache-Control value and normalise WebSocket-style URLs into HTTP
 * ones.
 */
package app.payment2;

import app.money.imaging.Logger;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class HttpClientHelper {

    /**
     * Creates a new OkHttpClient with 30-second connect, read and write timeouts on every call, so
     * no connection pool or cache is shared between calls. The request is always a POST, whatever
     * the payload holds.
     */
    public static Call buildCall(String urlString, Map<String, String> requestHeaders, String xmlPayload) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        clientBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        clientBuilder.readTimeout(30L, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(30L, TimeUnit.SECONDS);

        OkHttpClient client = clientBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(obtainRequestUrl(urlString));
        // CacheControl.FORCE_NETWORK renders as "no-cache", so the string is not empty and the
        // Cache-Control header is set.
        String cacheControl = obtainCacheControl();
        if (cacheControl.isEmpty()) {
            requestBuilder.removeHeader("Cache-Control");
        } else {
            requestBuilder.header("Cache-Control", cacheControl);
        }

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        Charset charset = StandardCharsets.UTF_8;
        // The literal media type parses and names utf-8, so charset stays UTF-8 here; the fallback
        // only matters if the media type string is changed to one with no charset, or with one the
        // runtime cannot resolve.
        if (mediaType != null) {
            try {
                if (mediaType.charset() != null) {
                    charset = mediaType.charset();
                } else {
                    charset = null;
                }
            } catch (IllegalArgumentException ex) {
                charset = null;
            }
            // Unknown or missing charset: fall back to UTF-8 and declare it in the media type.
            if (charset == null) {
                charset = StandardCharsets.UTF_8;
                mediaType = MediaType.parse(mediaType + "; charset=utf-8");
            }
        }
        // A null payload throws here; an empty payload gives a zero-length body, and the whole
        // encoded array is sent as the body.
        byte[] content = xmlPayload.getBytes(charset);
        int contentLength = content.length;
        requestBuilder.method("POST", RequestBody.create(mediaType, content, 0, contentLength));

        // Headers from the map are added with addHeader, so a name already present, such as
        // Cache-Control, gets a second value rather than replacing the first. A null map throws.
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            String name = header.getKey();
            String value = header.getValue();
            requestBuilder.addHeader(name, value);
        }

        // Only creates the call; nothing is sent until execute runs it.
        Call call = client.newCall(requestBuilder.build());
        return call;
    }

    /**
     * Blocks until the response arrives or a timeout passes, so it must not run on a thread that
     * cannot wait. Any exception is logged at debug level and yields null, so callers must check
     * for null before reading the response and close a non-null response themselves.
     */
    public static Response execute(Call call) {
        try {
            return call.execute();
        } catch (Exception ex) {
            Logger.log("z", "Exception:" + ex, Logger.LogLevel.DEBUG);
        }

        return null;
    }

    private static String obtainCacheControl() {
        String cacheControl = CacheControl.FORCE_NETWORK.toString();

        return cacheControl;
    }

    private static HttpUrl obtainRequestUrl(String urlString) {
        if (urlString == null)
            throw new NullPointerException("url == null");

        if (urlString.regionMatches(true, 0, "ws:", 0, 3)) {
            urlString = "http:" + urlString.substring(3);
        } else if (urlString.regionMatches(true, 0, "wss:", 0, 4)) {
            urlString = "https:" + urlString.substring(4);
        }

        return HttpUrl.get(urlString);
    }
}
