/*
 * Stand-in for the host platform's EntityLocalCacheService: values kept by entity and key until
 * the store is reloaded.
 */
package kd.fi.bd.business.service.cache;

import java.util.HashMap;
import java.util.Map;

public class EntityLocalCacheService<T> {
    private static final Map<String, Object> VALUES = new HashMap<>();
    private final String entityName;

    public EntityLocalCacheService(String entityName) {
        this.entityName = entityName;
    }

    @SuppressWarnings("unchecked")
    public T get(String key) {
        synchronized (VALUES) {
            return (T) VALUES.get(entityName + "|" + key);
        }
    }

    public void set(String key, T value, int timeout) {
        synchronized (VALUES) {
            VALUES.put(entityName + "|" + key, value);
        }
    }

    public static void clearAll() {
        synchronized (VALUES) {
            VALUES.clear();
        }
    }
}
