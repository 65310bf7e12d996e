/*
 * Stand-in for the synchronization library's synchronizer: an in-memory cache of the resources
 * read through SyncHttpConnection, keyed by their URI. In MCS mode the connections carry the back
 * end's Authorization header.
 */
package oracle.mobile.cloud.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.mobile.cloud.SynchronizerSettings;

public class SynchronizerWorker implements Synchronizer {

    private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();
    private SynchronizerSettings settings;
    private volatile boolean mcsMode;

    @Override
    public void initialize(SynchronizerSettings settings) {
        this.settings = settings;
    }

    @Override
    public void purge() {
        cache.clear();
    }

    @Override
    public void evictResource(String uri) {
        cache.remove(uri);
    }

    public void setMCSMode(boolean mcsMode) {
        this.mcsMode = mcsMode;
    }

    public boolean isMCSMode() {
        return mcsMode;
    }

    /** @return the cached body of the URI, or null */
    public byte[] getCachedResource(String uri) {
        return cache.get(uri);
    }

    public void cacheResource(String uri, byte[] body) {
        cache.put(uri, body);
    }
}
