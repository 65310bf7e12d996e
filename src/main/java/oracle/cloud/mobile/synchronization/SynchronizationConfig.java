/*
 * Wraps the backend's BaseConfig and, once at construction, resolves the path of the
 * synchronization settings file from its "syncConfigFile" entry, so later reads return that fixed
 * value.
 */
package oracle.cloud.mobile.synchronization;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;

/**
 * The Synchronization configuration.
 *
 */
public class SynchronizationConfig implements IConfig {

    private BaseConfig baseConfig;
    private String syncConfigFilePath;
    private static final String SYNC_CONFIG_FILE = "syncConfigFile";

    /**
     * The constructor.
     *
     * @param baseConfig The base configuration data.
     */
    public SynchronizationConfig(BaseConfig baseConfig) {
        this.baseConfig = baseConfig;
        setSyncConfigFilePath();
    }

    private void setSyncConfigFilePath(){
        String path = baseConfig.getParser().getString(SYNC_CONFIG_FILE);
        // A missing key falls back to "sync_settings.xml"; any non-null value is used unchanged.
        if (path == null) {
            this.syncConfigFilePath = "sync_settings.xml";
        } else {
            this.syncConfigFilePath = path;
        }
    }

    @Override
    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    public String getSyncConfigFilePath(){
        return syncConfigFilePath;
    }
}
