/*
 * Stand-in for the synchronization library's synchronizer: its settings and its cache of
 * resources.
 */
package oracle.mobile.cloud.internal;

import oracle.mobile.cloud.SynchronizerSettings;

public interface Synchronizer {

    void initialize(SynchronizerSettings settings);

    /** Empties the cache. */
    void purge();

    /** Drops the cached resource of the given URI. */
    void evictResource(String uri);
}
