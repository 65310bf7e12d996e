/*
 * Stand-in for the synchronization library's platform: the one place that holds the app's
 * context and the header handler of the back end.
 */
package oracle.mobile.cloud.internal.concrete;

import android.content.Context;

public final class Platform {

    private static final Platform INSTANCE = new Platform();

    private Context context;
    private MCSHeaderHandler mcsHeaderHandler;

    private Platform() {}

    public static Platform getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void initMCSHeaderHandler(MCSHeaderHandler mcsHeaderHandler) {
        this.mcsHeaderHandler = mcsHeaderHandler;
    }

    public MCSHeaderHandler getMCSHeaderHandler() {
        return mcsHeaderHandler;
    }
}
