/*
 * Holds request parameters in insertion order and turns them into URL-encoded query strings, with
 * an optional index suffix on each name. The static parse does the reverse for a response body: it
 * splits pairs on & and values on %07 into indexed keys, and decode underlies it. put and putAll
 * keep null values out of the shared params map.
 */
package app.gateway;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryParams {

    /**
     * Insertion order sets the order of pairs in the query string; a repeated key keeps its first
     * position but takes the new value.
     */
    public LinkedHashMap<String, String> params = new LinkedHashMap();

    public String toQueryString() {
        return toIndexedQueryString( -1 );
    }


    /**
     * This will append an index to the end of each name.
     *
     * @param index The value appended to each name; a negative value appends none
     * @return The query string
     */
    public String toIndexedQueryString( int index ) {
        // Example: params a="x y", b="1" with index 2 give a_2=x+y&b_2=1, since URLEncoder turns a
        // space into +.
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, String> pair : params.entrySet()) {
            // Null values can only arrive by writing params directly, because put refuses them.
            if( pair.getValue() != null ) {
                result.append( pair.getKey() );
                if( index >= 0 ) {
                    result.append( "_" );
                    result.append( index );
                }
                result.append( "=" );
                String encodedString = "";
                try {
                    encodedString = URLEncoder.encode( pair.getValue(), "UTF-8" );
                } catch( UnsupportedEncodingException e ) {
                    e.printStackTrace();
                }
                result.append( encodedString );
                result.append( "&" );
            } else {
                GatewayUtils.logDebug( "ERROR","Key " + pair.getKey() + " value is null" );
            }
        }

        // Drops the trailing &; an empty map or one with only null values yields an empty string.
        if( result.length() != 0 )
            result.deleteCharAt( result.length() - 1 );
        return result.toString();
    }

    /**
     * Returns an empty string only if UTF-8 is unsupported; a malformed escape such as a lone %
     * still throws from URLDecoder.
     */
    public static String decode( String paramString ) {
        String decodedString = "";
        try {
            decodedString = URLDecoder.decode( paramString, "UTF-8" );
        } catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }
        return decodedString;
    }

    public static LinkedHashMap<String, String> parse( String body ) {
        String data[] = body.split( "&" );
        LinkedHashMap<String, String> result = new LinkedHashMap<>();

        // Without this check an empty body would split into one empty pair and store an empty key;
        // instead the map gets one fixed entry.
        if ( body.equals( "" ) ) {
            result.put( "DF39", "4003" );
        } else {
            // Parse through all param and arrange in parameter
            for (String paramString : data) {
                String key = paramString.split( "=", 2 )[0];
                // The value is the text after the first =, or empty when there is no =; it is cut
                // at each %07, and split drops trailing empty pieces.
                String[] value = ( paramString.contains( "=" ) ? paramString.split( "=", 2 )[1] : "" ).split( "\\%07" );

                if ( value.length == 1 ) {
                    // A value may end with a %08 terminator; only the part before it is kept
                    String[] finalParts = (value[0] + "\\%08").split( "\\%08" );
                    if (finalParts.length == 1)
                        result.put( key, decode( value[0] ) );
                    else
                        result.put( key + "_" + "0", decode( finalParts[0] ) );
                } else {
                    // Example: a%07b%08c stores key_0=a and key_1=b; only the last piece is cut at
                    // %08.
                    for ( int count = 0; count < value.length; count++ ) {
                        String indexedValue = value[count];
                        if (count == value.length - 1) {
                            indexedValue += "%08";
                            String[] finalParts = indexedValue.split( "\\%08", -1 );
                            indexedValue = finalParts[0];
                        }
                        indexedValue = decode( indexedValue );
                        result.put(key + "_" + count, indexedValue );
                    }
                }
            }
        }
        return result;
    }

    public void put( String key, String value ) {
        if( value != null ) {
            params.put( key, value );
        } else {
            GatewayUtils.logDebug( "ERROR", "Key " + key + " value is null" );
        }
    }

    public void putAll( Map<String, String> input ) {
        for( Map.Entry<String, String> param : input.entrySet() ) {
            put( param.getKey(), param.getValue() );
        }
    }
}
