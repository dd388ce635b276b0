/*
 * Stand-in for the host platform's QueryServiceHelper: flat rows from the in-memory store.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, selectFields, filters);
    }

    /**
     * Unlike the platform, this stub ignores orderBys, so rows come in store order.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return new DataSet(DataStore.query(entityName, selectFields, filters));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.load(entityName, filters).isEmpty();
    }
}
