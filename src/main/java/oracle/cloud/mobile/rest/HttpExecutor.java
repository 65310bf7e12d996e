package oracle.cloud.mobile.rest;

import java.io.IOException;

import oracle.cloud.mobile.logger.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

// Class for executing HTTP request
// It is used internally by RestClient class
// This is also responsible for passing the request to HTTP library
class HttpExecutor extends Thread {

    /**
     * An executor runs one request; run() and executeRequest() store the outcome in shared fields,
     * so an instance should not be reused.
     */
    private HttpUriRequest httpRequest;
    private RestResponse restResponse;
    private Exception exception;
    private int connectionTimeout;

    private RestClientCallback callback;

    private static final String TAG = "RestClient: HttpExecutor ";

    // Receives Http library request as a param
    public HttpExecutor(HttpUriRequest request) {
        // Created before the null check, so callers always see a non-null response object when the
        // request is valid.
        restResponse = new RestResponse();
        if (request == null) {
            throw new IllegalArgumentException(" Http Request cannot be null ");
        }
        httpRequest = request;
    }

    public HttpExecutor(HttpUriRequest request, int connectionTimeout) {
        this(request);
        // A timeout of zero or less is ignored in executeRequest and the client default applies.
        this.connectionTimeout = connectionTimeout;
    }

    // Sets the callback
    public void setCallback(RestClientCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        executeRequest(httpRequest);
        // In case of asynchronous call invoke the callback method from here 
        if (callback != null) {
            // The callback runs on this background thread, not the caller's thread; UI work inside
            // it must be posted elsewhere.
            callback.requestCompleted(restResponse, exception);
        }
    }

    // This does two things
    // 1. Creates a Http client (DefaultHttpClient)
    // 2. Executes the Http Request responsible
    void executeRequest(HttpUriRequest request) {

        HttpResponse httpResponse = null;
        // A new client per request, so no connection pool or cookies are shared between requests.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParameters = new BasicHttpParams();
        if (connectionTimeout > 0) {
            HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
            httpClient.setParams(httpParameters);
        }
        System.out.println("executeRequest: start..");
        try {
            httpResponse = httpClient.execute(request);
        } catch (ClientProtocolException cPE) {
            exception = cPE;
        } catch (IOException ioE) {
            exception = ioE;
        }
        // Status and body are set only when execution succeeded; otherwise the response keeps its
        // default values.
        if (exception == null) {
            restResponse.setHttpStatus(httpResponse.getStatusLine()
                    .getStatusCode());

            HttpEntity responseEntity = httpResponse.getEntity();
            if (responseEntity != null) {
                try {
                    byte[] responseBytes = EntityUtils
                            .toByteArray(responseEntity);
                    // Decoded with the platform default charset, regardless of the response's
                    // declared encoding.
                    String responseStr = new String(responseBytes);
                    restResponse.setResponseString(responseStr);
                    restResponse.setResponseBytes(responseBytes);
                } catch (IOException ioe) {
                    Logger.error(TAG,
                            "executeRequest: exception occurred");
                    // Body read failure is recorded as the exception even though the HTTP status
                    // was already set.
                    exception = ioe;
                }
            } else {
                // A response without a body, such as 204, is logged as an error but exception
                // stays null.
                Logger.error(TAG,
                        "executeRequest: responseEntity is null");
            }
        } else {
            Logger.error(TAG,
                    "executeRequest: Exception occurred during the req processing, "
                            + exception);
        }
        Logger.debug(TAG, "executeRequest: end..");
    }

    public RestClientCallback getCallback() {
        return callback;
    }

    /**
     * Gets any exception that occurred in the http request
     *
     * @return the exception, or null if none occurred
     */
    public Exception getException() {
        return exception;
    }

    public RestResponse getRestResponse() {
        return restResponse;
    }
}
