/*
 * Answers two questions for manual tally bills: whether the org's account book for a book type
 * uses original-currency cash flow on a date, and whether an entry row's account is cash, bank or
 * cash equivalent.
 */
package kd.fi.fr.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 手工记账单公共方法
 */
public class ManualTallyBillHelper {
    /**
     * 组织该账簿类型的会计账簿在记账日期是否启用现金流量原币
     */
    public static boolean enableCashFlowCurrency(Long orgId, Long bookTypeId, Date bookDate) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("booktype", "=", bookTypeId));
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook",
                "cashfloworicurrency,cashflowstartdate", filter.toArray());
        if (book == null || !book.getBoolean("cashfloworicurrency")) {
            return false;
        }
        Date startDate = book.getDate("cashflowstartdate");
        // A book with no start date counts as enabled on any date. Otherwise the date must fall on
        // or after the start, so a start and date both on 1 March give true, and a null date gives
        // false.
        return startDate == null || (bookDate != null && !startDate.after(bookDate));
    }

    /**
     * 分录科目是否现金、银行或现金等价物科目
     */
    public static boolean isCashAccount(DynamicObject row) {
        DynamicObject account = row.getDynamicObject("account");
        return account != null && (account.getBoolean("iscash") || account.getBoolean("isbank")
                || account.getBoolean("iscashequivalent"));
    }
}
