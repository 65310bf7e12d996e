/*
 * Checks the caching of the Synchronization proxy. Resources are written straight to the server
 * through RestClient, which skips the cache, and read through the proxy's getConnection, so a
 * stale read proves that a cached copy was served. The tests cover eviction of one resource, a
 * full purge, a 404 that must not be cached, and a synchronizer that retries after its setup
 * failed. Each test gets its own server and signed-in backend.
 */
package oracle.cloud.mobile.synchronization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.io.HttpConnection;

import backend.BackendServer;
import oracle.cloud.mobile.Outcome;
import oracle.cloud.mobile.StandInBackend;
import oracle.cloud.mobile.mobilebackend.MobileBackend;
import oracle.cloud.mobile.rest.RestClient;
import oracle.cloud.mobile.rest.RestRequest;
import oracle.mobile.cloud.internal.SynchronizerWorker;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;

import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SynchronizationTest {

    private BackendServer server;
    private MobileBackend backend;
    private Synchronization synchronization;

    @Before
    public void setUp() throws Exception {
        server = StandInBackend.start(3600);
        backend = StandInBackend.signedIn(Robolectric.buildActivity(Activity.class).setup().get(), server);
        synchronization = backend.getServiceProxy(Synchronization.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String href(String name) {
        return backend.getUrl() + "/mobile/custom/sync/" + name;
    }

    /** Keeps the text on the server, through the REST client. */
    private void store(String name, String text) throws Exception {
        new RestClient().executeRequest(new RestRequest(href(name), RestClient.HttpMethod.PUT,
                backend.getAuthorization().getHTTPHeaders(), new StringEntity(text, "UTF-8"), 0));
    }

    private String read(String name) throws Exception {
        // Fails the test on any status but 200 before the body is read, so a 404 can never pass as
        // an empty string.
        HttpConnection connection = synchronization.getConnection(href(name));
        assertEquals(HttpConnection.HTTP_OK, connection.getResponseCode());
        try (InputStream in = connection.openInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aResourceIsServedFromTheCacheUntilEvicted() throws Exception {
        store("a", "first");
        assertEquals("first", read("a"));

        store("a", "second");
        // The server now holds "second", yet the proxy still answers from the copy it made on the
        // first read.
        assertEquals("first", read("a"));

        synchronization.evictResource(href("a"));
        assertEquals("second", read("a"));
    }

    @Test
    public void purgeMakesEveryResourceReadAnew() throws Exception {
        store("b", "b1");
        store("c", "c1");
        assertEquals("b1", read("b"));
        assertEquals("c1", read("c"));
        store("b", "b2");
        store("c", "c2");

        synchronization.purge();
        assertEquals("b2", read("b"));
        assertEquals("c2", read("c"));
    }

    @Test
    public void aMissingResourceAnswers404AndIsNotKept() throws Exception {
        // This read comes before anything is stored; if the 404 were cached, the read below would
        // fail.
        assertEquals(HttpConnection.HTTP_NOT_FOUND, synchronization.getConnection(href("d")).getResponseCode());

        store("d", "now here");
        assertEquals("now here", read("d"));
    }

    @Test
    public void aSetUpThatFailedIsTriedAgainOnTheNextCall() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean configHidden = new AtomicBoolean(true);
        Context application = new ContextWrapper(activity.getApplicationContext()) {
            @Override
            public ClassLoader getClassLoader() {
                // A ClassLoader with a null parent delegates only to the bootstrap loader, so the
                // app's resources, the config file among them, cannot be found while configHidden
                // is true.
                return configHidden.get() ? new ClassLoader(null) {} : super.getClassLoader();
            }
        };
        // The backend is rebuilt from a context whose application context is the wrapper above, so
        // the synchronizer's setup sees the hiding class loader. It still talks to the same
        // server, which tearDown closes.
        backend = StandInBackend.pointAt(new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return application;
            }
        }, "TestBackend", server);
        Outcome signIn = new Outcome();
        backend.getAuthorization().authenticateAnonymous(activity, signIn);
        assertNull(signIn.await().exception);
        synchronization = backend.getServiceProxy(Synchronization.class);
        // As in a new process, where no set-up has turned MCS mode on yet.
        ((SynchronizerWorker) SynchronizerFactory.getSynchronizer()).setMCSMode(false);
        store("e", "kept");

        try {
            // Setup runs on this first call, finds no config, and fails with an IOException.
            synchronization.getConnection(href("e"));
            fail("the synchronizer was set up without its config file");
        } catch (IOException expected) {
        }
        configHidden.set(false);
        // The config is now visible, and the read succeeds only if the failed setup was not
        // remembered and runs again.
        assertEquals("kept", read("e"));
    }
}
