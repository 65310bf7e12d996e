/*
 * Builds on the client-credentials service: validate checks for a username and a password before
 * the parent's own checks, and getConfigMap adds the resource-owner grant type and both
 * credentials to the map that the parent builds.
 */
package oracle.cloud.mobile.authorization;

import java.util.Map;

import oracle.idm.mobile.OMMobileSecurityConfiguration;

/**
 * Runs the OAuth resource owner password credentials grant: the client-credentials flow, with the
 * username and password of the OAuthConfig.
 */
class ResourceOwnerCredentialsGrantService extends ClientCredentialsGrantService {

    public ResourceOwnerCredentialsGrantService(OAuthConfig oAuthConfig) {
        super(oAuthConfig);
    }

    @Override
    protected void validate() {
        // A null config skips this check and leaves it to the parent; an empty username or
        // password is non-null and passes.
        if (oAuthConfig != null && (oAuthConfig.getUsername() == null || oAuthConfig.getPassword() == null)) {
            throw new IllegalArgumentException("One or more fields are missing or invalid: Please check Client ID, Client Secret, Username, Password and Token End Point");
        }
        super.validate();
    }

    @Override
    protected Map<String, Object> getConfigMap() {
        Map<String, Object> configMap = super.getConfigMap();
        configMap.put("OAuthAuthorizationGrantType", OMMobileSecurityConfiguration.OAuthAuthorizationGrantType.RESOURCE_OWNER);
        configMap.put("OAuthUsername", oAuthConfig.getUsername());
        configMap.put("OAuthPassword", oAuthConfig.getPassword());
        return configMap;
    }
}
