/*
 * Supports payment bill amount handling: one method appends the header total and plan amount
 * fields to a caller's field list, the other sets each plan row's unpaid amount to its pay amount.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 付款单金额控制
 */
public class GLPayBillAmountControl {
    /**
     * 添加金额字段
     */
    public void addAmountFields(List<String> fieldKeys) {
        fieldKeys.add("totalamount");
        fieldKeys.add("paymentplan.payamount");
        fieldKeys.add("paymentplan.unpayamt");
    }

    /**
     * 付款计划的未付金额取付款金额
     */
    public void setPayPlanAmount(DynamicObjectCollection payPlans) {
        for (DynamicObject payPlan : payPlans) {
            payPlan.set("unpayamt", payPlan.get("payamount"));
        }
    }
}
