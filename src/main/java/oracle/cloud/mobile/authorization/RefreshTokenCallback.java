package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * Notified when an asynchronous token refresh completes.
 */
public interface RefreshTokenCallback {

    /**
     * @param refreshed true if the token is valid after the refresh
     * @param exception the failure, or null
     */
    void onComplete(boolean refreshed, ServiceProxyException exception);
}
