/*
 * Serializable base whose subclasses share a public responseCode and its getter.
 */
package app.response;

import java.io.Serializable;

public abstract class BaseResponse  implements Serializable {
    public int responseCode;

    public int getResponseCode()  {
        return responseCode;
    }

}
