/*
 * Exposes the synchronizer as one shared service: each public operation first initializes it
 * lazily, then opens a connection, purges the cache or evicts one resource. Initialization
 * registers the Android context and a header handler with the Platform singleton, reads the MCS
 * config file through the class loader, and initializes a synchronizer with the backend's
 * application id. The context field is assigned only in initConcreteConfig, so that must run
 * before any public operation.
 */
package oracle.cloud.mobile.synchronization;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.HttpConnection;

import oracle.cloud.mobile.config.BaseConfig;
import oracle.cloud.mobile.config.IConfig;
import oracle.cloud.mobile.logger.Logger;
import oracle.cloud.mobile.mobilebackend.ServiceProxy;
import oracle.mobile.cloud.SyncHttpConnection;
import oracle.mobile.cloud.SynchronizerSettings;
import oracle.mobile.cloud.internal.Synchronizer;
import oracle.mobile.cloud.internal.SynchronizerWorker;
import oracle.mobile.cloud.internal.concrete.Platform;
import oracle.mobile.cloud.internal.concrete.SynchronizerFactory;

/**
 * The Synchronization Service module.
 * 
 * Provides a pass through to MCS Synchronized REST
 * 
 */
public final class Synchronization extends ServiceProxy {

    private static final String TAG = Synchronization.class.getSimpleName();
    private SynchronizationConfig mConfig;
    private static Synchronization mSynchronization;

    private Synchronizer synchronizer;
    private Context context;


    public static Synchronization getInstance() {
        if (mSynchronization == null) {
            mSynchronization = new Synchronization();
        }
        return mSynchronization;
    }

    /**
     * Returns a {@link SyncHttpConnection} for the given URL.
     *
     */
    public HttpConnection getConnection(String href) throws IOException, InterruptedException {
        // Initialization runs first so the Platform and header handler are registered before the
        // connection is built.
        initializeSynchronizer();

        return new SyncHttpConnection(href);
    }

    /**
     * Purges the synchronizer cache.
     */
    public void purge() throws IOException, InterruptedException {
        initializeSynchronizer();
        synchronizer.purge();
    }

    /**
     * This evicts a particular resource from the cache.
     */
    public void evictResource(String uri) throws IOException, InterruptedException {
        initializeSynchronizer();

        synchronizer.evictResource(uri);
    }

    /**
     * Initializes the synchronizer on first use.
     */
    private void initializeSynchronizer() throws IOException {
        // Runs until it succeeds; later calls return at once because the synchronizer is non-null.
        if (null==synchronizer) {
            Platform.getInstance().init(context);

            // The handler lets the synchronizer read the backend's authorization, name and version
            // when it needs them.
            ConcreteMCSHeaderHandler concreteMCSHeaderHandler = new ConcreteMCSHeaderHandler(getMobileBackend());
            Platform.getInstance().initMCSHeaderHandler(concreteMCSHeaderHandler);

            // Kept in the field only once initialized, so a failed initialization is tried again on
            // the next call.
            Synchronizer newSynchronizer = SynchronizerFactory.getSynchronizer();

            InputStream settFileStream = null;

            try {
            	// The config is loaded as a class-loader resource under the assets path; if it is
            	// absent, an IOException is thrown and the field stays null, so the next call
            	// tries again.
            	settFileStream = context.getClassLoader().getResourceAsStream("assets/oracle_mobile_cloud_config.xml");
            	if (null == settFileStream) {
                    String errMsg = "Fail to locate the MCS config file. Please check and add the file into /assets folder";
            	    Logger.error(TAG, errMsg);
                    throw new IOException(errMsg);
            	} else {
            	    //get application id
            	    BaseConfig baseConfig = getMobileBackend().getConfig();
            	    String appID = baseConfig.getAppId();
            	    Logger.debug(TAG, "appID is " + appID);

					// The settings take a fixed local base URL, the backend's app id and the open
					// config stream, which the finally block closes after initialization returns
					// or fails.
					SynchronizerSettings sSettings = new SynchronizerSettings("http://localhost", appID, settFileStream);

            		newSynchronizer.initialize(sSettings);
            		SynchronizerWorker synchronizerW = (SynchronizerWorker) SynchronizerFactory.getSynchronizer();
            		// MCS mode is set on the worker from the factory before the new synchronizer
            		// is stored, so later calls find it fully configured.
            		synchronizerW.setMCSMode(true);
            		synchronizer = newSynchronizer;
            	}
            	
            } finally {
            	if (null != settFileStream) settFileStream.close();
            }
        }
    }
    
    @Override
    protected IConfig initConcreteConfig() {
        // Also captures the backend's Android context, which initializeSynchronizer needs for
        // Platform setup and for loading the config file.
        mConfig = new SynchronizationConfig(getMobileBackend().getConfig());
        context = getMobileBackend().getContext();
        return mConfig;
    }
}
