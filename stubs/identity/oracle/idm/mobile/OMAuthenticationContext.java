/*
 * Stand-in for the identity library's authentication context: the access token of a sign-in, its
 * expiry and the user name of the grant. A check with refresh renews an expired token with the
 * same grant; after logout the context holds no token and is no longer valid.
 */
package oracle.idm.mobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.idm.mobile.callback.OMAuthenticationContextCallback;

public class OMAuthenticationContext {

    private final OMMobileSecurityService mss;
    private List<OMToken> tokens = new ArrayList<OMToken>();
    private Date sessionExpiry;
    private String userName;

    OMAuthenticationContext(OMMobileSecurityService mss) {
        this.mss = mss;
    }

    synchronized void setToken(OMToken token, Date expiry, String userName) {
        tokens = new ArrayList<OMToken>();
        tokens.add(token);
        this.sessionExpiry = expiry;
        this.userName = userName;
    }

    synchronized void clear() {
        tokens = new ArrayList<OMToken>();
        sessionExpiry = null;
    }

    /**
     * @param scopes ignored: the tokens here are not limited to scopes
     */
    public synchronized List<OMToken> getTokens(Set<String> scopes) {
        return new ArrayList<OMToken>(tokens);
    }

    /**
     * @return true while the context holds an unexpired token; with refresh, an expired token is
     * first renewed
     */
    public boolean isValid(Set<String> scopes, boolean refresh) {
        try {
            return checkValidity(refresh);
        } catch (OMMobileSecurityException e) {
            return false;
        }
    }

    /**
     * Runs {@link #isValid(Set, boolean)} on a thread of its own and reports to the callback,
     * with the exception of a failed renewal.
     */
    public void checkValidityAsynchronously(Set<String> scopes, final boolean refresh,
                                            final OMAuthenticationContextCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean valid = false;
                OMMobileSecurityException failure = null;
                try {
                    valid = checkValidity(refresh);
                } catch (OMMobileSecurityException e) {
                    failure = e;
                }
                callback.processValidationResponse(OMAuthenticationContext.this, valid, mss, failure);
            }
        }).start();
    }

    public synchronized Date getSessionExpiry() {
        return sessionExpiry;
    }

    public synchronized String getUserName() {
        return userName;
    }

    private boolean checkValidity(boolean refresh) throws OMMobileSecurityException {
        synchronized (this) {
            if (tokens.isEmpty()) {
                return false;
            }
            if (new Date().before(sessionExpiry)) {
                return true;
            }
        }
        if (!refresh) {
            return false;
        }
        mss.requestToken(this);
        return true;
    }
}
