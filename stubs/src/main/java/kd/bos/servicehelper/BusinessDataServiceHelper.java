/*
 * Stand-in for the host platform's BusinessDataServiceHelper: loads copies of records from the
 * in-memory store. The whole record is loaded whatever fields are named.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingleFromCache(entityName, "id", new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, entityName);
    }

    /** The first record that matches, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = DataStore.load(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The matching records by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject record : DataStore.load(entityName, filters)) {
            result.put(record.getPkValue(), record);
        }
        return result;
    }
}
