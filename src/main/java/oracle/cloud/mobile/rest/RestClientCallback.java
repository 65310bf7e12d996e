package oracle.cloud.mobile.rest;

/**
 * Receives the outcome of an asynchronous {@link RestClient} request.
 */
public interface RestClientCallback {

    /**
     * @param restResponse the response, whose status and body are unset when the request failed
     * @param exception the failure, or null
     */
    void requestCompleted(RestResponse restResponse, Exception exception);
}
