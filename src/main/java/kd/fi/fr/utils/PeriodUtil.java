/*
 * Loads the periods of one period type that contain a date, beginning on or before it and ending
 * on or after it, and that also begin no earlier than beginDate. It builds one filter for all of
 * these, and the result may be empty or hold several periods.
 */
package kd.fi.fr.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会计期间
 */
public class PeriodUtil {
    /**
     * 期间类型下包含该日期、且不早于开始日期的期间
     */
    public static DynamicObject[] getPeriodByDate(Date date, Date beginDate, String selectFields, Long periodTypeId) {
        QFilter filter = new QFilter("periodtype", "=", periodTypeId);
        filter.and(new QFilter("begindate", "<=", date)).and(new QFilter("enddate", ">=", date))
                .and(new QFilter("begindate", ">=", beginDate));
        return BusinessDataServiceHelper.loadFromCache("bd_period", selectFields, filter.toArray()).values()
                .toArray(new DynamicObject[0]);
    }
}
