/*
 * Parses a=b&c=d text into a map with URL-decoded, lowercased keys and URL-decoded values; null
 * gives an empty map and a repeated key keeps its last value.
 */
package app.money.imaging;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class QueryStringParser
{
    public static Map<String, String> parse(final String s)
    {
        final Map<String, String> map = new HashMap<String, String>();
        if(s != null)
        {
            final String[] split = s.split("&");
            for(final String str : split)
            {
                final int index = str.indexOf("=");
                try
                {
                    // Only the first '=' splits a pair, so a=b=c maps a to b=c; a pair without '='
                    // makes substring throw.
                    map.put(URLDecoder.decode(str.substring(0, index), "UTF-8").toLowerCase(), URLDecoder.decode(str.substring(index + 1), "UTF-8"));
                }
                catch(final Exception e)
                {
                    // any malformed pair invalidates the whole result
                    Logger.logException("h", e);
                    map.clear();
                    break;
                }
            }
        }
        return map;
    }
}
