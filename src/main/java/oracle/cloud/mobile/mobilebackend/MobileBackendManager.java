package oracle.cloud.mobile.mobilebackend;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import oracle.cloud.mobile.config.ConfigFileParser;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;

public final class MobileBackendManager {

    /**
     * Fixed tag string, so it does not follow a class rename.
     */
    private static final String TAG = "MobileBackendManager";

    /**
     * Eagerly created singleton; every caller shares one backend registry.
     */
    private static MobileBackendManager manager = new MobileBackendManager();
    /**
     * Guards the backends map; the default backend name is read and written outside this lock.
     */
    private Object lock = new Object();
    private String defaultBackendName;


    /**
     * A HashMap of all backends. Keyed by the backend name.
     */
    private HashMap<String, MobileBackend> backends = new HashMap<String, MobileBackend>();

    /** Constructor made private, because of Singleton class */
    private MobileBackendManager() {}
    
    /**
     * Returns the single instance of a Mobile Backend Manager 
     * @return the Mobile Backend Manager
     */
    public static MobileBackendManager getManager() {
        return manager;
    }

    /**
     * Returns the Default Mobile Backend as defined in the MCS configuration file.
     *
     * @param context An Application or Activity, the class variables are local to the package
     * @return an instance of the default Mobile Backend
     * @throws ServiceProxyException if the Default Mobile Backend is not found in the MCS configuration
     */
    public MobileBackend getDefaultMobileBackend(Context context) throws ServiceProxyException {
        // The default name is looked up once and cached; an empty result is retried on the next
        // call.
        if (defaultBackendName == null || defaultBackendName.isEmpty()) {
            defaultBackendName = getDefaultBackendName(context);
        }
        return getMobileBackend(context, defaultBackendName);
    }

    /**
     * Returns a Mobile Backend. If a matching Mobile Backend cannot be found, then it
     * attempts to create one based on the configuration file.
     *
     * @param context An Application or Activity, the class variables are local to the package
     * @return an instance of the Mobile Backend (if found), or a new Mobile Backend (if not)
     * @throws ServiceProxyException if a Mobile Backend is not found in the MCS configuration.
     */
    public MobileBackend getMobileBackend(Context context, String backendName) throws ServiceProxyException {
        Logger.debug(TAG, " Returning backend with name: " + backendName);
        
        MobileBackend backend;
        // Lookup and creation happen under one lock, so two threads asking for the same name get
        // the same backend and the config is parsed once.
        synchronized (lock) {
            backend = backends.get(backendName);
            if (backend == null) {
                // Created without extra properties; to supply properties, call addMobileBackend
                // before the first getMobileBackend for that name.
                backend = new MobileBackend(context, backendName);
                backends.put(backendName, backend);
            } else {
                // An existing backend only refreshes its component name from the new context.
                backend.updateComponentName(context);
            }
        }

        return backend;
    }

    /**
     * Adds a Mobile Backend. In the case the Mobile Backend already exists, it does nothing and simply
     * returns the existing backend.
     *
     * @param context An Application or Activity, the class variables are local to the package
     * @param backendName The config entry name that is looked up in the configuration file
     * @param properties a Map which may modify the properties defined in the MCS configuration file
     * @return The added Mobile Backend or an existing backend.
     * @throws ServiceProxyException if the MCS configuration is not found for the provided key
     */
    public MobileBackend addMobileBackend(Context context, String backendName, Map<String, String> properties) throws ServiceProxyException {
        MobileBackend backend;
        synchronized (lock) {
            // When the name is already registered, the properties argument is ignored and the
            // existing backend is returned unchanged.
            if ( ! backends.containsKey(backendName)) {
                // Create and add to the registry to be returned.
                MobileBackend newBackend = new MobileBackend(context, backendName, properties);
                backends.put(backendName, newBackend);
            }
            backend = backends.get(backendName);
        }

        return backend;
    }

    /**
     * Removes a backend from the registry. If the backend does not exist, it does nothing.
     * @param mbeName Name of the backend to remove
     */
    public void removeMobileBackend(String mbeName) {
        synchronized (lock) {
            // Removal only drops the registry entry; callers still holding the backend keep using
            // it, and the next request builds a fresh one.
            backends.remove(mbeName);
        }
    }

    /**
     * Looks up the default backend in the MCS configuration file. This is used
     * to perform a lookup of a MobileBackend when no name is provided.
     *
     * @param context An Application or Activity, the class variables are local to the package
     * @throws ServiceProxyException if the default backend cannot be found
     * @return the default Mobile Backend name
     */
    private String getDefaultBackendName(Context context) throws ServiceProxyException {
        ConfigFileParser parser = new ConfigFileParser();
        InputStream file = null;
        try {
            file = context.getAssets().open("oracle_mobile_cloud_config.xml");
            // The entry named default in the config file holds the name of the default backend.
            parser.parseXML(file, "default");
        } catch (IOException e) {
            String errorMsg = "Config initialization ERROR, config file does not exist";
            Logger.error(TAG, errorMsg);
            throw new ServiceProxyException(errorMsg);
        } catch (Exception e) {
            String errorMsg = "Config initialization ERROR. Parser Exception.";
            Logger.error(TAG, errorMsg);
            throw new ServiceProxyException(errorMsg);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception exc) {
                    // Do Nothing
                }
            }
        }
        // May be null if the default entry has no mbeName value.
        return parser.getString("mbeName");
    }
}
