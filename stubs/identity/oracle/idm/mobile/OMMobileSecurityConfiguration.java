/*
 * Stand-in for the identity library's security configuration: only the grant types that the
 * back end's OAuth flows hand to OMMobileSecurityService in its configuration map.
 */
package oracle.idm.mobile;

public class OMMobileSecurityConfiguration {

    public enum OAuthAuthorizationGrantType {
        CLIENT_CREDENTIALS, RESOURCE_OWNER
    }
}
