/*
 * Validates salary-substitute and fund-substitute receipt bills. It compares each tally entry of
 * pay type "A" that references a source entry with that entry's approved amount in
 * fr_glreim_paybill tallydetails, and rejects a tally amount whose sign differs from it. Source
 * entries for the whole batch are loaded by one query before any bill is checked, keyed by source
 * entry id. That map is then shared by the per-bill checks. Entries without a source id, or whose
 * source row is not returned, are not checked.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;

/**
 * @Description 记账金额修改校验器
 */
public class GLReimRecBillTallyAmtValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 查询源单分录信息
		Map<Long, DynamicObject> srcEntryMap = querySrcEntryInfo4BOrC();

		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			validateTallyAmt(srcEntryMap, dataEntity);
		}
	}

	/**
	 * 查询薪酬代发或资金代发收款单的源单分录信息
	 * 
	 * @return key-源单分录ID
	 */
	private Map<Long, DynamicObject> querySrcEntryInfo4BOrC() {
		// The capacity is the number of bills or 10, whichever is larger. It is only a sizing
		// hint.
		List<Long> srcEntryIds = new ArrayList<>(this.dataEntities.length > 10 ? this.dataEntities.length : 10);

		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			DynamicObject dynObj = dataEntity.getDataEntity();
			// 只处理薪酬代发或资金代发收款单
			String requestBillType = dynObj.getString("requestbilltype");
			// This bill-type and pay-type filtering is repeated in validateTallyAmt. If the two
			// drift apart, entries missing from the map are silently skipped.
			if (!StringUtils.equals(requestBillType, RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue())
					&& !StringUtils.equals(requestBillType, RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue())) {
				continue;
			}

			// 只处理付款类型为A的记账明细行
			DynamicObjectCollection targetEntries = dynObj.getDynamicObjectCollection("tallyentry");
			for (DynamicObject targetEntry : targetEntries) {
				if (!StringUtils.equals("A", targetEntry.getString("paytype"))) {
					continue;
				}
				String srcEntryId = targetEntry.getString("resourceentryid");
				if (StringUtils.isNotEmpty(srcEntryId)) {
					// The id is kept as a string on the entry and parsed here. A non-numeric value
					// makes Long.valueOf throw NumberFormatException.
					srcEntryIds.add(Long.valueOf(srcEntryId));
				}
			}
		}

		// With no ids the query is skipped. Every later lookup then returns null, so nothing is
		// validated.
		if (srcEntryIds.isEmpty()) {
			return new HashMap<>(0);
		}

		QFilter entryIdFilter = new QFilter("tallydetails.id", "in", srcEntryIds);
		// Each returned row is one tallydetails row, keyed by its own id so that lookups use the
		// tally entry's resourceentryid.
		return QueryServiceHelper.query("fr_glreim_paybill", "id, tallydetails.id, tallydetails.approvedamount",
				new QFilter[] { entryIdFilter }).stream().collect(Collectors
						.toMap(k -> k.getLong("tallydetails.id"), v -> v));
	}

	/**
	 * 校验记账金额调整。
	 * 
	 * @param srcEntryMap key-源单分录ID
	 * @param dataEntity  执行插件的表单数据
	 */
	private void validateTallyAmt(Map<Long, DynamicObject> srcEntryMap, ExtendedDataEntity dataEntity) {
		DynamicObject dynObj = dataEntity.getDataEntity();

		// 只处理薪酬代发或资金代发收款单
		String requestBillType = dynObj.getString("requestbilltype");
		if (!StringUtils.equals(requestBillType, RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue())
				&& !StringUtils.equals(requestBillType, RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue())) {
			return;
		}

		// 只处理付款类型为A的记账明细行
		DynamicObjectCollection targetEntries = dynObj.getDynamicObjectCollection("tallyentry");
		for (DynamicObject targetEntry : targetEntries) {
			String srcEntryIdStr = targetEntry.getString("resourceentryid");
			if (!StringUtils.equals("A", targetEntry.getString("paytype")) || StringUtils.isEmpty(srcEntryIdStr)) {
				continue;
			}

			// 判断记账金额有无调整
			Long srcEntryId = Long.valueOf(srcEntryIdStr);
			// A source row not returned by the query is skipped rather than reported.
			DynamicObject srcEntry = srcEntryMap.get(srcEntryId);
			if (srcEntry == null) {
				continue;
			}

			BigDecimal tallyAmt = targetEntry.getBigDecimal("tallyamount");
			BigDecimal approvedamount = srcEntry.getBigDecimal("tallydetails.approvedamount");
			// 只允许同方向（正数或负数）的金额修改
			if (tallyAmt == null || approvedamount == null || tallyAmt.signum() != approvedamount.signum()) {
				String msg = String.format(
						ResManager.loadKDString("\u4ed8\u6b3e\u660e\u7ec6\u5206\u5f55\u884c\u53f7%1$s\uff1a\u4ec5\u5141\u8bb8\u540c\u65b9\u5411\u91d1\u989d\u4fee\u6539\uff0c\u6b63\u6570\u91d1\u989d\u4ec5\u80fd\u4fee\u6539\u4e3a\u6b63\u6570\u91d1\u989d\uff0c\u8d1f\u6570\u91d1\u989d\u4ec5\u80fd\u4fee\u6539\u4e3a\u8d1f\u6570\u91d1\u989d\u3002",
								"GLReimRecBillTallyAmtValidator_1", "fi-fr-opplugin", new Object[0]),
						targetEntry.get("seq"));
				// The message names the entry by its seq value.
				this.addErrorMessage(dataEntity, msg);
			}
		}
	}

}
