/*
 * Reads the OAuth settings once, at construction, from the backend configuration's parser into
 * fields that the grant services read through getters. Username and password can be replaced later
 * with setters, so a grant created afterwards sees the caller's credentials. The client id is
 * rewritten into a backend-qualified form, and the stored numeric grant type is turned into an
 * OAuthService.GrantType on each call to getGrantType.
 */
package oracle.cloud.mobile.authorization;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;

/**
 * Creates an object containing the config details for OAuth 2.0 grant flows from the backend
 * configuration.
 *
 */
class OAuthConfig implements IConfig{

    /**
     * The key constants below are property names looked up in the configuration parser.
     */
    public static final String TAG = "OAuthService";
    public static final String OAUTH_TOKEN_END_POINT = "oAuthTokenEndPoint";
    public static final String OAUTH_CLIENT_ID = "oAuthClientId";
    public static final String OAUTH_CLIENT_SECRET = "oAuthClientSecret";
    public static final String OAUTH_GRANT_TYPE = "oAuthGrantType";
    public static final String OAUTH_AUTH_END_POINT = "oAuthorizationEndPointUrl";
    public static final String OAUTH_REDIRECT_END_POINT = "oAuthRedirectUri";
    public static final String OAUTH_USERNAME = "oAuthUserName";
    public static final String OAUTH_PASSWORD = "oAuthPassword";
    private BaseConfig baseConfig;
    private String tokenEndPoint;
    private String clientId;
    private String clientSecret;
    private String authEndPoint;
    private String redirectEndPoint;
    private String username;
    private String password;
    /**
     * The default of 3 is kept when the property is absent, and getGrantType maps it to resource
     * owner password credentials.
     */
    private int grantType = 3;


    public OAuthConfig(BaseConfig baseConfig) {
        this.baseConfig = baseConfig;
        tokenEndPoint = baseConfig.getParser().getString(OAUTH_TOKEN_END_POINT);
        this.clientId = getFormattedClientId(baseConfig);
        clientSecret = baseConfig.getParser().getString(OAUTH_CLIENT_SECRET);
        authEndPoint = baseConfig.getParser().getString(OAUTH_AUTH_END_POINT);
        redirectEndPoint = baseConfig.getParser().getString(OAUTH_REDIRECT_END_POINT);
        username = baseConfig.getParser().getString(OAUTH_USERNAME);
        password = baseConfig.getParser().getString(OAUTH_PASSWORD);
        // The raw properties map is checked first, so getInteger is called only when the key
        // exists.
        if (baseConfig.getParser().getProperties().get(OAUTH_GRANT_TYPE) != null) {
            grantType = baseConfig.getParser().getInteger(OAUTH_GRANT_TYPE);
        }
    }

    /**
     * Keeps only the last "/"-separated part of the configured id and prefixes it with the backend
     * name and version. For example, "a/b/id1" with backend "app" version "1.0" gives
     * "app/1.0/id1", and a value with no "/" is kept whole after the prefix.
     */
    private String getFormattedClientId (BaseConfig config) {
        String clientID = config.getParser().getString(OAUTH_CLIENT_ID);
        //keep only the last "/"-separated part of the configured client id
        String[] patternList = clientID.split("/");
        return config.getBackendName() + "/" + config.getBackendVersion() + "/" + patternList[patternList.length - 1];
    }

    @Override
    public BaseConfig getBaseConfig() {
        return baseConfig;
    }
    public String getTokenEndPoint() {
        return tokenEndPoint;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getAuthEndPoint() {
        return authEndPoint;
    }

    public String getRedirectEndPoint() {
        return redirectEndPoint;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
       return password;
    }
    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    /**
     * Values 1 to 4 map to the four grant types. Any other value falls through to the default
     * branch and yields resource owner password credentials, the same result as 3.
     */
    public OAuthService.GrantType getGrantType() {
        OAuthService.GrantType oAuthGrantType = OAuthService.GrantType.RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT;
        switch (grantType) {
            case 1:
                oAuthGrantType = OAuthService.GrantType.AUTHERIZATION_CODE_GRANT;
                break;
            case 2:
                oAuthGrantType = OAuthService.GrantType.IMPLICIT_GRANT;
                break;
            case 3:
                oAuthGrantType = OAuthService.GrantType.RESOURCE_OWNER_PASSWORD_CREDENTIALS_GRANT;
                break;
            case 4:
                oAuthGrantType = OAuthService.GrantType.CLIENT_CREDENTIALS_GRANT;
                break;
            default:
                break;
        }
        return oAuthGrantType;
    }
}
