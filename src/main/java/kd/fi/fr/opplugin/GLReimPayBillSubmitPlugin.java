/*
 * Runs the submit operation of a payment bill. It first widens the loaded property set so that
 * every field read or written later is present. It then registers three validators. Inside the
 * operation transaction it handles each bill in turn: it sets the payment plan amounts through the
 * shared amount-control helper, fills tally unreceived amounts, checks the payee account and then
 * fills profit centers. A profit center is resolved by turning the payee into an internal
 * organization id, mapping that id to a list of profit center ids, and taking the first one.
 */
package kd.fi.fr.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fr.enums.PayerTypeEnum;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.helper.ProfitCenterHelper;
import kd.fi.fr.opplugin.validator.GLReimPayBillStringValidator;
import kd.fi.fr.opplugin.validator.GLReimPayBillSubmitValidator;

/**
 * 付款单提交操作插件
 *
 */
public class GLReimPayBillSubmitPlugin extends AbstractOperationServicePlugIn {
    /**
     * One helper instance serves both phases: it adds its amount fields to the load list in
     * onPreparePropertys and later fills payment plan amounts in beginOperationTransaction.
     */
    private GLPayBillAmountControl amountControl = new GLPayBillAmountControl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every key added here is read or set during the transaction, including the header and
        // payment plan payee fields used for profit center lookup, so each must be part of the
        // loaded data.
        List<String> fieldKeys = e.getFieldKeys();
        // add字段
        amountControl.addAmountFields(fieldKeys);
        fieldKeys.add("tallydetails.salarypaytype");
        fieldKeys.add("tallydetails.tallyamount");
        fieldKeys.add("tallydetails.unreceiveamt");
        fieldKeys.add("paymentplan.seq");
        fieldKeys.add("paymentplan.mutilpayeeaccount");
        fieldKeys.add("paymentplan.psourceentryid");
        fieldKeys.add("paymentplan.mutilpayeebank");
        fieldKeys.add("paymentplan.mutilpayeetype");
        fieldKeys.add("paymentplan.mutilpayeeid");
        fieldKeys.add("paymentplan.paymentcprofitcenter");
        fieldKeys.add("paymentplan.mutilpayee_org");
        fieldKeys.add("paymentplan.mutilpayee_supplier");
        fieldKeys.add("paymentplan.mutilpayee_customer");
        fieldKeys.add("payeeaccount");
        fieldKeys.add("ismultipayee");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("payeeid");
        fieldKeys.add("payeetype");
        fieldKeys.add("payeebank");
        fieldKeys.add("ismultipayee");
        fieldKeys.add("cprofitcenter");
        fieldKeys.add("payee_org");
        fieldKeys.add("payee_supplier");
        fieldKeys.add("payee_customer");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验
        e.addValidator(new GLReimPayBillSubmitValidator());
        // 字符校验
        e.addValidator(new GLReimPayBillStringValidator());
        // 推单场景的校验
        e.addValidator(new GLRecPushPaySubmitValidator());
    }

    /**
     * 开启事务
     *
     * @param e 事务参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Changes made to each data entity here happen inside the operation's transaction, so they
        // are saved together with the submitted bill.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection payPlanEntry = dataEntity.getDynamicObjectCollection("paymentplan");
            amountControl.setPayPlanAmount(payPlanEntry);
            // 设置记账明细的欠款额
            setTallyUnreceiveAmt(dataEntity);
            // 校验收款账户
            GLReimPayBillCommonHelper.CheckPayeeAccount(dataEntity);
            // 设置利润中心
            setProfitCenter(dataEntity);
        }
    }

    /**
     * 设置记账明细欠款额，发薪方式为B时把记账明细金额赋值给欠款额
     *
     * @param dataEntity 单据信息
     */
    private void setTallyUnreceiveAmt(DynamicObject dataEntity) {
        DynamicObjectCollection tallys = dataEntity.getDynamicObjectCollection("tallydetails");
        for (DynamicObject tally : tallys) {
            String salaryType = tally.getString("salarypaytype");
            // StringUtils.equals tolerates a null pay type, and only "B" rows are changed. For
            // example, a "B" row with tallyamount 500 gets unreceiveamt 500, while other rows keep
            // their current value.
            if (StringUtils.equals(salaryType, "B")) {
                tally.set("unreceiveamt", tally.get("tallyamount"));
            }
        }
    }

    /**
     * The payee type string is passed straight through as the entity name to load. The method
     * returns null when that type is empty or the cached record is missing; otherwise it returns
     * the record's internal_company reference, which itself may be null.
     */
    private DynamicObject getInternalOrg(String entityName, Long pkId) {
        if (StringUtils.isEmpty(entityName)) {
            return null;
        }
        DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityName, "internal_company");
        return baseData == null ? null : baseData.getDynamicObject("internal_company");
    }

    /**
     * 给定利润中心
     */
    private void setProfitCenter(DynamicObject dataEntity) {
        Boolean isMulti = dataEntity.getBoolean("ismultipayee");
        if (isMulti) {
            DynamicObjectCollection payPlanEntry = dataEntity.getDynamicObjectCollection("paymentplan");
            // Distinct internal org ids from all rows are gathered first, so the profit center
            // mapping is fetched in one call for the whole payment plan.
            Set<Long> orgIds = new HashSet<>(16);
            //获取收款方对应的内部组织id
            for (DynamicObject row : payPlanEntry) {
                String payeeType = row.getString("mutilpayeetype");
                Long payeeId = row.getLong("mutilpayeeid");
                fillOrgSet(payeeType, payeeId, orgIds);
            }
            //获取利润中心
            if (CollectionUtils.isNotEmpty(orgIds)) {
                Map<Long, List<Long>> profitCentersMap = ProfitCenterHelper.getProfitCenterIdsByUnitMapping(orgIds);
                if (!profitCentersMap.isEmpty()) {
                    //按付款计划分录设置利润中心
                    for (DynamicObject row : payPlanEntry) {
                        String payeeType = row.getString("mutilpayeetype");
                        Long payeeId = row.getLong("mutilpayeeid");
                        // The id is resolved again per row. A row whose payee has no internal org
                        // yields 0L, which is never a map key, so that row's paymentcprofitcenter
                        // is left unchanged.
                        Long internalOrgId = getInternalOrgId(payeeType, payeeId);
                        if (profitCentersMap.containsKey(internalOrgId)
                                && CollectionUtils.isNotEmpty(profitCentersMap.get(internalOrgId))) {
                            DynamicObject profitCenter = ProfitCenterHelper
                                    .getProfitCenterById(profitCentersMap.get(internalOrgId).get(0));
                            row.set("paymentcprofitcenter", profitCenter);
                        }
                    }
                }
            }
        } else {
            String payeeType = dataEntity.getString("payeetype");
            Long payeeId = dataEntity.getLong("payeeid");
            // With a single payee, the set holds at most one id, so the mapping below normally has
            // at most one entry.
            Set<Long> orgIds = new HashSet<>(1);
            //获取收款方对应的内部组织id
            fillOrgSet(payeeType, payeeId, orgIds);
            //获取利润中心
            if (CollectionUtils.isNotEmpty(orgIds)) {
                Map<Long, List<Long>> profitCentersMap = ProfitCenterHelper.getProfitCenterIdsByUnitMapping(orgIds);
                if (!profitCentersMap.isEmpty()) {
                    //取各组织的第一个利润中心设置到表头
                    for (Map.Entry<Long, List<Long>> entry : profitCentersMap.entrySet()) {
                        if (CollectionUtils.isNotEmpty(entry.getValue())) {
                            DynamicObject profitCenter = ProfitCenterHelper
                                    .getProfitCenterById(entry.getValue().get(0));
                            dataEntity.set("cprofitcenter", profitCenter);
                        }
                    }
                }
            }
        }
    }

    private void fillOrgSet(String payeeType, Long payeeId, Set<Long> orgIds) {
        Long internalOrgId = getInternalOrgId(payeeType, payeeId);
        // Both null and the 0L "none" value are filtered out, so only real internal org ids reach
        // the mapping call.
        if (internalOrgId != null && !internalOrgId.equals(0L)) {
            orgIds.add(internalOrgId);
        }
    }

    private Long getInternalOrgId(String payeeType, Long payeeId) {
        // An organization payee is already an internal org, so its own id is returned as long as
        // it is non-null and non-zero.
        if (PayerTypeEnum.CASORG.getType().equals(payeeType)) {
            if (payeeId != null && !payeeId.equals(0L)) {
                return payeeId;
            }
        } else if (PayerTypeEnum.SUPPLIER.getType().equals(payeeType) || PayerTypeEnum.CUSTOMER.getType()
            .equals(payeeType)) {
            // A supplier or customer payee is resolved through its internal_company link; a
            // missing link falls through to 0L.
            if (payeeId != null && !payeeId.equals(0L)) {
                DynamicObject internalOrg = getInternalOrg(payeeType, payeeId);
                if (internalOrg != null) {
                    return (Long)internalOrg.getPkValue();
                }
            }
        }
        // 0L is the "no internal org" result for unknown payee types, empty ids and unlinked
        // suppliers or customers. Callers test for it instead of null.
        return 0L;
    }

}
