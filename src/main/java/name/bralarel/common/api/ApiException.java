package name.bralarel.common.api;

/**
 * A request to the report server failed: no connection, an I/O error, a body that could not be
 * made, or an answer outside 2xx.
 */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
