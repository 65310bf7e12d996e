package oracle.cloud.mobile.authorization;

import android.app.Activity;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestClientCallback;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.cloud.mobile.rest.RestResponse;
import oracle.idm.mobile.OMAuthenticationContext;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.callback.OMAuthenticationContextCallback;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class includes the APIs to perform authorization in a Mobile Cloud Service (MCS)-enabled mobile application.
 * The following authorization options are available:
 *  <ul>
 *      <li>Authenticate a user's credentials against the configured identity server.
 *      <li>Let the user to enter his or her own credentials. These credentials are authenticated against the configured
 *      identity domain.
 *      <li>Use of anonymous credentials. Anonymous credentials are authenticated against the configured token
 *      endpoint.
 *      <li>Log out a user.
 *      <li>Register users in the identity system.
 *      <li>Manage user information.
 *      <li>Get access token data The data can be used by the application to make REST
 *      calls to the MCS Cloud instance.
 *      </ul>
 *      </p>
 *      The Authorization class also includes methods for performing operations on an MCS user, such as
 *      creating and managing MCS users. For each of these operations, an access token is passed as a header.
 *      This token is used to check the permissions of the current user and determine if he or she is
 *      authorized to perform operations on MCS resources.
 *      <p>
 *      This means that before any of these methods is executed, {@link #authenticate} should be invoked, and
 *      then waited for its acknowledgment before invoking any methods to manage users.
 *
 */
public class Authorization {
    private static final String TAG = "OAuthService";
    /** Key identifier for authorization header in HTTP requests */
    private static final String AUTH_HEADER = "Authorization";
    /** REST endpoint for registering new MCS users */
    private static final String REGISTER = "register";

    private OAuthConfig oAuthConfig;
    private OAuthService oAuthService;
    private RestClient mClient;
    private MobileBackend mobileBackend;

    /**
     * Create an object of this class.
     * @param mobileBackend The configured MobileBackend object for your MCS resource.
     *
     */
    public Authorization(MobileBackend mobileBackend) {
        this.mobileBackend = mobileBackend;
        // The OAuthConfig is built once here, so credentials set by one authenticate call stay in
        // it for later calls on this object.
        this.oAuthConfig = new OAuthConfig(mobileBackend.getConfig());
    }

    /**
     * This method authenticates the MCS user against an identity server by using
     * OAuth 2.0 User Credential Grant Flow. The credentials for authentication are taken from the
     * configuration.
     *
     * @param currentActivity The current Android activity. This parameter cannot be null.
     * @param authCallback An object implementing the <code>AuthorizationCallback</code>
     * interface. This object is notified of completion or error. This parameter cannot be null.
     *
     */
    public void authenticate(Activity currentActivity, AuthorizationCallback authCallback) {
        if (authCallback == null) {
            throw new IllegalArgumentException("Callback can not be null for an Async call");
        }
        // User and Password from the configuration will be used.
        oAuthService = new ResourceOwnerCredentialsGrantService(oAuthConfig);
        oAuthService.authorize(currentActivity, authCallback);
    }

    /**
     * This method allows an MCS user to enter his or her own credentials, which are authenticated against an identity
     * server by using OAuth 2.0 User Credential Grant Flow.
     *
     * @param currentActivity The current Android activity. This parameter cannot be null.
     * @param username The name of the MCS user.
     * @param password The password used by the MCS user.
     * @param authCallback  An object implementing the <code>AuthorizationCallback</code>
     * interface. This object is notified of completion or error. This parameter cannot be null.
     *
     * @throws java.lang.IllegalArgumentException The callback is null.
     *
     */
    public void authenticate(Activity currentActivity, String username, String password, AuthorizationCallback authCallback) {
        if (authCallback == null) {
            throw new IllegalArgumentException(
                    "Callback can not be null for an Async call");
        }

        // Overwriting the shared config means later calls to the configuration-based authenticate
        // reuse these credentials, not the configured ones.
        if (oAuthConfig != null) {
            oAuthConfig.setUsername(username);
            oAuthConfig.setPassword(password);
        }
        oAuthService = new ResourceOwnerCredentialsGrantService(oAuthConfig);
        oAuthService.authorize(currentActivity, authCallback);
    }

    /**
     * This method allows an MCS user to be authenticated with anonymous credentials taken from the configuration.
     *
     * @param currentActivity The current Android activity. This parameter cannot be null.
     * @param oauthCallback  An object implementing the <code>AuthorizationCallback</code>
     * interface. This object is notified of completion or error.  This parameter cannot be null.
     *
     */
    public void authenticateAnonymous(Activity currentActivity, AuthorizationCallback oauthCallback) {
        if (oauthCallback == null) {
            throw new IllegalArgumentException(
                    "Callback can not be null for an Async call");
        }
        // Anonymous login uses the client ID, client secret and token endpoint only; username and
        // password in the config are ignored.
        oAuthService = new ClientCredentialsGrantService(oAuthConfig);
        oAuthService.authorize(currentActivity, oauthCallback);
    }

    /**
     * Logs out current MCS user asynchronously. This method tries to log out against the identity server using the
     * token that was returned by successfully authenticating against this server.
     * @param oauthCallback An object implementing the <code>AuthorizationCallback</code>
     * interface. This object is notified of completion or error.  This parameter cannot be null.
     *
     */
    public void logout(AuthorizationCallback oauthCallback) {
        // Throws NullPointerException if no authenticate method has been called yet, because
        // oAuthService is only created there.
        oAuthService.logout(oauthCallback);
    }

    /**
     * Returns the status for the validation of the authorization token.
     * @param autoRefresh Pass {@code True} if you want the authorization token to be refreshed automatically
     *                  when the validation status of the token is not known.
     * @return {@code true} if the authorization token is valid, or {@code false} if it is no longer valid.
     *
     * @throws IllegalStateException Thrown if {@code authenticate} has not yet been called.
     * The purpose of this call is to get the validation status of the authorization token.
     * So if the authorize request has not yet completed, the validation status is not known.
     *
     */
    public boolean validateToken(boolean autoRefresh) {
        // As in logout, oAuthService is null until an authenticate method has run, so this line
        // fails before the null-token check.
        MCSOAuthToken mcsoAuthToken = oAuthService.getMCSOauthToken();
        //MSS Token will be null if this method is called before authorize is invoked.
        if (mcsoAuthToken == null) {
            throw new IllegalStateException("Authorization module is not yet initialized");
        }
        if (autoRefresh) {
            // With autoRefresh the validity check may also refresh the token, so this call can
            // block on the network.
            return mcsoAuthToken.refreshToken();
        } else {
            return (mcsoAuthToken.isValid());
        }
    }

    /**
     * Refreshes the authorization token asynchronously. The callback is invoked depending on the result.
     * @param callback An object implementing the <code>RefreshTokenCallback</code>
     * interface. This object is notified of completion or an error.  This parameter may not be null. </p>
     */
    public void refreshTokenAsync(final RefreshTokenCallback callback) {
        Logger.debug(TAG, "refreshTokenAsync(" + callback + "): called");
        if (callback == null) {
            throw new IllegalArgumentException("Callback can not be null for an async request");
        }

        // The wrapper converts the identity library's exception into a ServiceProxyException and
        // passes the refresh status through, even when it is false with no exception.
        OMAuthenticationContextCallback omCallback = new OMAuthenticationContextCallback() {
            @Override
            public void processValidationResponse(OMAuthenticationContext omAuthenticationContext, boolean bRefreshTokenStatus, OMMobileSecurityService omMobileSecurityService, OMMobileSecurityException exception) {
                Logger.debug(TAG, "processValidationResponse(): Token refresh status: " + bRefreshTokenStatus);
                ServiceProxyException spException = null;
                if (exception != null) {
                    Logger.error(TAG, "processValidationResponse(): Exception while refreshing the token", exception);
                    spException = new ServiceProxyException(exception);
                }
                callback.onComplete(bRefreshTokenStatus, spException);
            }
        };
        // The callback is built before this check, but it is only used once a token exists.
        MCSOAuthToken mcsoAuthToken = oAuthService.getMCSOauthToken();
        //MSS Token will be null if this method is called before authorize is invoked.
        if (mcsoAuthToken == null) {
            throw new IllegalStateException("Access token not yet acquired. Cannot refresh a null token.");
        }
        mcsoAuthToken.refreshTokenAsync(omCallback);
    }

    /**
     * Returns the HTTP authorization header that needs to be sent with all future HTTP requests to a protected service.
     * <p>
     * This method should be invoked only when {@link #authenticate} or {@link #validateToken}
     * has already been called and the application has authenticated the credentials against the
     * identity server.</p>
     * @return A map containing key-value pairs for the HTTP authorization
     * header. In this case, there is just one key-value pair. The key is 'Authorization'.
     * The value is a unique token associated with this MCS user.
     *
     * @throws java.lang.IllegalStateException Authorization has not yet been done. Call
     * {@link #authenticate}, {@link #authenticateAnonymous},
     * {@link #validateToken} before calling {@code getHTTPHeaders}.
     *
     */
    public Map<String, String> getHTTPHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        MCSOAuthToken mcsoAuthToken = oAuthService.getMCSOauthToken();
        ///MSS Token will be null if this method is called before authorize is invoked.
        if (mcsoAuthToken == null) {
            throw new IllegalStateException("Authorization module is not yet initialized");
        }
        // The header value is the token type and the access token joined by one space, for example
        // "Bearer abc123".
        headers.put(AUTH_HEADER, mcsoAuthToken.getTokenType() + " " + mcsoAuthToken.getAccessToken());
        return headers;
    }

    /**
     * Retrieves the username of the currently logged in MCS user.
     *
     * @return The username of the currently logged in MCS user.
     */
    public String getUsername() {
        return oAuthService.getUsername();
    }

    /**
     * Creates a new MCS user in your Identity domain for the given MCS mobile back end.
     <p>
     * The parameters cannot be null. In some cases, the back end might require passing additional fields. In those cases,
     * pass them as a {@link Map}.
     * </p>
     *
     * @param username The username to be used for the new MCS user.
     * @param password The password to be used for the new MCS user.
     * @param additionalKeyValuePairs An instance of {@code Map<String, String>} containing additional
     *                     key-value pairs that you want to be associated with the new user, or null.
     * @param callback An object implementing the <code>UserRegistrationCallback</code> interface.
     * This object is notified of completion or error conditions. This parameter cannot be null.
     *
     */
    public void registerUser(String username, String password, Map<String, String> additionalKeyValuePairs, final UserRegistrationCallback callback) {

        // Validate arguments.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || callback == null) {
            // Empty strings count as invalid too, since TextUtils.isEmpty rejects both null and
            // "".
            throw new IllegalArgumentException(" Arguments not valid for this call. Please fill in all the details.");
        }

        // Create and Initialize REST Client
        mClient = new RestClient();

        //Create a JSONObject with username and password.
        JSONObject jsonObject;
        // The extra pairs form the base object, so a "username" or "password" key in them is
        // overwritten by the arguments below.
        if (additionalKeyValuePairs != null) {
            jsonObject = new JSONObject(additionalKeyValuePairs);
        } else {
            jsonObject = new JSONObject();
        }
        try {
            jsonObject.put("username", username);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.debug(TAG, "registerUser(): registering " + username);

        // Getting the headers first means an unauthenticated call throws IllegalStateException
        // before any request is built.
        Map<String, String> headers = getHTTPHeaders();
        headers.put("Content-Type", "Application/JSON");

        // If encoding fails, entity stays null and the request is still sent, with no body.
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.warn(TAG, e.getMessage());
        }

        //Create a REST request.
        RestRequest request = new RestRequest(getUrl() + "/mobile/platform/users/register", RestClient.HttpMethod.POST, headers, entity, oAuthConfig.getBaseConfig().getConnectionTimeout());
        request.setAsync(true, getRestCallback(callback));
        mClient.executeRequest(request);
    }

    /**
     * Retrieves the MCS user representing the current log in session asynchronously. The client must be
     * logged in to make this request. This request returns the MCS user attributes for the identity
     * associated with the access token in this HTTP authorization header.
     * @param callback An object of type UserRegistrationCallback. This object is notified of completion, or error
     * conditions. This parameter cannot be null.
     *
     * @throws java.lang.IllegalArgumentException Indicates that the {@code UserRegistrationCallback} parameter is null.
     */
    public void getCurrentUser (final UserRegistrationCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }

        // Each call replaces mClient, so only the client of the latest request is kept.
        mClient = new RestClient();
        Map<String, String> headers = getHTTPHeaders();
        //Create a REST request.
        RestRequest getCurrentUserRequest = new RestRequest(getUrl() + "/mobile/platform/users/~",
                RestClient.HttpMethod.GET);
        getCurrentUserRequest.addHeaders(headers);
        getCurrentUserRequest.setAsync(true, getRestCallback(callback));
        mClient.executeRequest(getCurrentUserRequest);
    }

    /**
     * Updates the MCS user representing the current log in session asynchronously. The client must be
     * logged in to make this request.
     * @param updateUser An object of type {@link User} containing the new attributes
     * @param callback An object of type UserRegistrationCallback. This object is notified of
     *                 completion, or error conditions. This parameter cannot be null.
     *
     * @throws java.lang.IllegalArgumentException Indicates that the {@code UserRegistrationCallback}
     * parameter is {@code null}
     *
     */
    public void updateCurrentUser(User updateUser, final UserRegistrationCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null.");
        }

        // Create headers
        Map<String, String> headers = getHTTPHeaders();
        headers.put("Content-Type", "Application/JSON");
        mClient = new RestClient();
        // Any failure building the JSON is only logged; the PUT is then sent with a null entity.
        StringEntity entity = null;
        try {
            entity = new StringEntity(User.objectToJson(updateUser).toString(), "UTF-8");
            Logger.debug(TAG, User.objectToJson(updateUser).toString());
        } catch (UnsupportedEncodingException e) {
            Logger.warn(TAG, e.getMessage());
        } catch (JSONException e) {
            Logger.warn(TAG, e.getMessage());
        }

        //Create a REST request.
        RestRequest editUserRequest = new RestRequest(getUrl() + "/mobile/platform/users/~", RestClient.HttpMethod.PUT,
                headers, entity, oAuthConfig.getBaseConfig().getConnectionTimeout());
        editUserRequest.setAsync(true, getRestCallback(callback));
        mClient.executeRequest(editUserRequest);
    }


    /**
     * This method creates a rest callback for Register user, Get User, and Update User calls.
     * @param callback An object of type UserRegistrationCallback. This object is notified of completion,
     *  or error conditions.
     * @return The RestClientCallback object forwarding the result to the given callback.
     */
    private RestClientCallback getRestCallback(final UserRegistrationCallback callback) {
        //Register RestRequest Callback
        return new RestClientCallback() {
            @Override
            public void requestCompleted(RestResponse restResponse,
                                         Exception exception) {
                // This dereferences restResponse before the exception check, so it assumes the
                // REST client always supplies a response object.
                Logger.debug(TAG, restResponse.getResponseString());
                if (exception == null) {
                    // On success the first callback argument is null, and the user is parsed from
                    // the response body.
                    callback.onComplete(null, User.jsonToObject(restResponse.getResponseString()));
                } else {
                    // The error body is parsed only when it looks like JSON. A missing "o:ecid"
                    // key is caught and logged, so the callback below still runs.
                    if (User.isJSONCompatible(restResponse.getResponseString())) {
                        try {
                            JSONObject json = new JSONObject(restResponse.getResponseString());
                            Logger.error(TAG, "HTTP Response code: " + restResponse.getHttpStatus());
                            Logger.error(TAG, json.toString());
                            Logger.error(TAG, "ECID: " + json.getString("o:ecid"));
                        } catch (JSONException e) {
                            Logger.error(TAG, e.getMessage());
                        }
                    }
                    // On failure the callback still gets whatever user the error body parses to,
                    // together with the wrapped exception.
                    callback.onComplete(new ServiceProxyException(exception), User.jsonToObject(restResponse.getResponseString()));
                }
            }
        };
    }

    /**
     * Returns the name of the current MCS mobile back end, with the format backend_name/version.
     * @return The backend name/version.
     *
     */
    private String getBackendName() {
        // For example, backend "MyBackend" with version "1.0" gives "MyBackend/1.0".
        return oAuthConfig.getBaseConfig().getBackendName() + "/" + oAuthConfig.getBaseConfig().getBackendVersion();
    }
    /**
     * Returns the base URL of the configured mobile back end.
     * @return The base URL of the configured mobile back end.
     */
    private String getUrl() {
        return oAuthConfig.getBaseConfig().getUrl();
    }
}
