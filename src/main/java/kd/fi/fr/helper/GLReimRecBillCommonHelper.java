/*
 * Trims leading and trailing whitespace from the payer account on every settlement row of a
 * receipt bill, in place; null accounts stay null and inner spaces are kept.
 */
package kd.fi.fr.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收款单公共方法
 */
public class GLReimRecBillCommonHelper {
    /**
     * 去除结算明细付款账号的前后空格
     */
    public static void removePayerAccountSpace(DynamicObject bill) {
        for (DynamicObject row : bill.getDynamicObjectCollection("settleentry")) {
            String payerAccount = row.getString("payeraccount");
            if (payerAccount != null) {
                row.set("payeraccount", payerAccount.trim());
            }
        }
    }
}
