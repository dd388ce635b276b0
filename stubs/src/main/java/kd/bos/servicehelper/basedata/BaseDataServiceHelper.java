/*
 * Stand-in for the host platform's BaseDataServiceHelper. The stand-in keeps no base-data
 * visibility rules, so every record of the entity is visible to every org.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1=1");
    }
}
