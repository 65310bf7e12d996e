/*
 * Stand-in for the synchronization library's connection: an HttpConnection for a GET of a
 * resource, served from the synchronizer's cache when that holds it, else fetched over HTTP (by
 * microemu's HttpConnection over java.net) and kept in the cache when the answer is 200. In MCS
 * mode the request carries the Authorization header of the platform's MCSHeaderHandler.
 */
package oracle.mobile.cloud;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

import oracle.mobile.cloud.internal.SynchronizerWorker;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;

import org.microemu.cldc.http.Connection;

public class SyncHttpConnection extends Connection {

    private final String href;
    private final SynchronizerWorker synchronizer = (SynchronizerWorker) SynchronizerFactory.getSynchronizer();
    private byte[] body;

    public SyncHttpConnection(String href) throws IOException {
        this.href = href;
        body = synchronizer.getCachedResource(href);
        if (body == null) {
            openConnection(href, Connector.READ, false);
            setRequestMethod(GET);
            if (synchronizer.isMCSMode()) {
                setRequestProperty("Authorization", Platform.getInstance().getMCSHeaderHandler().getOAuthToken());
            }
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        return body != null ? HTTP_OK : super.getResponseCode();
    }

    @Override
    public long getLength() {
        return body != null ? body.length : super.getLength();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        if (body == null && super.getResponseCode() == HTTP_OK) {
            try (InputStream in = super.openInputStream()) {
                body = in.readAllBytes();
            }
            synchronizer.cacheResource(href, body);
        }
        return body != null ? new ByteArrayInputStream(body) : super.openInputStream();
    }
}
