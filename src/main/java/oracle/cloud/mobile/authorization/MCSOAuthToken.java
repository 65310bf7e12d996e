package oracle.cloud.mobile.authorization;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.idm.mobile.OMAuthenticationContext;
import oracle.idm.mobile.OMToken;
import oracle.idm.mobile.callback.OMAuthenticationContextCallback;

/**
 * Encapsulates the access token for an Oracle Cloud service instance. The token includes access privileges
 * for a specific instance. Methods of this class can be used to refresh and validate the token.
 *
 */
class MCSOAuthToken implements Serializable {
    private Set<String> scopes = null;
    private OMAuthenticationContext authContext = null;

    /**
     * A null context is refused here, so every method below can use authContext without a null
     * check.
     */
    MCSOAuthToken(OMAuthenticationContext authContext,Set<String> scopes) {
        if (authContext == null) {
            throw new IllegalArgumentException("OMAuthenticationContext object can not be null");
        }
        this.authContext = authContext;
        this.scopes = scopes;
    }

    /**
     * Refreshes the authorization token synchronously.
     * @return {@code true} if the authorization token is refreshed, otherwise {@code false}.
     *
     */
    public boolean refreshToken() {
        // Passing true lets the identity library refresh an expired token while checking it;
        // false, in isValid, only checks it.
        return authContext.isValid(scopes,true);
    }

    /**
     * Refreshes the authorization token asynchronously.
     * @param callback An object implementing the {@link oracle.idm.mobile.callback.OMAuthenticationContextCallback} interface. This object is notified of completion or error
     * conditions.
     *
     */
    public void refreshTokenAsync(OMAuthenticationContextCallback callback) {
        authContext.checkValidityAsynchronously(scopes, true, callback);
    }

    /**
     * Validates the token instance synchronously, without refreshing it.
     *
     * @return {@code true} if the authorization token is valid, otherwise {@code false}.
     */
    public boolean isValid() {
        return authContext.isValid(scopes, false);
    }

    /**
     * This method is used to get the session expiry associated with this token.
     * @return An instance of type <code>java.util.Date</code> is returned. This indicates the date and time when
     * this session expires.
     *
     */
    public Date getSessionExpiry()  { return authContext.getSessionExpiry(); }

    /**
     * Returns an instance of type <code>java.lang.String</code> is returned. This contains the user name
     * (for example, the primary principal) associated with this token.
     * @return A <code>java.lang.String</code> object containing the user name.
     *
     */
    public String getUserName() {
        return authContext.getUserName();
    }

    /**
     * Returns an instance of type <code>java.lang.String</code> is returned. This contains the OAuth access token.
     * @return A <code>java.lang.String</code> object containing the OAuth token or {@code null} if the OAuth token is
     * not found.
     *
     */

    public String getAccessToken() {
        String tokenName;
        String token = null;
        // If several tokens match, the last one in the list wins. Names are compared ignoring
        // case, so "ACCESS_TOKEN" also matches.
        List<OMToken> omTokens = authContext.getTokens(scopes);
        for (OMToken omToken : omTokens) {
            tokenName = omToken.getName();
            if (tokenName.equalsIgnoreCase("access_token") || tokenName.equalsIgnoreCase("oauth_access_token")) {
                token = omToken.getValue();
            }
        }
        return token;
    }

    /**
     * Always "Bearer"; the token type is never read from the server response.
     */
    public String getTokenType() {
        return "Bearer";
    }
}
