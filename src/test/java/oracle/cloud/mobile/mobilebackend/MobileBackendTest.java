/*
 * Tests MobileBackendManager: building a backend from the test app's config files, overriding it
 * with added properties, dropping it, refusing unknown names, and caching service proxies. The
 * manager is one shared instance, so setUp removes TestBackend to keep one test's entry from
 * reaching the next.
 */
package oracle.cloud.mobile.mobilebackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.synchronization.Synchronization;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileBackendTest {

    private final MobileBackendManager manager = MobileBackendManager.getManager();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.removeMobileBackend("TestBackend");
    }

    @Test
    public void defaultBackendIsTheEntryThatDefaultNames() throws Exception {
        // The test app's config names TestBackend as its default entry.
        MobileBackend backend = manager.getDefaultMobileBackend(activity);

        assertEquals("TestBackend", backend.getName());
        assertEquals("http://localhost:7777", backend.getUrl());
        assertEquals("test-app", backend.getProperties().get("appId"));
        // The library's internal config fills what the app's file leaves unset.
        assertEquals(30000, backend.getConfig().getConnectionTimeout());
        // Asking by name returns the instance already built, not a new one.
        assertSame(backend, manager.getMobileBackend(activity, "TestBackend"));
    }

    @Test
    public void addedPropertiesOverrideBothFilesAndRemovalBuildsAnew() throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("baseUrl", "http://localhost:8888");
        properties.put("connectionTimeout", "5000");
        // Added properties win over the app's file and the internal config; keys they don't name,
        // such as the backend version, still come from the files.
        MobileBackend added = manager.addMobileBackend(activity, "TestBackend", properties);

        assertEquals("http://localhost:8888", added.getUrl());
        assertEquals(5000, added.getConfig().getConnectionTimeout());
        assertEquals("1.0", added.getConfig().getBackendVersion());

        manager.removeMobileBackend("TestBackend");
        // After removal the entry is rebuilt from the files alone, so the earlier overrides are
        // gone.
        MobileBackend rebuilt = manager.getMobileBackend(activity, "TestBackend");
        assertNotSame(added, rebuilt);
        assertEquals("http://localhost:7777", rebuilt.getUrl());
    }

    @Test
    public void nameThatTheFileLacksIsRefused() {
        try {
            // A name with no entry in the app's file reaches the caller as a
            // ServiceProxyException.
            manager.getMobileBackend(activity, "Missing");
            fail("a backend that the file lacks was built");
        } catch (ServiceProxyException expected) {
        }
    }

    @Test
    public void serviceProxyIsCachedPerBackendAndUnregisteredTypesGiveNull() throws Exception {
        MobileBackend backend = manager.getMobileBackend(activity, "TestBackend");

        Synchronization synchronization = backend.getServiceProxy(Synchronization.class);
        // The proxy is bound to the backend that created it, and a second request returns the same
        // instance.
        assertSame(backend, synchronization.getMobileBackend());
        assertSame(synchronization, backend.getServiceProxy(Synchronization.class));
        assertNull(backend.getServiceProxy(Unregistered.class));
    }

    /**
     * Public and static with the implicit no-argument constructor that proxies need, so a null
     * result points at the type being unregistered, not at construction.
     */
    public static class Unregistered extends ServiceProxy {
        @Override
        protected IConfig initConcreteConfig() {
            return null;
        }
    }
}
