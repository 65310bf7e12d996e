/*
 * Turns a RestRequest into an Apache HttpClient request and runs it, either on the caller's thread
 * or on a new HttpExecutor thread. executeRequest first calls getUri, which picks the request
 * class from the HTTP method. getUri puts the params map either into a form-encoded body (POST,
 * PUT and PATCH with no entity) or into the query string (GET, DELETE). A synchronous call returns
 * the executor's RestResponse. An asynchronous call returns at once with an empty response string,
 * and its result reaches the request's callback from the executor thread.
 */
package oracle.cloud.mobile.rest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import oracle.cloud.mobile.logger.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

/**
 *  Rest Client class.
 *  It invokes a Rest web service call.(foreground/background mode)
 *  
 */
public class RestClient {

    /**
     * Enum for various Http methods
     */
    public enum HttpMethod {
        GET, PUT, POST, DELETE, PATCH
    }

    private static final String TAG = "Rest-Client";
        
    /**
     * Executes the HTTP request and returns the response
     * 
     * @param webServiceRequest the request to execute
     * @return Response from the server
     */
    public RestResponse executeRequest(RestRequest webServiceRequest) {
        RestResponse webServiceResponse = new RestResponse();
        HttpUriRequest httpRequest = null;
        // getConnectionTimeout yields -1 when no positive timeout was set, so the negative test
        // below picks the executor constructor without a timeout.
        int connectionTimeout = webServiceRequest.getConnectionTimeout();
        Logger.debug(TAG, "executeRequest() : Using URL: " + webServiceRequest.getUri());
        try {
            httpRequest = getUri(webServiceRequest);

        } catch (UnsupportedEncodingException uEE) {

            // In case of an Asynchronous call invoke
            // the callback method from here.
            if (webServiceRequest.isAsync) {
                // Here the callback is called on the caller's own thread before executeRequest
                // returns, with a null response, because no executor thread was ever started.
                webServiceRequest.callback.requestCompleted(null,
                        new HttpClientException(uEE));
            } else {
                webServiceResponse.setResponseString(uEE.toString());
            }
            // On an encoding failure no HTTP call is made, and nothing sets a status on the
            // returned response.
            return webServiceResponse;
        }
        // Each call has its own executor, so a RestClient can be shared between threads.
        HttpExecutor httpExecutor;
        if (connectionTimeout < 0) {
            httpExecutor = new HttpExecutor(httpRequest);
        }
        else {
            httpExecutor = new HttpExecutor(httpRequest, connectionTimeout);
        }
        // Execute the http request in the background
        if (webServiceRequest.isAsync) {
            // The returned object carries only an empty string. The real response is filled in
            // inside the executor and handed to the callback when its thread finishes, so callers
            // must not read a status or body from this return value.
            webServiceResponse.setResponseString("");
            httpExecutor.setCallback(webServiceRequest.callback);
            httpExecutor.start();
        } else {
            httpExecutor.executeRequest(httpRequest);
            webServiceResponse = httpExecutor.getRestResponse();

            if (httpExecutor.getException() != null) {
                // On failure the response text becomes the exception's toString, so callers see an
                // error message where the body would be. The status is whatever the executor set,
                // and a failed execute sets none.
                webServiceResponse.setResponseString(httpExecutor
                        .getException().toString());
            }
        }
        return webServiceResponse;
    }
    
    /*
     * Prepare the HTTP request
     * 
     * @return uri HTTP request 
     */
    private HttpUriRequest getUri(RestRequest webServiceRequest)
            throws UnsupportedEncodingException {
        HttpUriRequest uri = null;
        // This client exists only to obtain a params object for GET and DELETE requests; it never
        // executes anything.
        HttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        switch (webServiceRequest.getMethod()) {

        case POST:
            uri = new HttpPost(webServiceRequest.getUri());

            for (String s : webServiceRequest.getHeaderMap().keySet()) {
                uri.addHeader(s, webServiceRequest.getHeaderMap().get(s));
            }
            // A supplied entity takes precedence. Params are form-encoded into the body only when
            // no entity is set, so the two are never sent together.
            if (webServiceRequest.getEntity() != null) {
                ((HttpPost) uri).setEntity(webServiceRequest.getEntity());

            } else if (webServiceRequest.getParamsMap().size() != 0) {
                List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
                for (String s : webServiceRequest.getParamsMap().keySet()) {
                    urlParameters.add(new BasicNameValuePair(s,
                            webServiceRequest.getParamsMap().get(s)));
                }

                ((HttpPost) uri).setEntity(new UrlEncodedFormEntity(
                        urlParameters, webServiceRequest.getEncodingType()));
            }

            break;
        case PATCH:
        case PUT:
            // PATCH is sent as PUT is, under its own method name.
            uri = new HttpPut(webServiceRequest.getUri()) {
                @Override
                public String getMethod() {
                    return webServiceRequest.getMethod().name();
                }
            };

            for (String s : webServiceRequest.getHeaderMap().keySet()) {
                uri.addHeader(s, webServiceRequest.getHeaderMap().get(s));
            }
            // This branch follows the same precedence as POST: the entity first, then form-encoded
            // params only if the params map is non-empty.
            if (webServiceRequest.getEntity() != null) {
                ((HttpPut) uri).setEntity(webServiceRequest.getEntity());

            } else if (webServiceRequest.getParamsMap().size() != 0) {
                List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
                for (String s : webServiceRequest.getParamsMap().keySet()) {
                    urlParameters.add(new BasicNameValuePair(s,
                            webServiceRequest.getParamsMap().get(s)));
                }

                ((HttpPut) uri).setEntity(new UrlEncodedFormEntity(
                        urlParameters, webServiceRequest.getEncodingType()));
            }

            break;
        case DELETE:
        case GET:
            // The params map goes into the query string of the URL.
            List<NameValuePair> queryParameters = new ArrayList<NameValuePair>();
            for (String s : webServiceRequest.getParamsMap().keySet()) {
                queryParameters.add(new BasicNameValuePair(s,
                        webServiceRequest.getParamsMap().get(s)));
            }
            String url = webServiceRequest.getUri();
            if (!queryParameters.isEmpty()) {
                url += (url.contains("?") ? "&" : "?")
                        + URLEncodedUtils.format(queryParameters, webServiceRequest.getEncodingType());
            }
            // One branch serves both methods because they differ only in the request class. The
            // same query string and headers apply to either.
            uri = webServiceRequest.getMethod() == HttpMethod.DELETE ? new HttpDelete(url) : new HttpGet(url);
            for (String s : webServiceRequest.getHeaderMap().keySet()) {
                uri.addHeader(s, webServiceRequest.getHeaderMap().get(s));
            }
            // Only GET and DELETE requests get the default client params fetched above. POST, PUT
            // and PATCH requests keep their own.
            uri.setParams(params);
            break;
        }

        return uri;
    }
}
