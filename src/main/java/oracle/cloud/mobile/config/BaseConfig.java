/*
 * Gives typed reads of backend settings by looking up fixed keys in the parser's merged
 * properties; nothing is cached, so every getter reads the parser at the time of the call.
 */
package oracle.cloud.mobile.config;

/**
 * The configuration of a mobile backend, as read from the configuration files by its parser.
 */
public class BaseConfig {

    /**
     * Each key is the tag name of a configuration element, or a property name given to the parser.
     */
    private static final String BASE_URL = "baseUrl";
    private static final String BACKEND_NAME = "mbeName";
    private static final String BACKEND_VERSION = "mbeVersion";
    private static final String APP_ID = "appId";
    private static final String CONNECTION_TIMEOUT = "connectionTimeout";
    private static final String ENABLE_LOGGER = "enableLogger";

    private ConfigFileParser parser;

    public BaseConfig(ConfigFileParser parser) {
        this.parser = parser;
    }

    public ConfigFileParser getParser() {
        return parser;
    }

    public String getUrl() {
        return parser.getString(BASE_URL);
    }

    public String getBackendName() {
        return parser.getString(BACKEND_NAME);
    }

    public String getBackendVersion() {
        return parser.getString(BACKEND_VERSION);
    }

    public String getAppId() {
        return parser.getString(APP_ID);
    }

    /**
     * @return the connection timeout in milliseconds, or 0 when none is configured
     */
    public int getConnectionTimeout() {
        // Text that isn't a number makes getInteger throw NumberFormatException; an unset key
        // gives 0.
        Integer timeout = parser.getInteger(CONNECTION_TIMEOUT);
        return timeout == null ? 0 : timeout;
    }

    public boolean getLogEnabled() {
        // parseBoolean is true only for "true" in any case, so an unset key or any other text
        // gives false.
        return Boolean.parseBoolean(parser.getString(ENABLE_LOGGER));
    }
}
