/*
 * Logs one info line and then hands the context to Bootstrap.initialize, with concurrent callers
 * running one at a time.
 */
package app.instance;

import android.content.Context;
import android.util.Log;

import app.bootstrap.Bootstrap;

public abstract class InstanceInitializer {

    public static synchronized void initialize(Context context) {
        Log.i("AGConnectInstance", "AGConnectInstance#initialize");
        Bootstrap.initialize(context);
    }

}
