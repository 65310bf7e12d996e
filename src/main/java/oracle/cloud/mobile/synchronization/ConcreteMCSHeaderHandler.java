/*
 * Adapts a MobileBackend to the MCSHeaderHandler interface, so the synchronizer platform reads the
 * backend's authorization header, name and version on each call rather than from a stored copy.
 */
package oracle.cloud.mobile.synchronization;

import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.mobile.cloud.internal.concrete.MCSHeaderHandler;

public class ConcreteMCSHeaderHandler implements MCSHeaderHandler {

    private MobileBackend mobileBackend;

    public ConcreteMCSHeaderHandler(MobileBackend mobileBackend) {
        this.mobileBackend = mobileBackend;
    }

    @Override
    public String getOAuthToken() {
        // Returns the whole Authorization header value from the backend's current authorization.
        return mobileBackend.getAuthorization().getHTTPHeaders().get("Authorization");
    }

    @Override
    public String getMBEName() {
        return mobileBackend.getConfig().getBackendName();
    }

    @Override
    public String getMBEVersion() {
        return mobileBackend.getConfig().getBackendVersion();
    }

}
