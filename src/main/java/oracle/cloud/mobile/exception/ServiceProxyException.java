package oracle.cloud.mobile.exception;

/**
 * Thrown, or handed to a callback, when a call to the mobile backend or its configuration fails.
 */
public class ServiceProxyException extends Exception {

    public ServiceProxyException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause, as done for identity library exceptions.
     */
    public ServiceProxyException(Exception exception) {
        super(exception);
    }
}
