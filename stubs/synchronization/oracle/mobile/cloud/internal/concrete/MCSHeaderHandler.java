/*
 * Stand-in for the synchronization library's source of the back end's request headers, which the
 * platform hands to the synchronizer's connections.
 */
package oracle.mobile.cloud.internal.concrete;

public interface MCSHeaderHandler {

    /** @return the value of the Authorization header */
    String getOAuthToken();

    String getMBEName();

    String getMBEVersion();
}
