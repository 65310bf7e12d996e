/*
 * Stand-in for the identity library's callback of OMMobileSecurityService: one completion method
 * each for setup, authentication and logout, with the exception of a failed step or null.
 */
package oracle.idm.mobile.callback;

import oracle.idm.mobile.OMAuthenticationContext;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;

public interface OMMobileSecurityServiceCallback {

    void onSetupCompleted(OMMobileSecurityService mss, OMMobileSecurityException exception);

    void onAuthenticationCompleted(OMMobileSecurityService mss, OMAuthenticationContext authContext,
                                   OMMobileSecurityException exception);

    void onLogoutCompleted(OMMobileSecurityService mss, OMMobileSecurityException exception);
}
