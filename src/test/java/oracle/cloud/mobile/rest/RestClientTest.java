/*
 * Exercises RestClient against a local BackendServer that setUp has already signed in to. Each
 * test writes a resource under /mobile/custom/ with one HTTP method, then reads it back or checks
 * the status, so the assertions show how the client encodes bodies and parameters. The server
 * stores each body under the full request URI, query included, and echoes it on GET, so a
 * read-back shows the exact bytes that were sent. Every test gets a fresh server and backend, and
 * the server is stopped after it.
 */
package oracle.cloud.mobile.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;

import backend.BackendServer;
import oracle.cloud.mobile.Outcome;
import oracle.cloud.mobile.StandInBackend;
import oracle.cloud.mobile.mobilebackend.MobileBackend;

import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private Activity activity;
    private BackendServer server;
    private MobileBackend backend;
    private Map<String, String> headers;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = StandInBackend.start(3600);
        backend = StandInBackend.signedIn(activity, server);
        // The headers are taken once, after the setUp sign-in. A test that signs in as another
        // user must fetch them again, as the PATCH test does.
        headers = backend.getAuthorization().getHTTPHeaders();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private RestResponse get(String path) {
        return new RestClient().executeRequest(
                new RestRequest(backend.getUrl() + path, RestClient.HttpMethod.GET, headers, null));
    }

    @Test
    public void postedFormParametersAreReadBack() {
        RestRequest post = new RestRequest(backend.getUrl() + "/mobile/custom/notes/1", RestClient.HttpMethod.POST,
                headers, Collections.singletonMap("title", "first note"));
        assertEquals(200, new RestClient().executeRequest(post).getHttpStatus());

        RestResponse read = get("/mobile/custom/notes/1");
        assertEquals(200, read.getHttpStatus());
        // The map body arrives form-encoded, with the space turned into a plus, and the server
        // hands back those stored bytes unchanged.
        assertEquals("title=first+note", read.getResponseString());
    }

    @Test
    public void aPutJsonEntityIsReadBack() throws Exception {
        String json = "{\"title\":\"second note\"}";
        RestRequest put = new RestRequest(backend.getUrl() + "/mobile/custom/notes/2", RestClient.HttpMethod.PUT,
                headers, new StringEntity(json, "UTF-8"), backend.getConfig().getConnectionTimeout());
        assertEquals(200, new RestClient().executeRequest(put).getHttpStatus());

        assertEquals(json, get("/mobile/custom/notes/2").getResponseString());
        // Nothing was ever stored under this URI, so the server's lookup finds no bytes and
        // answers 404.
        assertEquals(404, get("/mobile/custom/notes/missing").getHttpStatus());
    }

    @Test
    public void getParametersGoIntoTheQuery() throws Exception {
        new RestClient().executeRequest(new RestRequest(backend.getUrl() + "/mobile/custom/notes?day=monday",
                RestClient.HttpMethod.PUT, headers, new StringEntity("monday's note", "UTF-8"), 0));

        RestRequest get = new RestRequest(backend.getUrl() + "/mobile/custom/notes", RestClient.HttpMethod.GET,
                headers, Collections.singletonMap("day", "monday"));
        // The server keys resources by path plus query, so this read only finds the note if the
        // client appended the map to the GET URL as day=monday.
        assertEquals("monday's note", new RestClient().executeRequest(get).getResponseString());
    }

    @Test
    public void deleteAndPatchAreSentWithTheirOwnMethods() throws Exception {
        new RestClient().executeRequest(new RestRequest(backend.getUrl() + "/mobile/custom/notes/5",
                RestClient.HttpMethod.PUT, headers, new StringEntity("fifth", "UTF-8"), 0));
        RestRequest delete = new RestRequest(backend.getUrl() + "/mobile/custom/notes/5", RestClient.HttpMethod.DELETE,
                headers, null);
        // The server answers 204 only when a stored entry was actually removed, and the GET that
        // follows then finds nothing.
        assertEquals(204, new RestClient().executeRequest(delete).getHttpStatus());
        assertEquals(404, get("/mobile/custom/notes/5").getHttpStatus());

        Outcome registered = new Outcome();
        backend.getAuthorization().registerUser("ivan", "ivan-password", null, registered);
        assertNull(registered.await().exception);
        Outcome signIn = new Outcome();
        backend.getAuthorization().authenticate(activity, "ivan", "ivan-password", signIn);
        assertNull(signIn.await().exception);
        // The /users/~ endpoint resolves the user from the token's grant, so the PATCH must carry
        // the headers of ivan's sign-in, not the ones saved in setUp. The server merges the body
        // into that user and returns it without the password.
        RestRequest patch = new RestRequest(backend.getUrl() + "/mobile/platform/users/~", RestClient.HttpMethod.PATCH,
                backend.getAuthorization().getHTTPHeaders(), new StringEntity("{\"email\":\"ivan@example.org\"}", "UTF-8"), 0);
        assertTrue(new RestClient().executeRequest(patch).getResponseString().contains("ivan@example.org"));
    }

    @Test
    public void anAsynchronousCallReportsToItsCallback() throws Exception {
        new RestClient().executeRequest(new RestRequest(backend.getUrl() + "/mobile/custom/notes/3",
                RestClient.HttpMethod.PUT, headers, Collections.singletonMap("body", "third")));
        RestRequest get = new RestRequest(backend.getUrl() + "/mobile/custom/notes/3", RestClient.HttpMethod.GET);
        get.addHeaders(headers);
        Outcome outcome = new Outcome();
        get.setAsync(true, outcome);

        // An asynchronous call returns at once with an empty response body. The real answer
        // reaches only the callback, so await must come before the outcome's fields are read.
        assertEquals("", new RestClient().executeRequest(get).getResponseString());
        outcome.await();
        assertNull(outcome.exception);
        assertEquals(200, outcome.response.getHttpStatus());
        assertEquals("body=third", outcome.response.getResponseString());
    }

    @Test
    public void anUnreachableServerGivesTheExceptionToTheCallback() throws Exception {
        // With the server stopped, no connection can be made, so the callback gets the exception
        // and a response whose status stays 0.
        server.close();
        RestRequest get = new RestRequest(backend.getUrl() + "/mobile/custom/notes/4", RestClient.HttpMethod.GET);
        Outcome outcome = new Outcome();
        get.setAsync(true, outcome);
        new RestClient().executeRequest(get);

        assertNotNull(outcome.await().exception);
        assertEquals(0, outcome.response.getHttpStatus());
    }
}
