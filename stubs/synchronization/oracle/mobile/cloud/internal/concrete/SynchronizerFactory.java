/*
 * Stand-in for the synchronization library's factory: it gives the one synchronizer.
 */
package oracle.mobile.cloud.internal.concrete;

import oracle.mobile.cloud.internal.Synchronizer;
import oracle.mobile.cloud.internal.SynchronizerWorker;

public final class SynchronizerFactory {

    private static final SynchronizerWorker SYNCHRONIZER = new SynchronizerWorker();

    private SynchronizerFactory() {}

    public static Synchronizer getSynchronizer() {
        return SYNCHRONIZER;
    }
}
