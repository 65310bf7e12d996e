package oracle.cloud.mobile;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.mobilebackend.MobileBackendManager;

/**
 * Test helper: starts the stand-in back end for the test app's client, and points a config entry
 * at it through addMobileBackend's properties, as an app would.
 */
public final class StandInBackend {

    private StandInBackend() {}

    /** The client of the test app's config, as the library formats its ID. */
    public static BackendServer start(long tokenLifetimeSeconds) throws Exception {
        // The client ID must match the test app's config entry in the library's
        // name/version/client form. A short lifetime lets a test see tokens expire.
        return new BackendServer("TestBackend/1.0/test-client", "test-secret", tokenLifetimeSeconds);
    }

    /**
     * @param properties further properties, as name and value pairs
     */
    public static MobileBackend pointAt(Context context, String entry, BackendServer server, String... properties)
            throws ServiceProxyException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("baseUrl", server.getUrl());
        map.put("oAuthTokenEndPoint", server.getTokenEndPoint());
        // Properties come in name-value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            map.put(properties[i], properties[i + 1]);
        }
        // Removed first so that no backend built earlier under this name is kept, and the entry is
        // rebuilt with these properties.
        MobileBackendManager.getManager().removeMobileBackend(entry);
        return MobileBackendManager.getManager().addMobileBackend(context, entry, map);
    }

    /** Points the test app's backend at the server and signs in anonymously. */
    public static MobileBackend signedIn(Activity activity, BackendServer server) throws Exception {
        MobileBackend backend = pointAt(activity, "TestBackend", server);
        Outcome signIn = new Outcome();
        backend.getAuthorization().authenticateAnonymous(activity, signIn);
        // Blocks until the anonymous sign-in reports, and fails the test on any error.
        assertNull(signIn.await().exception);
        return backend;
    }
}
