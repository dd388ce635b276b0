/*
 * Stand-in for the host platform's ThreadCache: values kept by key until the store is reloaded.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final Map<String, Object> VALUES = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(String key, Supplier<T> supplier) {
        if (!VALUES.containsKey(key)) {
            VALUES.put(key, supplier.get());
        }
        return (T) VALUES.get(key);
    }

    public static synchronized void clear() {
        VALUES.clear();
    }
}
