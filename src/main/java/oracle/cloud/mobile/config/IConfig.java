package oracle.cloud.mobile.config;

/**
 * A configuration built on the base configuration of a mobile backend.
 */
public interface IConfig {

    /**
     * Its parser holds the backend's merged properties.
     */
    BaseConfig getBaseConfig();
}
