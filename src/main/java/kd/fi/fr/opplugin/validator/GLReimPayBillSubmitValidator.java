/*
 * Validates payment bills being submitted. The header total must equal the sum of the payment-plan
 * amounts. When the accounting organisation requires a payer account, a cash settlement type
 * requires a cash account, and any other case requires both a payer bank account and a payer bank.
 * Messages from these checks are gathered per bill and added as fatal errors. validatePayeeBank
 * then adds one more error if any referenced payee bank is disabled.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;

/**
 * 提交校验器
 */
public class GLReimPayBillSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			List<String> errorMsgList = new ArrayList<>();
			DynamicObject dynObj = dataEntity.getDataEntity();
			BigDecimal totalAmount = dynObj.getBigDecimal("totalamount");
			DynamicObjectCollection payPlanEntry = dynObj.getDynamicObjectCollection("paymentplan");
			BigDecimal payAmount = BigDecimal.ZERO;
			for (DynamicObject payPlan : payPlanEntry) {
				payAmount = payAmount.add(payPlan.getBigDecimal("payamount"));
			}
			// compareTo ignores scale, so 100.00 and 100 count as equal. Example: total 300 with
			// plan rows 100 and 200 passes. An empty paymentplan sums to zero, so any nonzero
			// total fails.
			if (totalAmount.compareTo(payAmount) != 0) {

				errorMsgList.add(ResManager.loadKDString("\u8bb0\u8d26\u660e\u7ec6\u603b\u91d1\u989d\u3001\u4ed8\u6b3e\u8ba1\u5212\u603b\u91d1\u989d\u5fc5\u987b\u76f8\u7b49\u3002",
						"GLReimPayBillSubmitValidator_0", "fi-fr-opplugin"));
			}

			// 是否必录付款银行账户
			boolean payerActMustInput = GLReimPayBillCommonHelper
					.isPayerActMustInput(dynObj.getDynamicObject("accountingorg"));

			// 付款现金账户
			boolean isCashAccount = false;
			if (dynObj.containsProperty("settletype")
					&& dynObj.getDynamicObject("settletype") != null) {
				DynamicObject settleType = dynObj.getDynamicObject("settletype");
				QFilter id = new QFilter("id", "=", settleType.get("id"));
				// Reads only the settlementtype field of the bd_settlementtype record, looked up
				// by the id of the settlement type chosen on the bill.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
						"bd_settlementtype", "settlementtype",
						new QFilter[] { id });
				if (dynamicObject.containsProperty("settlementtype")) {
					Object settlementtype = dynamicObject.get("settlementtype");
					// A value of "0" marks cash settlement. It sets isCashAccount even when no
					// payer account is required, which also skips the bank checks below.
					if (settlementtype != null && "0".equals(settlementtype)) {
						isCashAccount = true;
						if (payerActMustInput) {
							Object cashaccount = dynObj.get("cashaccount");
							if (cashaccount == null) {
								errorMsgList.add(ResManager.loadKDString("\u4ed8\u6b3e\u73b0\u91d1\u8d26\u6237\u4e0d\u80fd\u4e3a\u7a7a\u3002",
										"GLReimPayBillSubmitValidator_1", "fi-fr-opplugin"));
							}
						}
					}
				}
			}
			// The bank checks apply to every non-cash case, including bills with no settletype at
			// all, and only when the organisation requires a payer account.
			if (!isCashAccount && payerActMustInput) {
				// 付款银行账户
				if (!dynObj.containsProperty("payeraccount")
						|| dynObj.get("payeraccount") == null) {
					errorMsgList.add(ResManager.loadKDString("\u4ed8\u6b3e\u94f6\u884c\u8d26\u6237\u4e0d\u80fd\u4e3a\u7a7a\u3002",
							"GLReimPayBillSubmitValidator_4", "fi-fr-opplugin"));
				}
				// 付款银行
				if (!dynObj.containsProperty("payerbank")
						|| dynObj.get("payerbank") == null) {
					errorMsgList.add(ResManager.loadKDString("\u4ed8\u6b3e\u94f6\u884c\u4e0d\u80fd\u4e3a\u7a7a\u3002",
							"GLReimPayBillSubmitValidator_2", "fi-fr-opplugin"));
				}
			}
			// Messages are added only after all checks, so one bill can report several fatal
			// errors together.
			for (String errorMsg : errorMsgList) {
				this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
			}

			// Runs for every bill, whether or not the earlier checks failed.
			validatePayeeBank(dataEntity);
		}
	}

	/**
	 * Single-payee bills check the header payeebank, and multi-payee bills check each payment-plan
	 * row's mutilpayeebank. A null bank is skipped. All findings are collected in one buffer and
	 * added as a single error.
	 */
	private void validatePayeeBank(ExtendedDataEntity dataEntity) {
		DynamicObject dynamicObject = dataEntity.getDataEntity();
		StringBuffer errorMessage = new StringBuffer();
		Boolean isMultiPayee = dynamicObject.getBoolean("ismultipayee");
		String billNo = dynamicObject.getString("billno");
		// 收款方相同
		if (!isMultiPayee) {
			DynamicObject payeeBank = dynamicObject.getDynamicObject("payeebank");
			if (payeeBank != null) {
				Boolean enable = payeeBank.getBoolean("enable");
				if (!enable) {
					errorMessage
							.append(String
									.format(ResManager.loadKDString("\u5355\u636e\u3010%1$s\u3011\u7ed3\u7b97\u4fe1\u606f\u4e2d\u7684\u5f00\u6237\u94f6\u884c\u5df2\u88ab\u7981\u7528\u3002",
											"GLReimPayBillSubmitValidator_5", "fi-fr-opplugin"), billNo));
				}
			}
		} else {
			DynamicObjectCollection paymentPlans = dynamicObject
					.getDynamicObjectCollection("paymentplan");
			if (!CollectionUtils.isEmpty(paymentPlans)) {
				// lineNo advances for every row, including rows without a bank, so it always
				// equals the 1-based row position. Example: with rows null, enabled and disabled,
				// the message names row 3.
				int lineNo = 1;
				for (DynamicObject paymentPlan : paymentPlans) {
					DynamicObject payeeBank = paymentPlan.getDynamicObject("mutilpayeebank");
					if (payeeBank != null) {
						Boolean enable = payeeBank.getBoolean("enable");
						if (!enable) {
							// Each row message ends with CRLF, so several disabled rows appear on
							// separate lines of the single error.
							errorMessage
									.append(String.format(
											ResManager.loadKDString("\u5355\u636e\u3010%1$s\u3011\u4ed8\u6b3e\u8ba1\u5212\u4e2d\u7b2c%2$s\u884c\u7684\u5f00\u6237\u94f6\u884c\u5df2\u88ab\u7981\u7528\u3002",
													"GLReimPayBillSubmitValidator_6", "fi-fr-opplugin"),
											billNo, lineNo))
									.append("\r\n");
						}
					}
					lineNo++;
				}
			}
		}
		// Adds an error only when at least one disabled bank was found.
		if (StringUtils.isNotEmpty(errorMessage)) {
			this.addErrorMessage(dataEntity, errorMessage.toString());
		}
	}

}
