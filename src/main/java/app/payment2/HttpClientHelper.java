package app.payment2;

import app.money.imaging.Logger;

import i.a0;
import i.d_2;
import i.e_2;
import i.f0.c_2;
import i.o;
import i.q;
import i.r;
import i.t;
import i.u;
import i.w;
import i.x;
import i.y;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class HttpClientHelper {

    /**
     * Builds a POST call with the payload as its body and 30-second timeouts, but does not run it;
     * execute() does that.
     */
    public static e_2 buildCall(String urlString, Map<String, String> requestHeaders, String xmlPayload) {
        u.b_2 clientBuilder = new u.b_2();

        clientBuilder.t = c_2.d("timeout", 30L, TimeUnit.SECONDS);
        clientBuilder.v = c_2.d("timeout", 30L, TimeUnit.SECONDS);
        clientBuilder.u_2 = c_2.d("timeout", 30L, TimeUnit.SECONDS);

        u client = new u(clientBuilder);

        x.a requestBuilder = new x.a();

        requestBuilder.d(obtainRequestUrl(urlString));
        String cacheControl = obtainCacheControl();
        // An empty value removes the Cache-Control header instead of sending an empty one.
        if (cacheControl.isEmpty()) {
            requestBuilder.c.b("Cache-Control");
        } else {
            requestBuilder.b("Cache-Control", cacheControl);
        }

        t mediaType = t.b("application/json; charset=utf-8");
        Charset charset = c_2.i_3;
        if (mediaType != null) {
            try {
                if (mediaType.b != null) {
                    charset = Charset.forName(mediaType.b);
                } else {
                    charset = null;
                }
            } catch (IllegalArgumentException ex) {
                charset = null;
            }
            // Unknown or missing charset: fall back to UTF-8 and declare it in the media type.
            if (charset == null) {
                charset = c_2.i_3;
                mediaType = t.b(mediaType + "; charset=utf-8");
            }
        }
        // The body and its length are measured in encoded bytes, not characters: "é" is one char
        // but two UTF-8 bytes.
        byte[] content = xmlPayload.getBytes(charset);
        int contentLength = content.length;
        c_2.e(content.length, 0, contentLength);
        requestBuilder.c("POST", new y(mediaType, contentLength, content, 0));

        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            String name = header.getKey();
            String value = header.getValue();
            q.a headers = requestBuilder.c;
            q.a(name);
            q.b(value, name);
            // Names are added as given while values are trimmed. Entries go in after
            // Cache-Control, in the map's iteration order.
            headers.a.add(name);
            headers.a.add(value.trim());
        }

        w call = new w(client, requestBuilder.a(), false);
        call.d = ((o) client.g).a;
        return call;
    }

    /**
     * Any exception is logged at DEBUG level and swallowed. A null return means no response, so
     * callers must check for it.
     */
    public static a0 execute(e_2 call) {
        w realCall = (w) call;
        try {
            return realCall.a();
        } catch (Exception ex) {
            Logger.log("z", "Exception:" + ex, Logger.LogLevel.DEBUG);
        }

        return null;
    }

    private static String obtainCacheControl() {
        String cacheControl = d_2.n.toString();

        return cacheControl;
    }

    private static r obtainRequestUrl(String urlString) {
        // A null URL fails here with NullPointerException before any parsing.
        if (urlString == null)
            throw new NullPointerException("url == null");

        if (urlString.regionMatches(true, 0, "ws:", 0, 3)) {
            urlString = "http:" + urlString.substring(3);
        } else if (urlString.regionMatches(true, 0, "wss:", 0, 4)) {
            urlString = "https:" + urlString.substring(4);
        }

        r.a urlBuilder = new r.a();

        urlBuilder.d(null, urlString);

        return urlBuilder.a();
    }
}
