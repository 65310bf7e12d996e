/*
 * Stand-in for the synchronization library's settings: the URL and application ID of the back
 * end, and the text of its settings file.
 */
package oracle.mobile.cloud;

import java.io.IOException;
import java.io.InputStream;

public class SynchronizerSettings {

    private final String url;
    private final String appId;
    private final byte[] settings;

    public SynchronizerSettings(String url, String appId, InputStream settings) throws IOException {
        this.url = url;
        this.appId = appId;
        this.settings = settings.readAllBytes();
    }
}
