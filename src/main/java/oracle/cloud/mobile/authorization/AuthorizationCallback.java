package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * Notified when a sign-in or a logout completes.
 */
public interface AuthorizationCallback {

    /**
     * @param exception the failure, or null on success
     */
    void onCompletion(ServiceProxyException exception);
}
