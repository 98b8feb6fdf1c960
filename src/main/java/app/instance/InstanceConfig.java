/*
 * Supplies the Android context and the app id that an instance works with.
 */
package app.instance;

import android.content.Context;

public interface InstanceConfig {

    Context getContext();

    String getAppId();
}
