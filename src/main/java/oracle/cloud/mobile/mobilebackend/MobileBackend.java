package oracle.cloud.mobile.mobilebackend;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import oracle.cloud.mobile.authorization.Authorization;
import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.ConfigFileParser;
import oracle.cloud.mobile.diagnostics.Diagnostics;
import oracle.cloud.mobile.exception.ServiceProxyException;
import oracle.cloud.mobile.logger.Logger;

import org.xml.sax.SAXException;

/**
 * MBE domain class is the central point of configuration for the service proxies and backend 
 * authorization methods. This class must be configured in the config file
 * for MCS features (such as Analytics, Storage, etc) and Authorization services to work.
 *
 */
public final class MobileBackend {

    /**
     * Log tag derived from the class name, so it follows a rename of the class.
     */
    private static final String TAG = MobileBackend.class.getSimpleName();

    /**
     * Update this map if a new service proxy class is added to the SDK
     */
    private static HashMap<String, Class> mServiceProxyClasses = new HashMap<String, Class>();
    static {
        // Fully qualified names are resolved reflectively, so a service module absent from the
        // build is skipped instead of failing class loading of MobileBackend.
        String[] clientNames = {
            "oracle.cloud.mobile.analytics.Analytics",
            "oracle.cloud.mobile.notifications.Notifications",
            "oracle.cloud.mobile.storage.Storage",
            "oracle.cloud.mobile.synchronization.Synchronization",
        };
        
        // The registry key is the simple class name, which getServiceProxy matches against
        // serviceProxyType.getSimpleName(); two proxies with the same simple name would overwrite
        // each other here.
        for (String clientName: clientNames) {
            try {
                Class clientClass = Class.forName(clientName);
                mServiceProxyClasses.put(clientClass.getSimpleName(), clientClass);
            } catch (ClassNotFoundException e) {
                // A missing proxy class is only logged; requesting it later yields null from
                // getServiceProxy.
                Log.v(TAG, e.getMessage());
            }
        }
    }

    private HashMap<String, ServiceProxy> mServiceProxies = new HashMap<String, ServiceProxy>();

    private Object lock = new Object();

    private Authorization mAuthorization;
    private Diagnostics mDiagnostics;
    private BaseConfig mBaseConfig;
	
    private Context mCtx;
    private String mName;
	
    private String mCarrierName;
    private String mDeviceID;
    private String mComponentName;
	
	/**
	 * Default constructor for a Mobile Backend. Uses a default config invokes specific class
	 * initializers.
	 *  
	 * @param ctx the context of the application
     * @param mbeName The config entry name that is looked up in the configuration file.
     * @throws ServiceProxyException if the MCS configuration is not found for the provided key
	 */
	public MobileBackend(Context ctx, String mbeName) throws ServiceProxyException {
	    // The application context is kept so a short-lived Activity passed in is not retained by
	    // the backend.
	    mCtx = ctx.getApplicationContext();
        mName = mbeName;
        // Config must be parsed before Diagnostics and Authorization are built, since both receive
        // this instance and may read its config.
        initConfig(null);

		// Reads carrier, component and device id from the caller's context, not the application
		// context, so an Activity yields its own class name as component.
		populateFromContext(ctx);

        mDiagnostics = new Diagnostics(this);
        mAuthorization = new Authorization(this);
	}

    /**
     * Constructor for a Mobile Backend. Uses a default config. Invokes specific class
     * initializers.
     *
     * @param ctx the context of the application
     * @param mbeName The config entry name that is looked up in the configuration file.
     * @param properties a Map which may modify the properties defined in the MCS configuration file
     * @throws ServiceProxyException if the MCS configuration is not found for the provided key
     */
    public MobileBackend(Context ctx, String mbeName, Map<String, String> properties) throws ServiceProxyException {
        mCtx = ctx.getApplicationContext();
        mName = mbeName;
        // Caller properties are handed to the parser so they can modify the values read from the
        // config file.
        initConfig(properties);
        populateFromContext(ctx);

        mDiagnostics = new Diagnostics(this);
        mAuthorization = new Authorization(this);
    }
	
    /**
     * The ability to identify this mobile backend
     * 
     * @return Mobile Backend name 
     */
    public String getName() {
        return mName;
    }
    
    /**
     * The ability to obtain the URL of this mobile backend
     * 
     * @return Mobile Backend URL
     */
    public String getUrl() {
        return mBaseConfig.getUrl();
    }
    
    /**
     * Gets the key-value pairs that was set for this Mobile Backend
     * @return the key-value pairs for this Mobile Backend that were read from the configuration
     */
    public HashMap<String, String> getProperties() {
    	return mBaseConfig.getParser().getProperties();
    }

    /**
     * The application Context of this Mobile Backend.
     * @return Context
     */
    public Context getContext() {
        return mCtx;
    }

    /**
     * Get the Mobile Backend Configuration from the config file.
     *
     * @see BaseConfig
     * @return Mobile Backend BaseConfig
     */
    public BaseConfig getConfig() { return mBaseConfig; }
	
    /**
     * Return Diagnostics object 
     * @return MBE specific Diagnostic object
     */
    public Diagnostics getDiagnostics() {
    	return mDiagnostics;
    }
    
    /**
     * Gets an instance of a Service Proxy.
     *
     * @param serviceProxyType One of the supported service proxy classes, such as Analytics,
     * Notifications, Storage or Synchronization
     * @return ServiceProxy, or null if it cannot be created
     */
    @SuppressWarnings("unchecked")
    public <T extends ServiceProxy> T getServiceProxy(Class<T> serviceProxyType) {

        T serviceProxy = null;
        // Class name of serviceProxy
        String serviceProxyName = serviceProxyType.getSimpleName();

        // One lock guards both the lazy config reload and the proxy cache, so concurrent callers
        // get a single shared instance per proxy type.
        synchronized (lock) {

            // Retries config loading on demand; on failure null is returned and no proxy is
            // cached. This reload passes no properties, so ones given to the constructor are not
            // reapplied.
            if (mBaseConfig == null) {
                try {
                    initConfig(null);
                } catch (ServiceProxyException e) {
                    Log.e(TAG, e.getMessage());
                    return serviceProxy;
                }
            }

            // Proxies are cached per backend by simple class name; the same instance is returned
            // on every later call.
            if (mServiceProxies.containsKey(serviceProxyName)) {
                return (T) mServiceProxies.get(serviceProxyName);
            } else if (mServiceProxyClasses.containsKey(serviceProxyName)) {

                try {
                    Logger.debug(TAG, "getServiceProxy() init stage " + serviceProxyName);
                    Class clazz = mServiceProxyClasses.get(serviceProxyName);
                    // Requires a public no-argument constructor; any failure here or in initConfig
                    // is logged and yields null, and nothing is cached.
                    serviceProxy = (T) clazz.newInstance();
                    serviceProxy.initConfig(this);

                    // Cached only after initConfig succeeds, so a half-initialised proxy is never
                    // handed out later.
                    mServiceProxies.put(serviceProxyName, serviceProxy);
                    return serviceProxy;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    return serviceProxy;
                }
            } else {
                Log.e(TAG, "The service proxy " + serviceProxyName + " is not supported");
                return serviceProxy;
            }
        }
    }

    /**
     * Internal method used to initialize the mBaseConfig instance variable
     * by looking up the configuration (BaseConfig) for a Mobile Backend.
     *
     * @param properties a Map which may modify the properties defined in the MCS configuration file
     * @throws ServiceProxyException if the MCS configuration is not found for the provided key
     */
    private void initConfig(Map<String, String> properties) throws ServiceProxyException {

        Logger.debug(TAG, "Initializing configuration");

        ConfigFileParser parser = new ConfigFileParser(properties);

        InputStream file = null;
        try {
            // The backend entry named mName is looked up in the public config asset; an unknown
            // name surfaces as IllegalArgumentException, rethrown below as ServiceProxyException.
            file = mCtx.getAssets().open("oracle_mobile_cloud_config.xml");
            parser.parseXML(file, mName);
            try {
                file.close();
            } catch (IOException closeExc) {
                // Ignore close failure
            }

            // The same stream variable is reused; the finally block closes only this second
            // stream, because the first was closed above.
            file = mCtx.getAssets().open("oracle_mobile_cloud_internal_config.xml");
            parser.parseInternalConfig(file);
        } catch (IllegalArgumentException iae) {
            Logger.error(TAG, iae.getMessage());
            throw new ServiceProxyException(iae.getMessage());
        } catch (IOException ioExc) {
            String errorMsg = "Config initialization ERROR, config file does not exist";
            Logger.error(TAG, errorMsg);
            throw new ServiceProxyException(errorMsg);
        } catch (SAXException e) {
            String errorMsg = "Config initialization ERROR. Parser Exception.";
            Logger.error(TAG, errorMsg);
            throw new ServiceProxyException(errorMsg);
        } catch (ParserConfigurationException pce) {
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

        // mBaseConfig is assigned only after both files parsed, so a failed load leaves the
        // previous value (or null) in place.
        mBaseConfig = new BaseConfig(parser);

        // Logging is a global switch, so the last backend configured decides logging for all
        // backends.
        if (mBaseConfig.getLogEnabled())
            Logger.enableLog();
        else
            Logger.disableLog();
    }

	/**
	 * Return Authorization object 
	 * @return MBE specific Authorization object
	 */
	public Authorization getAuthorization() {
		return mAuthorization;
	}

	/**
	 * Retrieves various information from the current Context and updates the
	 * class variables
	 * @param context An Application or Activity, the class variables are local to the package
	 */
	private void populateFromContext(Context context) {

	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    mCarrierName = tm.getNetworkOperatorName();
	    // An empty operator name, as when no network is registered, is replaced by a readable
	    // placeholder.
	    if (mCarrierName.isEmpty())
	    	mCarrierName = "Not Available";
	    
	    // if context is application.
	    if (context instanceof Application) {
	    	// For an Application the user-visible app label is used; for any other context, its
	    	// class simple name.
	    	ApplicationInfo applicationInfo = context.getApplicationInfo();
	    	mComponentName = (String) context.getPackageManager().getApplicationLabel(applicationInfo);
	    } else {
	    	mComponentName = context.getClass().getSimpleName();
	    }

	    // ANDROID_ID is read from secure settings and may differ between apps or after a factory
	    // reset.
	    mDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Allows us to receive update on Context switching. 
	 * Only the component name will be updated
	 * 
	 * @param context new context that you want to use
	 */
	public void updateComponentName(Context context) {
		
		// Same rule as populateFromContext; carrier and device id are left unchanged.
		if (context instanceof Application) {
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			mComponentName = (String) context.getPackageManager().getApplicationLabel(applicationInfo);
	    } else {
	    	mComponentName = context.getClass().getSimpleName();
	    }
	}
	
	/**
	 * Returns the Android ID of this device.
	 * 
	 * @return the device id used to identify this device.
	 */
	public String getDeviceID() {
		return mDeviceID;
	}
	
	/**
	 * Gets the name of the mobile carrier
	 * 
	 * @return Mobile Carrier name
	 */
	public String getCarrierName() {
	    return mCarrierName;
	}
	
	/**
	 * Gets the name of the current component
	 * 
	 * @return Current Component name
	 */
	public String getComponentName() {
		return mComponentName;	
	}
	
	/**
	 * Gets the package name of this application
	 * 
	 * @return App package name
	 */
	public String getPackageName() {
		return mCtx.getPackageName();
	}
}
