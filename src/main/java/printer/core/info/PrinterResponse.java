/*
 * Immutable result of a printer request: a numeric code and an optional error message. The code is
 * a boxed Integer, so it can be null.
 */
package printer.core.info;

public class PrinterResponse {
    public final Integer code;
    public final String errorMessage;

    public PrinterResponse(Integer code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "PrinterResponse{" +
                "code=" + code +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }
}
