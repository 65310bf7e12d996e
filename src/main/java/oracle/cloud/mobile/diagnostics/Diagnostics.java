package oracle.cloud.mobile.diagnostics;

import oracle.cloud.mobile.mobilebackend.MobileBackend;

/**
 * The diagnostics of one mobile backend.
 */
public class Diagnostics {

    /**
     * The backend these diagnostics belong to, set once.
     */
    private MobileBackend mobileBackend;

    public Diagnostics(MobileBackend mobileBackend) {
        this.mobileBackend = mobileBackend;
    }
}
