/*
 * Stand-in for the host platform's AccountRefUtils: the account table of an org's account book
 * (gl_accountbook: org, booktype, accounttable), read from the in-memory store.
 */
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountRefUtils {
    /** The account table of the org's book of that book type, 0 when there is none. */
    public static Long getCurPeriodAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId));
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "accounttable",
                filter.toArray());
        return book == null ? 0L : book.getLong("accounttable");
    }
}
