package oracle.cloud.mobile.authorization;

import android.app.Activity;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.idm.mobile.OMAuthenticationContext;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.callback.OMMobileSecurityServiceCallback;

/**
 * The base of the OAuth grant flows. A flow is a state machine: the identity library reports each
 * step to {@link MSSCallback}, which moves {@link #serviceState} and calls {@link #actOnState()}.
 */
abstract class OAuthService {

    protected static final String TAG = "OAuthService";

    /**
     * PRE_SETUP is the starting state. EXCEPTION replaces whatever step was under way when the
     * identity library reports a failure.
     */
    enum ServiceState {
        PRE_SETUP, SETUP_DONE, AUTH_DONE, TOKEN_RECEIVED, EXCEPTION, LOGOUT_DONE
    }

    enum GrantType {
        AUTHERIZATION_CODE_GRANT, IMPLICIT_GRANT, RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT, CLIENT_CREDENTIALS_GRANT
    }

    protected OAuthConfig oAuthConfig;
    protected boolean isValid = false;
    protected boolean requestActive = false;
    protected AuthorizationCallback oauthCallback;
    protected OMMobileSecurityService mss;
    protected ServiceState serviceState = ServiceState.PRE_SETUP;
    protected ServiceProxyException exception;
    protected OMAuthenticationContext authContext;
    protected MCSOAuthToken mcsoAuthToken;
    /** The kind of authentication server that the identity library talks to. */
    protected String authServerType = "OAuth20";

    public abstract void authorize(Activity activity, AuthorizationCallback callback);

    public abstract void logout(AuthorizationCallback callback);

    protected abstract void actOnState();

    /**
     * @return the token of the completed sign-in, or null before it
     */
    MCSOAuthToken getMCSOauthToken() {
        return mcsoAuthToken;
    }

    /**
     * @return the user name of the token, or null before sign-in
     */
    String getUsername() {
        // Null both before sign-in and when the token holds no user name.
        return mcsoAuthToken == null ? null : mcsoAuthToken.getUserName();
    }

    /**
     * Moves the state of the flow as the identity library reports its steps.
     */
    class MSSCallback implements OMMobileSecurityServiceCallback {

        @Override
        public void onSetupCompleted(OMMobileSecurityService mss, OMMobileSecurityException mssException) {
            moveTo(ServiceState.SETUP_DONE, mssException);
        }

        @Override
        public void onAuthenticationCompleted(OMMobileSecurityService mss, OMAuthenticationContext context,
                                              OMMobileSecurityException mssException) {
            // The context is kept even when the step failed, so actOnState can read it in either
            // state.
            authContext = context;
            moveTo(ServiceState.AUTH_DONE, mssException);
        }

        @Override
        public void onLogoutCompleted(OMMobileSecurityService mss, OMMobileSecurityException mssException) {
            moveTo(ServiceState.LOGOUT_DONE, mssException);
        }

        /**
         * The first failure wins over the step's state: the flow goes to EXCEPTION with the
         * library's exception wrapped. actOnState runs either way, so each step, failed or not,
         * reaches the subclass exactly once.
         */
        private void moveTo(ServiceState state, OMMobileSecurityException mssException) {
            if (mssException == null) {
                serviceState = state;
            } else {
                exception = new ServiceProxyException(mssException);
                serviceState = ServiceState.EXCEPTION;
            }
            actOnState();
        }
    }
}
