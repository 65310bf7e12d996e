/*
 * Tests sign-in, registration, profile changes, logout and token renewal of Authorization against
 * a BackendServer that each test starts anew with one-hour tokens. Every helper goes through
 * StandInBackend.pointAt, which removes and re-adds the TestBackend entry, so each call yields a
 * new backend with no token; a test keeps the Authorization it signed in with.
 */
package oracle.cloud.mobile.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import backend.BackendServer;
import oracle.cloud.mobile.Outcome;
import oracle.cloud.mobile.StandInBackend;
import oracle.cloud.mobile.exception.ServiceProxyException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {

    private Activity activity;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The sign-in calls take an Activity, which Robolectric builds here.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 3600-second lifetime keeps tokens valid for a whole test; only the expiry test
        // restarts the server with a shorter one.
        server = StandInBackend.start(3600);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Properties are name and value pairs that override the config; each call replaces the backend
     * entry.
     */
    private Authorization authorization(String... properties) throws ServiceProxyException {
        return StandInBackend.pointAt(activity, "TestBackend", server, properties).getAuthorization();
    }

    private static void succeeds(Outcome outcome) throws InterruptedException {
        assertNull(outcome.await().exception);
    }

    /** Registers a user as an anonymous client, through the library. */
    private User register(String username, String password) throws Exception {
        // Registration goes through an anonymously signed-in backend; any later pointAt replaces
        // that entry, so a sign-in afterwards starts without this token.
        Authorization anonymous = StandInBackend.signedIn(activity, server).getAuthorization();
        Outcome registered = new Outcome();
        anonymous.registerUser(username, password, Collections.singletonMap("email", username + "@example.com"), registered);
        succeeds(registered);
        return registered.user;
    }

    private Authorization signedInAs(String username, String password) throws Exception {
        // authorization is called after register, so the returned Authorization belongs to a new
        // entry that holds no token until authenticate below.
        register(username, password);
        Authorization authorization = authorization();
        Outcome signIn = new Outcome();
        authorization.authenticate(activity, username, password, signIn);
        succeeds(signIn);
        return authorization;
    }

    @Test
    public void anonymousSignInGivesABearerHeaderAndNoUsername() throws Exception {
        Authorization authorization = authorization();
        Outcome signIn = new Outcome();
        authorization.authenticateAnonymous(activity, signIn);
        succeeds(signIn);

        // The test server's tokens are 36 characters of hex digits and hyphens, sent after "Bearer
        // ".
        assertTrue(authorization.getHTTPHeaders().get("Authorization").matches("Bearer [0-9a-f-]{36}"));
        assertNull(authorization.getUsername());
        // With false the check doesn't renew, as the expiry test shows, so the new token passes on
        // its own.
        assertTrue(authorization.validateToken(false));
    }

    @Test
    public void registerUserKeepsTheExtraPairs() throws Exception {
        User user = register("carol", "carol-password");

        assertNotNull(user.getId());
        assertEquals("carol", user.getUsername());
        assertEquals("carol@example.com", user.getEmail());
    }

    @Test
    public void signInWithTheConfiguredCredentials() throws Exception {
        register("alice", "alice-password");
        Authorization authorization = authorization();
        Outcome signIn = new Outcome();
        // The two-argument authenticate takes the credentials from the backend's configuration,
        // which the test expects to be alice's, registered just above.
        authorization.authenticate(activity, signIn);
        succeeds(signIn);

        assertEquals("alice", authorization.getUsername());
    }

    @Test
    public void signInWithEnteredCredentials() throws Exception {
        assertEquals("bob", signedInAs("bob", "bob-password").getUsername());
    }

    @Test
    public void currentUserIsTheSignedInOne() throws Exception {
        Outcome current = new Outcome();
        signedInAs("dave", "dave-password").getCurrentUser(current);
        succeeds(current);

        // The profile comes from the server for the signed-in user, with the email that register
        // set.
        assertEquals("dave", current.user.getUsername());
        assertEquals("dave@example.com", current.user.getEmail());
    }

    @Test
    public void updateCurrentUserChangesTheProfile() throws Exception {
        Authorization authorization = signedInAs("erin", "erin-password");
        // Only the first and last name are set; objectToJson leaves out the null id, username and
        // email, and the email still survives below.
        User changes = new User();
        changes.setFirstName("Erin");
        changes.setLastName("Example");
        Outcome updated = new Outcome();
        authorization.updateCurrentUser(changes, updated);
        succeeds(updated);

        Outcome current = new Outcome();
        authorization.getCurrentUser(current);
        succeeds(current);
        assertEquals("erin", current.user.getUsername());
        assertEquals("Erin", current.user.getFirstName());
        assertEquals("Example", current.user.getLastName());
        assertEquals("erin@example.com", current.user.getEmail());
    }

    @Test
    public void logoutEndsTheToken() throws Exception {
        Authorization authorization = signedInAs("frank", "frank-password");
        Outcome logout = new Outcome();
        authorization.logout(logout);
        succeeds(logout);

        assertFalse(authorization.validateToken(false));
    }

    @Test
    public void aSecondAuthorizeOnTheSameServiceSignsInAgain() throws Exception {
        // The grant service is built straight from the backend's config, so authorize can run
        // twice on one instance without Authorization in between.
        ClientCredentialsGrantService service = new ClientCredentialsGrantService(
                new OAuthConfig(StandInBackend.pointAt(activity, "TestBackend", server).getConfig()));
        Outcome first = new Outcome();
        service.authorize(activity, first);
        succeeds(first);
        String token = service.getMCSOauthToken().getAccessToken();

        Outcome second = new Outcome();
        service.authorize(activity, second);
        succeeds(second);
        // A different token shows the second authorize made a new sign-in instead of reusing the
        // first result.
        assertNotEquals(token, service.getMCSOauthToken().getAccessToken());
    }

    @Test
    public void aLogoutDuringSignInIsRefusedAndTheSignInStillReports() throws Exception {
        // Port 0 binds a free port; the socket accepts a connection but never answers, so the
        // token request stays pending.
        try (ServerSocket silent = new ServerSocket(0)) {
            Authorization authorization = authorization("oAuthTokenEndPoint",
                    "http://127.0.0.1:" + silent.getLocalPort() + "/oauth2/v1/token");
            Outcome signIn = new Outcome();
            authorization.authenticateAnonymous(activity, signIn);
            // accept blocks until the sign-in's request connects, so the logout below comes while
            // the sign-in is surely in flight.
            Socket pending = silent.accept();
            Outcome logout = new Outcome();
            authorization.logout(logout);
            // The logout is refused through its callback rather than waiting for the sign-in.
            assertNotNull(logout.await().exception);

            // Closing both sockets makes the pending request fail, so the sign-in's callback still
            // runs, with an error.
            silent.close();
            pending.close();
            assertNotNull(signIn.await().exception);
        }
    }

    @Test
    public void anExpiredTokenIsRenewedOnRequest() throws Exception {
        server.close();
        server = StandInBackend.start(1);
        Authorization authorization = signedInAs("grace", "grace-password");
        String first = authorization.getHTTPHeaders().get("Authorization");

        // 1100 ms passes the one-second lifetime, so the token has expired before the refresh,
        // which must put a new token in the header.
        Thread.sleep(1100);
        Outcome refresh = new Outcome();
        authorization.refreshTokenAsync(refresh);
        succeeds(refresh);
        assertTrue(refresh.refreshed);
        String second = authorization.getHTTPHeaders().get("Authorization");
        assertNotEquals(first, second);

        Thread.sleep(1100);
        assertFalse(authorization.validateToken(false));
        // With false the expired token fails; with true it is renewed, giving a third header that
        // getCurrentUser then uses.
        assertTrue(authorization.validateToken(true));
        assertNotEquals(second, authorization.getHTTPHeaders().get("Authorization"));
        Outcome current = new Outcome();
        authorization.getCurrentUser(current);
        succeeds(current);
        assertEquals("grace", current.user.getUsername());
    }

    @Test
    public void aWrongClientSecretOrPasswordReachesTheCallback() throws Exception {
        Outcome wrongSecret = new Outcome();
        // A wrong client secret fails the anonymous sign-in through the callback, not by a throw;
        // a wrong password does the same below.
        authorization("oAuthClientSecret", "wrong").authenticateAnonymous(activity, wrongSecret);
        assertTrue(wrongSecret.await().exception instanceof ServiceProxyException);

        register("heidi", "heidi-password");
        Outcome wrongPassword = new Outcome();
        authorization().authenticate(activity, "heidi", "wrong", wrongPassword);
        assertTrue(wrongPassword.await().exception instanceof ServiceProxyException);
    }

    @Test
    public void missingCredentialsAreRefusedBeforeAnyRequest() throws Exception {
        // The NoUser entry of the test app's config is expected to set no username, so
        // authenticate throws before a request is sent.
        Authorization noUser = StandInBackend.pointAt(activity, "NoUser", server).getAuthorization();
        try {
            noUser.authenticate(activity, new Outcome());
            fail("a sign-in without a configured username was started");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // An empty username is refused at once too, with no request.
            authorization().registerUser("", "password", null, new Outcome());
            fail("a user without a name was registered");
        } catch (IllegalArgumentException expected) {
        }
    }
}
