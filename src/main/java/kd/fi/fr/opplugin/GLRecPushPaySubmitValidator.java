/*
 * Validates payment bills pushed from receipt bills in two passes over the batch. The first pass
 * gathers every source settlement row id named by plan rows. The second loads those rows' unpaid
 * amounts in one query and flags each plan row whose pay amount exceeds them. Bills with another
 * source type are skipped in both passes, and an empty id set ends the check without querying.
 */
package kd.fi.fr.opplugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收款单下推付款单的提交校验：付款金额不能超过源结算明细的未付金额
 */
public class GLRecPushPaySubmitValidator extends AbstractValidator {
    private static final String SRC_BILL_TYPE = "fr_glreim_recbill";

    @Override
    public void validate() {
        Set<Long> srcEntryIds = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (SRC_BILL_TYPE.equals(bill.getString("sourcebilltype"))) {
                for (DynamicObject plan : bill.getDynamicObjectCollection("paymentplan")) {
                    if (StringUtils.isNotBlank(plan.getString("psourceentryid"))) {
                        // The blank check comes first so that only a non-blank source entry value
                        // is read as a long id.
                        srcEntryIds.add(plan.getLong("psourceentryid"));
                    }
                }
            }
        }
        // Returning here skips the query when no bill in the batch was pushed from a receipt bill.
        if (srcEntryIds.isEmpty()) {
            return;
        }
        // 一次查询本批单据的全部源结算明细
        Map<Long, DynamicObject> srcEntries = QueryServiceHelper.query(SRC_BILL_TYPE,
                "id, settleentry.id, settleentry.unpayamt", new QFilter("settleentry.id", "in", srcEntryIds).toArray())
                .stream().collect(Collectors.toMap(row -> row.getLong("settleentry.id"), row -> row));
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!SRC_BILL_TYPE.equals(bill.getString("sourcebilltype"))) {
                continue;
            }
            for (DynamicObject plan : bill.getDynamicObjectCollection("paymentplan")) {
                DynamicObject srcEntry = srcEntries.get(plan.getLong("psourceentryid"));
                // A plan row is not checked if its source entry was not found, or if that entry
                // belongs to a receipt bill other than this bill's sourcebillid.
                if (srcEntry == null || srcEntry.getLong("id") != bill.getLong("sourcebillid")) {
                    continue;
                }
                BigDecimal unpayAmt = srcEntry.getBigDecimal("settleentry.unpayamt");
                // Equal amounts pass. A pay amount of 350.00 against an unpaid 300.00 compares
                // greater and adds one error for that row, while 300.00 would not.
                if (plan.getBigDecimal("payamount").compareTo(unpayAmt) > 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款计划第%1$s行：付款金额不能大于源收款单结算明细的未付金额%2$s。",
                            "GLRecPushPaySubmitValidator_0", "fi-fr-opplugin", new Object[0]), plan.get("seq"),
                            unpayAmt));
                }
            }
        }
    }
}
