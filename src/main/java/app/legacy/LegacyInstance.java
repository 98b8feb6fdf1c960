/*
 * Hands out one shared LegacyInstance per package name, creating a PackageInstance on the first
 * request and caching it in a static map under a lock.
 */
package app.legacy;

import android.content.Context;

import app.instance.InstanceConfig;

import app.legacy.impl.PackageInstance;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public abstract class LegacyInstance implements InstanceConfig {

    private static final Map<String, LegacyInstance> instances = new HashMap<>();

    private static final Object lock = new Object();

    public static LegacyInstance getInstance(Context context) {
        // The application context is preferred; when it is null, the given context is used
        // instead, and its package name becomes the cache key.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }

        return getInstanceForPackage(context, context.getPackageName());
    }

    public static LegacyInstance getInstanceForPackage(Context context, String packageName) {
        // The lookup and insert run under one lock, so concurrent first calls for a package create
        // only one instance; later calls get that instance back even if they pass a different
        // context.
        synchronized (lock) {
            LegacyInstance instance = instances.get(packageName);
            if (instance == null) {
                instance = new PackageInstance(context, packageName);
                instances.put(packageName, instance);
            }
            return instance;
        }
    }


}
