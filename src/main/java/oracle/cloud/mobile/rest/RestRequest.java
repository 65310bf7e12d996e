package oracle.cloud.mobile.rest;

import android.webkit.URLUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * RestRequest holds a request that will be sent by RestClient to MCS using HTTP
 */
public class RestRequest {

    /**
     * Validated in the constructor by URLUtil.isValidUrl, so it is non-null and well formed.
     */
    private String uri;
    private RestClient.HttpMethod method;
    /**
     * Header and param maps are copied from the arguments, so later changes to the caller's maps
     * do not affect the request.
     */
    private Map<String, String> headerMap = new HashMap<String, String>();
    private Map<String, String> paramsMap = new HashMap<String, String>();
    // To check whether the call is to be executed in a background mode 
    boolean isAsync = false;
    RestClientCallback callback = null;
    private String encodingType = "UTF-8";
    private AbstractHttpEntity entity = null;
    /**
     * Zero or negative means unset; getConnectionTimeout reports it as -1.
     */
    private int connectionTimeout;
    
    /**
     * Constructor for RestRequest object.
     */
    public RestRequest(String uri, RestClient.HttpMethod httpMethod) {
        // httpMethod is not checked; a null method makes the switch in RestClient.getUri throw.
        if (uri == null || !URLUtil.isValidUrl(uri)) {
            throw new IllegalArgumentException(
                    "URI Parameter is missing/invalid");
        }
        this.uri = uri;
        this.method = httpMethod;
    }

    /**
     * Constructor for RestRequest object.
     */
    public RestRequest(String uri, RestClient.HttpMethod httpMethod,
            Map<String, String> headerMap, AbstractHttpEntity entity, int connectionTimeout) {
        this(uri, httpMethod);
        if (headerMap != null) {
            for (String s : headerMap.keySet()) {
                this.headerMap.put(s, headerMap.get(s));
            }
        }
        // A non-null entity overrides paramsMap for POST and PUT.
        this.entity = entity;
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Constructor for RestRequest object.
     */
    public RestRequest(String uri, RestClient.HttpMethod httpMethod,
            Map<String, String> headerMap, Map<String, String> paramsMap) {
        this(uri, httpMethod);
        if (headerMap != null) {
            for (String s : headerMap.keySet()) {
                this.headerMap.put(s, headerMap.get(s));
            }
        }
        if (paramsMap != null) {
            for (String s : paramsMap.keySet()) {
                this.paramsMap.put(s, paramsMap.get(s));
            }
        }
    }

    /**
     * Constructor for RestRequest object.
     */
    public RestRequest(String uri, RestClient.HttpMethod httpMethod,
            Map<String, String> headerMap, Map<String, String> paramsMap,
            boolean isAsync, RestClientCallback callback) {
        this(uri, httpMethod, headerMap, paramsMap);
        // Rejected here so an async request never reaches RestClient without a callback to deliver
        // its result.
        if (isAsync && callback == null) {
            throw new IllegalArgumentException(
                    "Callback can not be null for an Async Request");
        }
        this.isAsync = isAsync;
        this.callback = callback;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    /**
     * Method to add the headerList to the list. If one of the headername already exists, 
     * that header value will be overwritten with the new one
     * @param headerMap headers to add
     */
    public void addHeaders(Map<String, String> headerMap) {
        if(headerMap != null) {
            for (String s : headerMap.keySet()) {
                this.headerMap.put(s, headerMap.get(s));
            }
        }
    }

    public Map<String, String> getParamsMap() {
        return paramsMap;
    }

    /**
     * Method to add the paramsMap to the list. If one of the paramName already exists, 
     * that param value will be overwritten with the new one
     * @param paramsMap params to add
     */
    public void addParams(Map<String, String> paramsMap) {
        if(paramsMap != null) {
            for (String s: paramsMap.keySet()) {
                this.paramsMap.put(s, paramsMap.get(s));
            }
        }
    }

    /**
     * Get the set time to wait for a connection to become available in milliseconds
     * 
     * @return the connectionTimeout, or -1 if none is set
     */
    public int getConnectionTimeout() {
        // Example: 0 or -5 returns -1, which RestClient treats as no timeout; 3000 returns 3000.
        return (connectionTimeout > 0 ? connectionTimeout: -1);
    }
    
    /**
     * Allows to set the request to be of Async type
     */
    public void setAsync(boolean isAsync, RestClientCallback callback) {
        // Switching to sync also drops any previous callback.
        if (!isAsync) {
            this.isAsync = isAsync;
            this.callback = null;
            return;
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null for an Async Request");
        }
        this.isAsync = isAsync;
        this.callback = callback;
    }

    public String getEncodingType() {
        return encodingType;
    }

    public void setEncodingType(String encodingType) {
        // Used only when params are form-encoded; must be a charset name known to the platform.
        this.encodingType = encodingType;
    }

    public String getUri() {
        return uri;
    }

    public RestClient.HttpMethod getMethod() {
        return method;
    }

    public AbstractHttpEntity getEntity() {
        return entity;
    }

    public void setEntity(AbstractHttpEntity entity) {
        this.entity = entity;
    }

}
