package app.gateway;

import app.money.imaging.Logger;

/** Helpers of the direct gateway client: its address, debug logging and local error replies. */
public final class GatewayUtils {

    public static final String GATEWAY_URL = "https://gateway.payments.example:9998/payment-gateway/binaryConversation40";

    public static String getGatewayUrl() {
        return GATEWAY_URL;
    }

    public static void logDebug(String tag, String message) {
        Logger.log(tag, message, Logger.LogLevel.DEBUG);
    }

    /**
     * A reply in the gateway's own query-string form, so QueryParams.parse reads it like a server
     * answer: the request's action (DF48, left out when null) and the result code (DF39).
     * Example: ("CreditSale", "4900") gives "DF48=CreditSale&DF39=4900".
     */
    public static String buildRequest(String contextId, String resultCode) {
        QueryParams reply = new QueryParams();
        reply.put("DF48", contextId);
        reply.put("DF39", resultCode);
        return reply.toQueryString();
    }
}
