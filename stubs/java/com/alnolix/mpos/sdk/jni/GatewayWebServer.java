/*
 * Stand-in for the payment gateway's web servers that the app calls by URL (the URLs come from the app's
 * resources: demomode_url[_ma|_ny], mcm4_url, app_url_signup), on 127.0.0.1:8480:
 *   POST <prefix>/wsapi/Authentication/   a parent account signs in and gets a session token (NativeHelper.authenticate)
 *   POST <prefix>/wsapi/Organizations/    the parent boards a sub-merchant user (NativeHelper.addSubMerchant), e.g. a demo user
 *   POST /mcm4                            the previous app version's server: InitiateSession, RecordTransaction
 *   GET  /signup                          the sign-up page
 *   GET  /wsapi/SecureCardEntry?type=&amount=  the secure card entry page (NativeHelper.getSecureCardEntryPage): a card
 *                                         form whose Charge hands the card number and expiry to the app's "Android"
 *                                         bridge (chargeNow), with a key reference for the result
 *   GET  /firmware/<reader type>          the reader firmware the gateway publishes (user firmware firmwareVersion), from
 *                                         the app's reader_firmware_url resource
 *   ANY  /applink/...                     a merchant's app-link callback URL (the accounts file's applink.<user>): records
 *                                         what it receives (appLinkCallbacks) and answers 200
 * Accounts are the gateway stand-in's (NativeHelper), so a boarded user can log in through the SDK at once.
 * Started by whatever needs it (the start host, tests): GatewayWebServer.start().
 */
package com.alnolix.mpos.sdk.jni;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class GatewayWebServer {
    public static final int PORT = 8480;
    static HttpServer server;

    /** Sessions of the previous version's server: session id to user name. */
    static final Map<String, String> legacySessions = new HashMap<>();
    /** Transactions uploaded to the previous version's server, each with the user who sent it. */
    public static final List<Map<String, String>> legacyTransactions = new ArrayList<>();
    /** What the app-link callback URLs received: method, path and query, the Secret header and the body. */
    public static final List<String> appLinkCallbacks = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The user firmware version the gateway publishes for the readers; none until one is published. */
    public static volatile String firmwareVersion;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            throw new IOException("port " + PORT + " is taken: another gateway web stand-in runs on this machine", e);
        }
        server.createContext("/", GatewayWebServer::handle);
        server.start();
        NativeHelper.log("web server on http://127.0.0.1:" + PORT);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/wsapi/Authentication/")) {
                JSONObject request = new JSONObject(body(exchange));
                String token = NativeHelper.authenticate(request.optString("user_name"), request.optString("password"));
                if (token == null) {
                    reply(exchange, 401, new JSONObject().put("error", "authentication failed").toString());
                } else {
                    reply(exchange, 200, new JSONObject().put("session", new JSONObject().put("session_token", token)).toString());
                }
            } else if (path.endsWith("/wsapi/Organizations/")) {
                board(exchange);
            } else if (path.equals("/mcm4")) {
                reply(exchange, 200, new JSONObject(legacy(new JSONObject(body(exchange)))).toString());
            } else if (path.startsWith("/firmware/") && firmwareVersion != null) {
                firmware(exchange, path.substring("/firmware/".length()));
            } else if (path.equals("/wsapi/SecureCardEntry")) {
                Map<String, String> query = new HashMap<>();
                for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                    query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
                int cents = Integer.parseInt(query.get("amount"));
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                reply(exchange, 200, "<html><body><h3>" + query.get("type") + " " + String.format("%d.%02d", cents / 100, cents % 100)
                        + "</h3><form onsubmit=\"Android.chargeNow(document.getElementById('pan').value, '',"
                        + " document.getElementById('exp').value, '" + UUID.randomUUID() + "'); return false;\">"
                        + "<input id=\"pan\" placeholder=\"Card number\"/><input id=\"exp\" placeholder=\"MMYY\"/>"
                        + "<input id=\"cvv\" placeholder=\"CVV\"/><button type=\"submit\">Charge</button></form></body></html>");
            } else if (path.startsWith("/applink/")) {
                appLinkCallbacks.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Secret="
                        + exchange.getRequestHeaders().getFirst("Secret") + " " + body(exchange));
                reply(exchange, 200, "{\"received\":true}");
            } else if (path.equals("/signup")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                reply(exchange, 200, "<html><body><h3>Sign up</h3><p>Merchant accounts are opened by the gateway's"
                        + " boarding team. Leave your email address and you will be contacted.</p></body></html>");
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            reply(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    /** A firmware image: a header naming the reader type and the user firmware version, then the image's 64 KB. */
    static void firmware(HttpExchange exchange, String readerType) throws IOException {
        byte[] header = (readerType + " USER " + firmwareVersion + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] image = new byte[header.length + 65536];
        System.arraycopy(header, 0, image, 0, header.length);
        for (int i = header.length; i < image.length; i++) {
            image[i] = (byte) (i * 31);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    /** A sub-merchant organization with one user; the account flags become the user's first-login steps. */
    static void board(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(body(exchange));
        String token = exchange.getRequestHeaders().getFirst("X-Roam-Token");
        JSONObject account = request.optJSONObject("account");
        JSONObject flags = request.optJSONObject("account_flags");
        JSONArray users = request.optJSONArray("users");
        List<String> options = new ArrayList<>();
        if (flags != null) {
            if (flags.optBoolean("accept_terms_and_conditions_required")) {
                options.add("terms");
            }
            if (flags.optBoolean("change_email_required")) {
                options.add("email");
            }
            if (flags.optBoolean("change_password_required")) {
                options.add("password");
            }
        }
        JSONObject user = users == null || users.length() != 1 ? null : users.getJSONObject(0);
        String email = account == null ? null : account.optString("email_address", null);
        boolean added = user != null && NativeHelper.addSubMerchant(token, user.optString("user_name"),
                user.optString("password"), email, options);
        if (added) {
            reply(exchange, 200, new JSONObject().put("organization", new JSONObject()
                    .put("parent_organization_user_name", request.optString("parent_organization_user_name"))
                    .put("user_name", user.optString("user_name"))).toString());
        } else {
            reply(exchange, 409, "{\"error\":\"boarding refused\"}");
        }
    }

    /** The previous version's server: a session for the user's own credentials, then the uploads in it. */
    static synchronized Map<String, String> legacy(JSONObject request) {
        Map<String, String> result = new HashMap<>();
        String action = request.optString("DF48");
        result.put("DF48", action);
        if ("InitiateSession".equals(action)) {
            NativeHelper.Account account = NativeHelper.check(request.optString("DF11"), request.optString("DF12"));
            if (account == null) {
                result.put("DF39", "2100");
            } else {
                String sessionId = UUID.randomUUID().toString();
                legacySessions.put(sessionId, account.userName);
                result.put("DF39", "0000");
                result.put("SessionId", sessionId);
            }
        } else if ("RecordTransaction".equals(action)) {
            String userName = legacySessions.get(request.optString("SessionId"));
            if (userName == null) {
                result.put("DF39", "2001");
            } else {
                Map<String, String> transaction = new HashMap<>();
                for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    transaction.put(key, request.optString(key));
                }
                transaction.put("user", userName);
                legacyTransactions.add(transaction);
                result.put("DF39", "0000");
            }
        } else {
            result.put("DF39", "4100");
        }
        return result;
    }

    static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
