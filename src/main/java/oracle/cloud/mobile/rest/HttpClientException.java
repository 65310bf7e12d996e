package oracle.cloud.mobile.rest;

/**
 * A failure of the REST client to build or send a request.
 */
public class HttpClientException extends Exception {

    /**
     * Keeps the underlying failure as the cause.
     */
    public HttpClientException(Exception exception) {
        super(exception);
    }
}
