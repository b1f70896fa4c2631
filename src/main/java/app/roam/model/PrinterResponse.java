/*
 * Immutable holder of a printer result code and message; both may be null, and toString then
 * prints "null" for them.
 */
package app.roam.model;

public class PrinterResponse
{
    public final Integer code;
    public final String errorMessage;

    public PrinterResponse(Integer code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public Integer getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString()
    {
        return "PrinterResponse{" + "code=" + code + ", errorMessage='" + errorMessage + '\'' + '}';
    }
}
