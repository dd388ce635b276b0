/*
 * Shared payment bill rules. One reads an organisation's app parameter that decides whether a
 * paying bank account is required. The other walks a bill's payee fields and stops the whole
 * operation with a business exception at the first bank filled in without an account.
 */
package kd.fi.fr.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.fr.utils.AsstactTypeUtil;

/**
 * 付款单公共方法
 */
public class GLReimPayBillCommonHelper {
    /**
     * 核算组织是否要求必录付款银行账户，组织或参数为空时不要求
     */
    public static boolean isPayerActMustInput(DynamicObject accountingOrg) {
        // A null organisation short-circuits before any parameter lookup, and a missing or
        // non-boolean parameter gives false.
        return accountingOrg != null
                && AsstactTypeUtil.getBooleanParam("payeractmustinput", accountingOrg.getLong("id"), false);
    }

    /**
     * 收款银行已填写时，收款账号不能为空
     */
    public static void CheckPayeeAccount(DynamicObject bill) {
        String billNo = bill.getString("billno");
        // Single-payee bills check only the header fields and return; multi-payee bills check each
        // payment plan row and ignore the header.
        if (!bill.getBoolean("ismultipayee")) {
            if (bill.getDynamicObject("payeebank") != null && StringUtils.isBlank(bill.getString("payeeaccount"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据【%s】已填写收款银行，收款账号不能为空。",
                        "GLReimPayBillCommonHelper_0", "fi-fr-opplugin", new Object[0]), billNo));
            }
            return;
        }
        for (DynamicObject plan : bill.getDynamicObjectCollection("paymentplan")) {
            if (plan.getDynamicObject("mutilpayeebank") != null
                    && StringUtils.isBlank(plan.getString("mutilpayeeaccount"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据【%1$s】付款计划第%2$s行已填写收款银行，收款账号不能为空。",
                        "GLReimPayBillCommonHelper_1", "fi-fr-opplugin", new Object[0]), billNo, plan.get("seq")));
            }
        }
    }
}
