/*
 * Stand-in for the identity library's exception: a failed setup, sign-in or token renewal.
 */
package oracle.idm.mobile;

public class OMMobileSecurityException extends Exception {

    public OMMobileSecurityException(String message) {
        super(message);
    }

    public OMMobileSecurityException(Exception cause) {
        super(cause);
    }
}
