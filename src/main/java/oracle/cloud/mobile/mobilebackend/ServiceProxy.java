package oracle.cloud.mobile.mobilebackend;

import oracle.cloud.mobile.config.IConfig;

/**
 * The base of the service proxies that {@link MobileBackend#getServiceProxy(Class)} creates; a
 * proxy needs a public constructor with no argument.
 */
public abstract class ServiceProxy {

    private MobileBackend mobileBackend;

    /**
     * Binds the proxy to its backend and builds the proxy's own configuration.
     */
    void initConfig(MobileBackend mobileBackend) {
        this.mobileBackend = mobileBackend;
        // The backend is bound first because the subclass's config may read getMobileBackend().
        // The returned config is not kept here.
        initConcreteConfig();
    }

    public MobileBackend getMobileBackend() {
        return mobileBackend;
    }

    protected abstract IConfig initConcreteConfig();
}
