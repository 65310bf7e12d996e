/*
 * Stand-in for the identity library's security service. It does the OAuth 2.0 client's work of
 * RFC 6749 over HTTP: authenticate() asks the token endpoint of the configuration map
 * ("OAuthTokenEndpoint") for a token, with a form-encoded grant_type of client_credentials, or of
 * password with "OAuthUsername" and "OAuthPassword", the client ID and secret by HTTP Basic. It
 * reports the sign-in, and its failure, on a thread of its own.
 */
package oracle.idm.mobile;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import oracle.idm.mobile.callback.OMMobileSecurityServiceCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class OMMobileSecurityService {

    private final Context context;
    private final Map<String, Object> config;
    private final OMMobileSecurityServiceCallback callback;
    private Activity activity;
    private boolean setupDone;
    private OMAuthenticationContext authContext;

    public OMMobileSecurityService(Context context, Map<String, Object> config, OMMobileSecurityServiceCallback callback) {
        this.context = context;
        this.config = config;
        this.callback = callback;
    }

    public void registerActivity(Activity activity) {
        this.activity = activity;
    }

    public void deregisterActivity() {
        this.activity = null;
    }

    public void setup() {
        setupDone = true;
        callback.onSetupCompleted(this, null);
    }

    /**
     * Starts the sign-in; its outcome reaches the callback from another thread.
     *
     * @throws OMMobileSecurityException if setup has not completed
     */
    public void authenticate() throws OMMobileSecurityException {
        if (!setupDone) {
            throw new OMMobileSecurityException("The security service is not set up");
        }
        final OMAuthenticationContext newContext = new OMAuthenticationContext(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestToken(newContext);
                    authContext = newContext;
                    callback.onAuthenticationCompleted(OMMobileSecurityService.this, newContext, null);
                } catch (OMMobileSecurityException e) {
                    callback.onAuthenticationCompleted(OMMobileSecurityService.this, null, e);
                }
            }
        }).start();
    }

    /**
     * Drops the token of the sign-in and reports completion.
     */
    public void logout(boolean forgetCredentials) {
        if (authContext != null) {
            authContext.clear();
        }
        callback.onLogoutCompleted(this, null);
    }

    /**
     * Asks the token endpoint for a token with the grant of the configuration and keeps it in the
     * context.
     */
    void requestToken(OMAuthenticationContext target) throws OMMobileSecurityException {
        boolean passwordGrant = config.get("OAuthAuthorizationGrantType")
                == OMMobileSecurityConfiguration.OAuthAuthorizationGrantType.RESOURCE_OWNER;
        String username = passwordGrant ? (String) config.get("OAuthUsername") : null;
        try {
            String form = "grant_type=client_credentials";
            if (passwordGrant) {
                form = "grant_type=password&username=" + encode(username)
                        + "&password=" + encode((String) config.get("OAuthPassword"));
            }
            String client = encode((String) config.get("OAuthClientID")) + ":"
                    + encode((String) config.get("OAuthClientSecret"));

            HttpURLConnection connection = (HttpURLConnection) new URL((String) config.get("OAuthTokenEndpoint")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8)));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new OMMobileSecurityException("The token endpoint answered " + status + ": "
                        + read(connection.getErrorStream()));
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            Date expiry = new Date(System.currentTimeMillis() + answer.getLong("expires_in") * 1000);
            target.setToken(new OMToken("access_token", answer.getString("access_token")), expiry, username);
        } catch (IOException e) {
            throw new OMMobileSecurityException(e);
        } catch (JSONException e) {
            throw new OMMobileSecurityException(e);
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
