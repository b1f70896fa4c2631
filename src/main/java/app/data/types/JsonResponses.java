/*
 * Static helpers that parse JSON text and build response strings, wrapping transaction objects in
 * an array under a "transactions" key. Parse failures are logged and give null instead of
 * throwing.
 */
package app.data.types;

import app.money.imaging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonResponses {

    /**
     * Returns null when the text is not a valid JSON object.
     */
    public static JSONObject parseObject(String json) {
        try {
            return new JSONObject(json);
        } catch (final JSONException e) {
            Logger.logException("f", e);
            return null;
        }
    }

    public static String wrapTransactions(JSONArray transactions) {
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("transactions", transactions);
        } catch (final JSONException e) {
            // The wrapper is still returned, just without the key.
            Logger.logException("f", e);
        }
        return wrapper.toString();
    }

    /**
     * Wraps one parsed response as the single element of a transactions array.
     */
    public static String wrapSingleResponse(String responseString) {
        JSONArray ts = new JSONArray();
        JSONObject response = JsonResponses.parseObject(responseString);
        ts.put(response);
        return JsonResponses.wrapTransactions(ts);
    }

    public static String orDefaultError(String responseIn) {
        // A null response becomes a fixed "Unknown Error" JSON string; any other string is
        // returned unchanged.
        return (responseIn != null) ? responseIn
                : "{\"responseCode\":\"4999\",\"clerkDisplay\":\"Unknown Error\"}";
    }

    public static JSONObject cancelledResponse() {
        // Parses a fixed cancellation JSON, producing a new object on each call.
        return JsonResponses.parseObject("{\"responseCode\":\"4945\",\"clerkDisplay\":\"Transaction Cancelled by User\"}");
    }

}
