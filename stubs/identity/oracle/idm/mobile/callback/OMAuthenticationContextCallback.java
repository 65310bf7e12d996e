/*
 * Stand-in for the identity library's callback of an asynchronous token validity check.
 */
package oracle.idm.mobile.callback;

import oracle.idm.mobile.OMAuthenticationContext;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;

public interface OMAuthenticationContextCallback {

    /**
     * @param valid true if the context holds a valid token after the check
     * @param exception the failure of a renewal, or null
     */
    void processValidationResponse(OMAuthenticationContext authContext, boolean valid,
                                   OMMobileSecurityService mss, OMMobileSecurityException exception);
}
