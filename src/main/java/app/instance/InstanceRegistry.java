/*
 * Keeps registered objects in a static map by string key; registering under an existing key
 * replaces the earlier object.
 */
package app.instance;

import java.util.HashMap;
import java.util.Map;

public final class InstanceRegistry {

    private static final Map<String, Registrable> registry = new HashMap<>();

    public static void register(String key, Registrable instance) {
        registry.put(key, instance);
    }

    public interface Registrable {

    }

}
