package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.exception.ServiceProxyException;

/**
 * Notified when a request that registers, reads or changes a user completes.
 */
public interface UserRegistrationCallback {

    /**
     * @param exception the failure, or null on success
     * @param user the user that the response holds, or null
     */
    void onComplete(ServiceProxyException exception, User user);
}
