/*
 * Stand-in for the synchronization library's settings: the URL and application ID of the back
 * end. The settings file that the caller hands in is not read: nothing here uses its content.
 */
package oracle.mobile.cloud;

import java.io.InputStream;

public class SynchronizerSettings {

    private final String url;
    private final String appId;

    public SynchronizerSettings(String url, String appId, InputStream settings) {
        this.url = url;
        this.appId = appId;
    }
}
