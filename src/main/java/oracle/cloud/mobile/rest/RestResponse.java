package oracle.cloud.mobile.rest;

/**
 * The response to a {@link RestRequest}: the HTTP status and the body, as text and as bytes.
 */
public class RestResponse {

    /**
     * Stays 0 when no status was set, as for a failed request.
     */
    private int httpStatus;
    private String responseString;
    /**
     * The body in both forms; either may be null.
     */
    private byte[] responseBytes;

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getResponseString() {
        return responseString;
    }

    public void setResponseString(String responseString) {
        this.responseString = responseString;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public void setResponseBytes(byte[] responseBytes) {
        this.responseBytes = responseBytes;
    }
}
