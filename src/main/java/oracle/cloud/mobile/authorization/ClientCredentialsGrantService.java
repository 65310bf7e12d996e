/*
 * Obtains an OAuth token through the mobile security service with the client-credentials grant, so
 * no user name or password is sent. authorize checks the callback, any running request and the
 * activity, validates the config once, builds a config map, then creates and registers a new
 * OMMobileSecurityService before starting the state machine at PRE_SETUP. actOnState runs setup,
 * then authenticate, then wraps the authentication context in an MCSOAuthToken and reports to the
 * stored callback. The requestActive flag keeps authorize and logout from overlapping, and it is
 * cleared on AUTH_DONE success, EXCEPTION and LOGOUT_DONE.
 */
package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.idm.mobile.OMMobileSecurityConfiguration;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.OMToken;

class ClientCredentialsGrantService extends OAuthService{

    /**
     * The grant type is fixed and is passed to the security service in getConfigMap, so every
     * instance uses client credentials.
     */
    private static final OMMobileSecurityConfiguration.OAuthAuthorizationGrantType grantType = OMMobileSecurityConfiguration.OAuthAuthorizationGrantType.CLIENT_CREDENTIALS;
    private OAuthService.MSSCallback mssCallback = new OAuthService.MSSCallback();

    /**
     * scopeSet is never filled in this class, so MCSOAuthToken is built with null scopes.
     */
    private Set<String> scopeSet = null;

    private Activity activity = null;
    /**
     * authView is not assigned in this class, and the steps that add or hide it run only when it
     * is non-null.
     */
    private View authView = null;

    public ClientCredentialsGrantService(OAuthConfig oAuthConfig) {
        this.oAuthConfig = oAuthConfig;
    }

    /**
     * Requires a client id, a client secret and a token endpoint that URLUtil accepts as a URL,
     * and throws IllegalArgumentException otherwise. Setting isValid means authorize validates
     * only once per instance.
     */
    protected void validate() {
        Logger.debug(TAG, "ClientCredentialsGrantService.validate()");
        String error = null;
        if (oAuthConfig == null) {
            error = "OAuth Request is null";
        } else if (oAuthConfig.getClientId() == null ||
                oAuthConfig.getClientSecret() == null ||
                ! URLUtil.isValidUrl(oAuthConfig.getTokenEndPoint())) {
            error = "One or more fields are missing or invalid: Please check Client ID, Client Secret, Username, Password and Token End Point";

        }
        if (error != null) {
            throw new IllegalArgumentException(error);
        }
        isValid = true;
    }

    @Override
    public void authorize(Activity activity, AuthorizationCallback callback) {
        Logger.debug(TAG, "ClientCredentialsGrantService.authorize()");
        if (callback == null) {
            Logger.error(TAG, " Callback cannot be null for an Async Request");
            throw new IllegalArgumentException(" Callback cannot be null for an Async Request");
        }
        // A second authorize while one is running fails through its own callback and leaves the
        // running request and its stored callback untouched.
        if (this.requestActive) {
            Logger.error(TAG, "A request is already active on this object");
            callback.onCompletion(new ServiceProxyException("Already an OAuth request is active"));
            return;
        }
        if (activity == null) {
            Logger.error(TAG, "Activity passed is null");
            callback.onCompletion(new ServiceProxyException("Activity passed is null"));
            return;
        }
        // A validation failure throws here, before requestActive is set, so a bad config does not
        // leave the object marked busy.
        if (!isValid) {
            validate();
        }
        this.activity = activity;
        this.requestActive = true;
        this.oauthCallback = callback;


        // The security service is rebuilt on every authorize for the current activity and config,
        // and it is registered with the activity before setup begins.
        Map<String,Object> configMap = getConfigMap();
        mss = new OMMobileSecurityService(activity, configMap, mssCallback);
        mss.registerActivity(activity);
        // Every run begins with setup of the new service; the MSS callback moves the state forward.
        serviceState = ServiceState.PRE_SETUP;
        actOnState();
    }

    @Override
    protected void actOnState () {
        switch (serviceState) {
            case PRE_SETUP:
                Logger.debug(TAG, "ClientCredentialsGrantService.actOnState(): PRE_SETUP");
                mss.setup();
                break;
            case SETUP_DONE:
                Logger.debug(TAG, "ClientCredentialsGrantService.actOnState(): SETUP_DONE");
                // When authenticate throws at once, the error goes through the EXCEPTION state,
                // which reports it to the callback and deregisters the activity.
                try {
                    mss.authenticate();
                } catch (OMMobileSecurityException e) {
                    Logger.error(TAG, e.getLocalizedMessage(),e);
                    exception = new ServiceProxyException(e);
                    serviceState = ServiceState.EXCEPTION;
                    actOnState();
                }
                if(authView != null) {
                    activity.getWindow().getDecorView().getRootView();
                    activity.getWindow().addContentView(authView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                }
                break;
            case AUTH_DONE:
                Logger.debug(TAG, "ClientCredentialsGrantService.actOnState(): AUTH_DONE");
                if (authContext != null) {
                    // Token names are only logged and do not change the flow.
                    List<OMToken> tokenList = authContext.getTokens(null);
                    for (OMToken omToken : tokenList) {
                        Logger.debug(TAG, "name: " + omToken.getName());
                    }
                }
                if(authView != null) {
                    authView.setVisibility(View.GONE);
                }
                // If authContext is still null here, the MCSOAuthToken constructor throws
                // IllegalArgumentException instead of going through the EXCEPTION state.
                mcsoAuthToken = new MCSOAuthToken(authContext,scopeSet);
                // A successful login whose tokens hold no entry named access_token or
                // oauth_access_token is turned into a failure.
                if (mcsoAuthToken.getAccessToken() == null) {
                    exception = new ServiceProxyException("Authentication Successful, but could not get the access token.");
                    serviceState=ServiceState.EXCEPTION;
                    // the EXCEPTION state reports the failure to the callback
                    actOnState();
                } else {
                    // TOKEN_RECEIVED has no case in this switch, so the state machine stops here.
                    // Clearing requestActive allows a later authorize or logout.
                    this.serviceState = ServiceState.TOKEN_RECEIVED;
                    this.requestActive = false;
                    oauthCallback.onCompletion(null);
                }
                break;
            case EXCEPTION:
                Logger.error(TAG, "ClientCredentialsGrantService.actOnState(): EXCEPTION",exception);
                if(authView != null) {
                    authView.setVisibility(View.GONE);
                }
                this.requestActive = false;
                // Only this path deregisters the activity, while the success path keeps it
                // registered.
                mss.deregisterActivity();
                oauthCallback.onCompletion(exception);
                break;
            case LOGOUT_DONE:
                Logger.debug(TAG, "ClientCredentialsGrantService.actOnState(): LOGOUT_DONE");
                this.requestActive = false;
                oauthCallback.onCompletion(null);
                break;
        }
    }

    /**
     * Builds the settings for OMMobileSecurityService. The application name is this class's
     * canonical name and the grant type is fixed. The client id, secret and token endpoint come
     * from OAuthConfig, whose client id already carries the backend name and version as a prefix.
     */
    protected Map<String,Object> getConfigMap() {
        // Set Configuration parameters for MSS
        Map<String, Object> configMap = new HashMap<String, Object>();
        configMap.put("ApplicationName", getClass().getCanonicalName());
        configMap.put("AuthServerType", authServerType);
        //Add the oauth grant type property
        configMap.put("OAuthAuthorizationGrantType", grantType);
        //Add the client id and secret property
        configMap.put("OAuthClientID", oAuthConfig.getClientId());
        configMap.put("MaxLoginAttempts", 1);
        configMap.put("OAuthClientSecret", oAuthConfig.getClientSecret());

        //OAuthTokenEndPoint
        configMap.put("OAuthTokenEndpoint", oAuthConfig.getTokenEndPoint());

        return configMap;
    }

    @Override
    public void logout(AuthorizationCallback callback) {
        // Precondition: authorize must have run first, because mss is created only there.
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null for an Async Request");
        }
        // A refused logout leaves the callback of the request already running in place.
        if (this.requestActive) {
            Logger.error(TAG, "A request is already active on this object");
            callback.onCompletion(new ServiceProxyException("Already an OAuth request is active"));
        }
        else {
            this.oauthCallback = callback;
            // The caller hears back only when actOnState reaches LOGOUT_DONE, which calls the
            // callback stored just above.
            mss.logout(true);
        }
    }
}
