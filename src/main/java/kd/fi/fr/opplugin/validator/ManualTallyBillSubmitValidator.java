/*
 * Validates manual tally bills on submit and reports errors per bill. It first runs versionChange,
 * which remaps each entry's account to the account version valid at the period end and rebuilds
 * the entry's dimension rows. It then makes one pass over all bills to collect org, book, account
 * and main cash-flow item ids, so that account directions, currency support, required-dimension
 * counts and periods can be fetched in bulk once. A second pass runs the checks for each bill in a
 * fixed order against one shared StringBuilder. Most checks return at once when the builder
 * already holds text, so usually only the first failing check is reported. Some conditions throw
 * KDBizException instead, which stops the whole batch rather than a single bill.
 */
package kd.fi.fr.opplugin.validator;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.fr.dto.ManualTallyBillSubmitAccountDTO;
import kd.fi.fr.helper.ManualTallyBillHelper;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.AsstactTypeUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.PeriodUtil;

/**
 * Errors from the checks are attached to the failing bill at Error level; a thrown KDBizException
 * ends validation for every bill in the batch.
 */
public class ManualTallyBillSubmitValidator extends AbstractValidator {

	private static final Log log = LogFactory.getLog(ManualTallyBillSubmitValidator.class);
	/**
	 * Dimension sub-entry under each tally row; versionChange rebuilds it from the account's check
	 * items.
	 */
	private static final String ENTRY_ASSTACT = "asstactentry";
	/**
	 * Main-table dimension sub-entry under each tally row, read only by
	 * verifyMainAsstactTypeInput.
	 */
	private static final String ENTRY_MAINASSTACT = "mainasstactentry";
	private static final String ENTRY_TALLY = "tallyentryentity";
	/**
	 * Direction codes compared with the values from AccountBookUtil.getAccountDirection; an
	 * account with no entry in that map is treated as NOCONTROL.
	 */
	private static final int ACCOUNT_DIRECTION_NOCONTROL = 1;
	private static final int ACCOUNT_DIRECTION_DEBIT = 2;
	private static final int ACCOUNT_DIRECTION_CREDIT = 3;

	@Override
	public void validate() {
		// These id sets span all bills, so each bulk lookup below runs once per batch instead of
		// once per bill.
		Set<Long> orgIds = new HashSet<>(50);
		Set<Long> bookIds = new HashSet<>(50);
		Set<Long> accountIds = new HashSet<>(50);
		Set<Long> maincfItemIds = new HashSet<>(50);
		// 记录表头核算组织+账簿 与记账日期的关系，用于获取账簿的正确期间
		Map<String, Set<Date>> bookInfoTobookdate = new HashMap<>(50);
		// 账簿版本转换
		versionChange(dataEntities);
		// 第一次遍历单据，批量收集数据
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynObj = dataEntity.getDataEntity();
			Long orgId = dynObj.getLong("tallyCompany_id");
			Long bookstypeId = dynObj.getLong("accountBook_id");
			// The key has the form "orgId_bookId"; for example, org 100 with book 7 gives "100_7".
			// The same format is used by verifyPeriod, getPeriodByDateGrroup and the maps in
			// allbookInfo.
			String uniqueId = String.valueOf(orgId) +"_"+ String.valueOf(bookstypeId);
			// 记账日期
			Date bookDate = dynObj.getDate("bookdate");
			// Collects the distinct book dates per org and book, so each date's period lookup is
			// made only once even if many bills share it.
			if (bookInfoTobookdate.containsKey(uniqueId)) {
				bookInfoTobookdate.get(uniqueId).add(bookDate);
			} else {
				Set<Date> bookdates = new HashSet<>(50);
				bookdates.add(bookDate);
				bookInfoTobookdate.put(uniqueId, bookdates);
			}
			orgIds.add(orgId);
			bookIds.add(bookstypeId);
			// 表体
			DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
			// The limit is read from the parameter root org for each bill; when the parameter is
			// null the default of 50000 rows applies.
			Object entryImportLimit = BaseDataHelper.getFrParam("entryimportlimit",
					((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class))
							.getParamRootOrgId());
			int entryImportLimitedLines = 50000;
			if (entryImportLimit != null) {
				entryImportLimitedLines = (Integer) entryImportLimit;
			}
			// A bill over the limit throws rather than adding a message. For example, with a limit
			// of 50000, a bill with 50001 rows aborts the whole batch.
			if (entrys != null && entrys.size() > entryImportLimitedLines) {
				String billNo = dynObj.getString("billno");
				String msg = String.format(ResManager.loadKDString("%1$s: 记账明细行数超出配置的限制数量:%2$s，请调整后再提交。",
						"ManualTallyBillSubmitValidator_23", "fi-fr-opplugin", new Object[0]), billNo,
						entryImportLimitedLines);
				throw new KDBizException(msg);
			}
			if (entrys != null) {
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject dyo = entrys.get(i);
					// 会计科目
					DynamicObject account = dyo.getDynamicObject("account");
					if (account != null) {
						// The primary key is cast to Long; only rows that have an account add to
						// the lookup set.
						accountIds.add((Long) account.getPkValue());
					}
					// 主表核算项目
					DynamicObject maincfItem = dyo.getDynamicObject("maincfitem");
					if (maincfItem != null) {
						maincfItemIds.add((Long) maincfItem.getPkValue());
					}
				}
			}
		}
		// 收集到批量数据后，批量获取科目信息，核算项目信息，账簿+记账日期对应的期间
		Map<Long, Integer> accountDirections = AccountBookUtil.getAccountDirection(accountIds);
		Map<Long, Boolean> accountSupportCurrencys = AccountBookUtil.isSupportOtherCurrency(accountIds);
		Map<Long, Integer> accountCheckitementrys = AccountBookUtil.getAllCheckitementry(accountIds);
		Map<Long, Integer> maincfItemCheckitementrys = AccountBookUtil.getAllMaincfItemCheckitementry(maincfItemIds);
		// 核算组织账簿下，所有账簿对应的期间信息
		Map<String, Map<String, Object>> allbookInfo = AccountBookUtil.getAllPeriodWithBook(orgIds, bookIds);
		// 记账日期对应的期间，分组记账日期以组织+账簿维度
		Map<String, Map<Date, DynamicObject[]>> periodsByGroup = getPeriodByDateGrroup(bookInfoTobookdate, allbookInfo);
		// 第二次遍历，逐单执行校验
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// Each bill gets a new builder. Checks 1 to 14 append to it and mostly skip once it
			// holds text, so their order decides which error is shown.
			StringBuilder errorMsg = new StringBuilder();
			// 1.导入校验状态，导入数据必须先校验
			verifyImportVerifyStatus(errorMsg, dataEntity);
			// 2.单据分录必须要有一个借方或者贷方金额
			verifyAmountMustInput(errorMsg, dataEntity);
			// 3.科目的方向控制检查
			verifyAccountDirection(errorMsg, dataEntity, accountDirections);
			// 4.借方金额合计等于贷方金额合计
			verifyLendEqualLoan(errorMsg, dataEntity);
			// 5.单价不能为负数
			verifyPrice(errorMsg, dataEntity);
			// 6.单价*数量=金额
			verifyProduct(errorMsg, dataEntity, accountSupportCurrencys);
			// 7.业务日期不能晚于记账日期
			verifyBizDate(errorMsg, dataEntity);
			// 8.科目往来核算维度打开时，到期日不能为空，且到期日不能早于业务日期。
			verifyExpireDate(errorMsg, dataEntity);
			// 9.明细核算维度必填校验
			verifyAsstactTypeInput(errorMsg, dataEntity, accountCheckitementrys);
			// 10.主表核算维度必填校验
			verifyMainAsstactTypeInput(errorMsg, dataEntity, maincfItemCheckitementrys);
			// 11.记账日期关联期间，必须在期间范围才能保存
			verifyPeriod(errorMsg, dataEntity, allbookInfo, periodsByGroup);
			// 12.主表项目未指定
			verifyMaincfItem(errorMsg, dataEntity);
			// 13.主表项目金额-明细科目金额合计 判断
			verifyMaincfAmount(errorMsg, dataEntity);
			// 14.如果参数启用现金流量原币，主表项目原币核查
			verifyMaincfOriAmount(errorMsg, dataEntity);
			// At most one message is added per bill, holding everything the checks appended.
			if (errorMsg.length() > 0) {
				addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
			}
		}
	}
	
	/**
	 * 判断是否现金流量原币启用
	 * @param dataEntity
	 */
	private boolean enableCashFlowCurrency(ExtendedDataEntity dataEntity) {
		// Compares the flag saved on the bill with the current setting from ManualTallyBillHelper
		// for the same org, book and book date. If they differ it throws, so a change made after
		// the bill was opened blocks submission of the whole batch. It can be called twice per
		// bill, from verifyMaincfItem and verigyMaincfOriAmountAction.
		DynamicObject entity = dataEntity.getDataEntity();
		Long orgId = entity.getLong("tallyCompany_id");
		Long bookstypeId = entity.getLong("accountBook_id");
		Date bookDate = entity.getDate("bookdate");
		boolean enableCashFlowCurrency = entity.getBoolean("cashfloworicurrency");
		boolean latestEnableCashFlowCurrency = ManualTallyBillHelper.enableCashFlowCurrency(orgId, bookstypeId, bookDate);
		if (enableCashFlowCurrency == latestEnableCashFlowCurrency) {
			return enableCashFlowCurrency;
		} else {
			throw new KDBizException(ResManager.loadKDString(
					"现金流量原币启用发生变更，请退出后重新编辑。",
					"ManualTallyBillSubmitValidator_26", "fi-fr-opplugin", new Object[0]));
		}
	}

	/**
	 * 记账日期关联期间，必须在期间范围才能保存
	 */
	private void verifyPeriod(StringBuilder errorMsg, ExtendedDataEntity dataEntity, Map<String, Map<String, Object>> allbookInfo, Map<String, Map<Date, DynamicObject[]>> periodsByGroup) {
		// 期间
		long companyId = dataEntity.getDataEntity().getLong("tallyCompany_id");
		long bookTypeId = dataEntity.getDataEntity().getLong("accountBook_id");
		String uniqueId = String.valueOf(companyId) +"_"+ String.valueOf(bookTypeId);
		// A period id of 0 means no period is chosen; together with missing org, book or date it
		// makes the check pass silently.
		long formPeriod = dataEntity.getDataEntity().getLong("period_id");
		// 记账日期
		Date bookDate = dataEntity.getDataEntity().getDate("bookdate");
		// 组织和账簿非空，记账日期和期间非空
		if (companyId == 0L || bookTypeId == 0L || formPeriod == 0L || bookDate == null) {
			return;
		}
		// A missing or 0L period type logs the specific cause but shows the user the generic
		// out-of-range message.
		Map<String, Object> bookInfo = allbookInfo.get("bookInfo");
		Object periodType = bookInfo.get(uniqueId);
		if (periodType == null || periodType.equals(0L)) {
			log.warn(ResManager.loadKDString(
					"该核算组织和账簿类型没有相应的会计期间类型。",
					"ManualTallyBillSubmitValidator_21", "fi-fr-opplugin", new Object[0]));
			errorMsg.append(ResManager.loadKDString(
					"选定的记账日期不在记账期间范围内，请重新选择。",
					"ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[0]));
			return;
		}
		Map<String, Object> dateInfo = allbookInfo.get("dateInfo");
		// The current period begin date is needed as the start point for period lookup; without it
		// the same generic message is appended.
		Object beginDate = dateInfo.get(uniqueId);
		if (beginDate == null) {
			log.warn(ResManager.loadKDString(
					"未找到会计账簿的当前期间的开始时间。",
					"ManualTallyBillSubmitValidator_22", "fi-fr-opplugin", new Object[0]));
			errorMsg.append(ResManager.loadKDString(
					"选定的记账日期不在记账期间范围内，请重新选择。",
					"ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[0]));
			return;
		}
		// 从已批量获取的Map中查找记账日期对应的期间
		Map<Date, DynamicObject[]> bookdateToPeriods = periodsByGroup.get(uniqueId);
		// getPeriodByDateGrroup stores a map for every key gathered in the first pass, so
		// bookdateToPeriods is present here. The cases where it would be empty have already
		// returned above.
		DynamicObject[] periods = bookdateToPeriods.get(bookDate);
		if (periods == null || periods.length == 0) {
			log.warn(ResManager.loadKDString(
					"选定的记账日期不在记账期间范围内，请重新选择。",
					"ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[0]));
			errorMsg.append(ResManager.loadKDString(
					"选定的记账日期不在记账期间范围内，请重新选择。",
					"ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[0]));
			return;
		}
		// Passes only if the bill's own period id is among the periods found for its book date.
		// For example, candidates [501, 502] with bill period 502 pass, while bill period 503
		// fails.
		boolean isContain = false;
		for (DynamicObject period : periods) {
			long periodLong = period.getLong("id");
			if (formPeriod == periodLong) {
				isContain = true;
			}
		}
		if (!isContain) {
			log.warn(ResManager.loadKDString(
					"选定的记账日期不在记账期间范围内，请重新选择。",
					"ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[0]));
			errorMsg.append(ResManager.loadKDString(
					"选定的记账日期不在记账期间范围内，请重新选择。",
					"ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[0]));
		}
	}

	/**
	 * 单据导入必须校验后才能提交
	 */
	private void verifyImportVerifyStatus(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		// The builder is always empty at this point, since this is the first check on a new
		// builder; the guard keeps the shared pattern.
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		Boolean importTag = (Boolean) dataEntity.getValue("importtag");
		String verifyTag = (String) dataEntity.getValue("verifytag");
		// 为导入数据且未校验
		if (Boolean.TRUE.equals(importTag) && "N".equals(verifyTag)) {
			// Only bills that are flagged as imported and have verifytag exactly "N" are blocked;
			// a null or any other tag passes.
			errorMsg.append(ResManager.loadKDString("单据为导入数据，请先执行导入校验。",
					"ManualTallyBillSubmitValidator_11", "fi-fr-opplugin", new Object[0]));
		}
	}

	/**
	 * 单据分录必须要有一个借方或者贷方金额。
	 *
	 * @param dataEntity 实体对象
	 */
	private void verifyAmountMustInput(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		// Stops at the first row where both standard-currency amounts are zero and reports its
		// 1-based number. For example, the third row reports as row 3. Both amount fields are
		// expected to be non-null.
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject dyo = entrys.get(i);
			// 借方金额（标准币）
			BigDecimal lendAmount = (BigDecimal) dyo.get("standardamount");
			// 贷方金额（标准币）
			BigDecimal loanAmount = (BigDecimal) dyo.get("loanstanamount");
			if (lendAmount.compareTo(BigDecimal.ZERO) == 0 && loanAmount.compareTo(BigDecimal.ZERO) == 0) {
				errorMsg.append(String.format(
						ResManager.loadKDString("记账明细第%s行，请填写借贷金额。",
								"ManualTallyBillSubmitValidator_7", "fi-fr-opplugin", new Object[0]),
						(i + 1)));
				return;
			}
		}
	}

	/**
	 * 校验借方金额合计=贷方金额合计
	 *
	 * @param errorMsg
	 * @param dataEntity
	 */
	public void verifyLendEqualLoan(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		// 借方合计金额（标准币）
		BigDecimal lendAmountTotal = BigDecimal.ZERO;
		// 贷方合计金额（标准币）
		BigDecimal loanAmountTotal = BigDecimal.ZERO;
		// Sums standard-currency debit and credit over all rows; BigDecimal.compareTo ignores
		// scale, so 100.0 and 100.00 count as equal.
		for (DynamicObject dyo : entrys) {
			BigDecimal lendAmountTmp = dyo.getBigDecimal("standardamount");
			BigDecimal loanAmountTmp = dyo.getBigDecimal("loanstanamount");
			lendAmountTotal = lendAmountTotal.add(lendAmountTmp);
			loanAmountTotal = loanAmountTotal.add(loanAmountTmp);
		}
		// 借方合计金额不等于贷方合计金额
		if (lendAmountTotal.compareTo(loanAmountTotal) != 0) {
			// 表体都是表外科目时，按组织参数决定是否检查
			if (isAllOffBalanceSheetAccount(entrys)) {
				// The imbalance is tolerated only when every row uses an off-balance account and
				// the org parameter checkbwaccount is false (its default). For example, debit 100
				// against credit 80 on all off-balance accounts passes when the parameter is off.
				long orgId = dynObj.getDynamicObject("tallycompany").getLong("id");
				boolean checkBwAccount = AsstactTypeUtil.getBooleanParam("checkbwaccount", orgId, false);
				if (!checkBwAccount) {
					return;
				}
			}
			errorMsg.append(ResManager.loadKDString("借方金额合计不等于贷方金额合计，请核查。",
					"ManualTallyBillSubmitValidator_12", "fi-fr-opplugin", new Object[0]));
		}
	}

	/**
	 * 判断分录的科目是否都是表外科目
	 *
	 * @param entrys 分录
	 * @return 分录非空且所有科目都是表外科目时返回true
	 */
	public boolean isAllOffBalanceSheetAccount(DynamicObjectCollection entrys) {
		// Returns false for an empty or null collection, so an empty bill never qualifies for the
		// off-balance exemption.
		if (entrys == null || entrys.isEmpty()) {
			return false;
		}
		Set<Long> accountIds = new HashSet<>(entrys.size());
		for (DynamicObject entry : entrys) {
			DynamicObject account = entry.getDynamicObject("account");
			// A single row without an account makes the bill not count as all off-balance.
			if (account == null) {
				return false;
			}
			accountIds.add(account.getLong("id"));
		}
		// Loads only the id and bw fields from cache for the distinct account ids.
		Map<Object, DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache("bd_accountview", "id,bw",
				new QFilter("id", "in", accountIds).toArray());
		// If fewer accounts come back than were asked for, at least one account is unknown, and
		// the result is false.
		if (accountMap == null || accountMap.size() < accountIds.size()) {
			return false;
		}
		for (DynamicObject accountObj : accountMap.values()) {
			if (!accountObj.getBoolean("bw")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 单价不能为负数
	 *
	 * @param errorMsg
	 * @param dataEntity
	 */
	private void verifyPrice(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		for (DynamicObject dyo : entrys) {
			Object priceTmp = dyo.get("price");
			Object basePriceTmp = dyo.get("baseprice");
			// A row is checked only when both prices are BigDecimal; otherwise the row is skipped.
			if (priceTmp instanceof BigDecimal && basePriceTmp instanceof BigDecimal) {
				BigDecimal price = (BigDecimal) priceTmp;
				BigDecimal basePrice = (BigDecimal) basePriceTmp;
				// 单价小于0
				if (price.compareTo(BigDecimal.ZERO) < 0 || basePrice.compareTo(BigDecimal.ZERO) < 0) {
					errorMsg.append(ResManager.loadKDString("单价应该大于0。",
							"ManualTallyBillSubmitValidator_8", "fi-fr-opplugin", new Object[0]));
					return;
				}
			}
		}
	}

	/**
	 * 单价*数量=金额
	 *
	 * @param errorMsg
	 * @param dataEntity
	 */
	private void verifyProduct(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
			Map<Long, Boolean> accountSupportCurrencys) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 当前组织是否忽略数量、单价、金额一致性检查
		boolean ignoreqpaconsistent = false;
		// The tally company is expected to be set, since its id selects the org-level parameter.
		DynamicObject tallycompany = dynObj.getDynamicObject("tallycompany");
		Object ignoreObject = BaseDataHelper.getFrParam("ignoreqpaconsistent",
				tallycompany.getLong("id"));
		// Any non-Boolean parameter value, including null, leaves the consistency check switched
		// on.
		if (ignoreObject instanceof Boolean) {
			ignoreqpaconsistent = (Boolean) ignoreObject;
		}
		// 不检查越过
		if (ignoreqpaconsistent) {
			return;
		}
		// 单据分录
		DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject dyo = entrys.get(i);
			// 科目是否启用数量核算
			boolean isQty = dyo.getBoolean("account.isqty");
			if (isQty) {
				Long accountId = dyo.getLong("account.id");
				// 是否支持原币
				boolean isSupport = false;
				// Accounts missing from the currency-support map use base price and the bill
				// currency's precisions.
				if (accountSupportCurrencys.get(accountId) != null) {
					isSupport = accountSupportCurrencys.get(accountId);
				}
				BigDecimal price;
				int amtPrecision;
				int pricePrecision;
				// Accounts that support foreign currency compare the row price with the row
				// currency's amount and price precisions.
				if (isSupport) {
					price = dyo.getBigDecimal("price");
					amtPrecision = dyo.getDynamicObject("cuscurrency").getInt("amtprecision");
					pricePrecision = dyo.getDynamicObject("cuscurrency").getInt("priceprecision");
				} else {
					price = dyo.getBigDecimal("baseprice");
					amtPrecision = dynObj.getDynamicObject("currency").getInt("amtprecision");
					pricePrecision = dynObj.getDynamicObject("currency").getInt("priceprecision");
				}
				BigDecimal quantities = dyo.getBigDecimal("quantities");
				// 单价和数量都为零时不校验
				if (0 == BigDecimal.ZERO.compareTo(price) && 0 == BigDecimal.ZERO.compareTo(quantities)) {
					continue;
				}
				// A zero original amount skips the row, as does the case where both price and
				// quantity are zero.
				BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
				if (0 == BigDecimal.ZERO.compareTo(oriAmount)) {
					continue;
				}
				// In this branch quantity is zero and price is non-zero (the both-zero case was
				// skipped), so dividing by price is possible. The result is rounded to 6 places
				// and compared with the zero quantity.
				if (0 == BigDecimal.ZERO.compareTo(quantities)) {
					// 按金额精度计算分录行金额
					if (0 != (price.multiply(quantities).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP))
							.compareTo(oriAmount)) {
						// 再求数量
						if (0 != (oriAmount.divide(price, 6, BigDecimal.ROUND_HALF_UP)).compareTo(quantities)) {
							errorMsg.append(String.format(
									ResManager.loadKDString("第%s行单价*数量与实际发生额不符。",
											"ManualTallyBillSubmitValidator_13", "fi-fr-opplugin", new Object[0]),
									(i + 1)));
							return;
						}
					}
				} else {
					// Quantity is non-zero here, so the product is compared first and then the
					// amount divided by quantity at price precision. Example: price 3.33, quantity
					// 3, precision 2 gives 9.99, which differs from an amount of 10.00; but 10.00
					// / 3 rounds to 3.33, which equals the price, so the row passes.
					if (0 != (price.multiply(quantities).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP))
							.compareTo(oriAmount)) {
						// 再求单价
						if (0 != (oriAmount.divide(quantities, pricePrecision, BigDecimal.ROUND_HALF_UP))
								.compareTo(price)) {
							errorMsg.append(String.format(
									ResManager.loadKDString("第%s行单价*数量与实际发生额不符。",
											"ManualTallyBillSubmitValidator_13", "fi-fr-opplugin", new Object[0]),
									(i + 1)));
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * 业务日期不能晚于记账日期。
	 *
	 * @param errorMsg
	 * @param dataEntity
	 */
	private void verifyBizDate(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// 业务日期
		Date bizDate = (Date) dataEntity.getValue("bizdate");
		// 记账日期
		Date bookdate = (Date) dataEntity.getValue("bookdate");
		// If either date is missing the check passes.
		if (null == bizDate || null == bookdate) {
			// 没有日期值，不需要校验，通过
			return;
		}
		// This is a strict comparison of the two Date values, so equal dates pass.
		if (bizDate.compareTo(bookdate) > 0) {
			errorMsg.append(ResManager.loadKDString("业务日期不能晚于记账日期。",
					"ManualTallyBillSubmitValidator_0", "fi-fr-opplugin", new Object[0]));
		}
	}

	/**
	 * 科目往来核算维度打开时，到期日不能为空，且到期日不能早于业务日期。
	 *
	 * @param errorMsg
	 * @param dataEntity
	 */
	private void verifyExpireDate(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		for (DynamicObject tallyEntry : tallyEntries) {
			// 科目是否往来核算
			boolean accheck = tallyEntry.getBoolean("account.accheck");
			if (accheck) {
				// 到期日
				Date expireDate = tallyEntry.getDate("expiredate");
				if (null == expireDate) {
					errorMsg.append(ResManager.loadKDString("科目往来核算维度打开时，到期日不能为空。",
							"ManualTallyBillSubmitValidator_1", "fi-fr-opplugin", new Object[0]));
					return;
				}
				// 业务日期
				Date bizdate = (Date) dataEntity.getValue("bizdate");
				// An expiry date equal to the business date passes; only an earlier one fails.
				if (null != bizdate && expireDate.compareTo(bizdate) < 0) {
					errorMsg.append(ResManager.loadKDString("记账明细的到期日不能早于业务日期。",
							"ManualTallyBillSubmitValidator_2", "fi-fr-opplugin", new Object[0]));
					return;
				}
			}
		}
	}

	/**
	 * 明细核算维度必录项校验
	 *
	 * @param errorMsg
	 * @param dataEntity
	 */
	private void verifyAsstactTypeInput(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
			Map<Long, Integer> accountCheckitementrys) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		for (int i = 0; i < tallyEntries.size(); i++) {
			DynamicObject tallyEntry = tallyEntries.get(i);
			// 会计科目
			DynamicObject account = tallyEntry.getDynamicObject("account");
			if (account != null) {
				Long accountId = (Long) account.getPkValue();
				int isRequireCount = 0;
				// An account absent from the map requires no dimensions, so its row is skipped.
				if (accountCheckitementrys.get(accountId) != null) {
					isRequireCount = accountCheckitementrys.get(accountId);
				}
				if (isRequireCount > 0) {
					DynamicObjectCollection subEntries = tallyEntry
							.getDynamicObjectCollection(ENTRY_ASSTACT);
					if (subEntries == null || subEntries.isEmpty()) {
						errorMsg.append(String.format(ResManager.loadKDString("记账明细第%s行，核算维度存在未填写必录项，请检查。",
								"ManualTallyBillSubmitValidator_3", "fi-fr-opplugin", new Object[0]), (i + 1)));
						return;
					} else {
						// Counts required sub-rows that are filled. A dimension whose valuetype is
						// "3" is counted by non-blank txtval, and any other is counted by a
						// non-zero value_id.
						int count = 0;
						for (DynamicObject subEntryRow : subEntries) {
							boolean isRequire = subEntryRow.getBoolean("isrequire");
							DynamicObject asstype = subEntryRow.getDynamicObject("fieldname");
							// A sub-row without a dimension type throws and aborts the batch
							// instead of adding a message.
							if (asstype == null) {
								throw new KDBizException(ResManager.loadKDString(
										"核算维度数据存储错误，请联系管理员查看日志。",
										"ManualTallyBillSubmitValidator_9", "fi-fr-opplugin", new Object[0]));
							}
							if (isRequire) {
								String valueType = asstype.getString("valuetype");
								if ("3".equals(valueType)) {
									String txtValue = subEntryRow.getString("txtval");
									if (StringUtils.isNotBlank(txtValue)) {
										count++;
									}
								} else {
									Long valueId = subEntryRow.getLong("value_id");
									if (valueId != null && valueId != 0L) {
										count++;
									}
								}
							}
						}
						// The filled count must equal the account's required count exactly. For
						// example, an account requiring 2 with only 1 filled gives 1 against 2,
						// and the row is reported. The sub-rows here are the ones versionChange
						// rebuilt from the account.
						if (count != isRequireCount) {
							errorMsg.append(String.format(ResManager.loadKDString("记账明细第%s行，核算维度存在未填写必录项，请检查。",
									"ManualTallyBillSubmitValidator_3", "fi-fr-opplugin", new Object[0]), (i + 1)));
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * 主表核算维度的非空校验
	 *
	 * @param errorMsg
	 * @param dataEntity
	 */
	private void verifyMainAsstactTypeInput(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
			Map<Long, Integer> maincfItemCheckitementrys) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		for (int i = 0; i < tallyEntries.size(); i++) {
			DynamicObject tallyEntry = tallyEntries.get(i);
			// 主表核算项目
			DynamicObject maincfItem = tallyEntry.getDynamicObject("maincfitem");
			if (maincfItem != null) {
				Long maincfItemId = (Long) maincfItem.getPkValue();
				int isRequireCount = 0;
				// Same rule as the detail dimensions, but keyed by the main cash-flow item and
				// reading the main-prefixed fields of the main dimension sub-entry.
				if (maincfItemCheckitementrys.get(maincfItemId) != null) {
					isRequireCount = maincfItemCheckitementrys.get(maincfItemId);
				}
				if (isRequireCount > 0) {
					DynamicObjectCollection subEntries = tallyEntry
							.getDynamicObjectCollection(ENTRY_MAINASSTACT);
					if (subEntries == null || subEntries.isEmpty()) {
						errorMsg.append(String.format(ResManager.loadKDString("记账明细第%s行，主表核算维度存在未填写必录项，请检查。",
								"ManualTallyBillSubmitValidator_4", "fi-fr-opplugin", new Object[0]), (i + 1)));
						return;
					} else {
						int count = 0;
						for (DynamicObject subEntryRow : subEntries) {
							boolean isRequire = subEntryRow.getBoolean("mainisrequire");
							DynamicObject asstype = subEntryRow.getDynamicObject("mainfieldname");
							// A main sub-row with no dimension type throws, aborting the batch.
							if (asstype == null) {
								throw new KDBizException(ResManager.loadKDString(
										"主表核算维度数据存储错误，请联系管理员查看日志。",
										"ManualTallyBillSubmitValidator_10", "fi-fr-opplugin", new Object[0]));
							}
							if (isRequire) {
								String valueType = asstype.getString("valuetype");
								if ("3".equals(valueType)) {
									String txtValue = subEntryRow.getString("maintxtval");
									if (StringUtils.isNotBlank(txtValue)) {
										count++;
									}
								} else {
									Long valueId = subEntryRow.getLong("mainvalue_id");
									if (valueId != null && valueId != 0L) {
										count++;
									}
								}
							}
						}
						// The filled required main dimensions must match the item's required count
						// exactly, or the 1-based row is reported.
						if (count != isRequireCount) {
							errorMsg.append(String.format(ResManager.loadKDString("记账明细第%s行，主表核算维度存在未填写必录项，请检查。",
									"ManualTallyBillSubmitValidator_4", "fi-fr-opplugin", new Object[0]), (i + 1)));
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * 存在主表项目
	 *
	 * @param dataEntity
	 * @return
	 */
	private boolean hasMaincfItem(ExtendedDataEntity dataEntity) {
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		// True as soon as any row carries a main cash-flow item; this decides whether the balance
		// checks run at all.
		for (DynamicObject row : tallyEntries) {
			// 主表项目
			DynamicObject maincfItem = row.getDynamicObject("maincfitem");
			if (maincfItem != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 主表项目金额 = 现金类会计科目借方记账金额 - 现金类会计科目贷方记账金额
	 *
	 * @param errorMsg
	 * @param dataEntity
	 */
	private void verifyMaincfAmount(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// With no main item on any row, the cash-flow balance is not checked.
		boolean flag = hasMaincfItem(dataEntity);
		if (flag) {
			verigyMaincfAmountAction(errorMsg, dataEntity);
		}
	}

	/**
	 * Net cash movement is debit minus credit over rows whose account is cash, bank or cash
	 * equivalent. Non-cash rows add their maincfamount, negated when the item direction is "o".
	 * Rows without an account are ignored.
	 */
	private void verigyMaincfAmountAction(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		BigDecimal cfTallySum = BigDecimal.ZERO;
		BigDecimal cfLoanSum = BigDecimal.ZERO;
		BigDecimal maincfAmountSum = BigDecimal.ZERO;
		for (DynamicObject row : tallyEntries) {
			// 会计科目
			DynamicObject account = row.getDynamicObject("account");
			if (account != null) {
				boolean isCash = account.getBoolean("iscash");
				boolean isBank = account.getBoolean("isbank");
				boolean isCashEquivalent = account.getBoolean("iscashequivalent");
				// A cash-type row adds only to the cash sums, even if it also carries a main item.
				if (isCash || isBank || isCashEquivalent) {
					// 标准币借方合计金额
					cfTallySum = cfTallySum.add(row.getBigDecimal("standardamount"));
					// 标准币贷方合计金额
					cfLoanSum = cfLoanSum.add(row.getBigDecimal("loanstanamount"));
				} else {
					DynamicObject maincfItem = row.getDynamicObject("maincfitem");
					if (maincfItem != null) {
						// 方向
						String direction = maincfItem.getString("direction");
						BigDecimal maincfAmount = row.getBigDecimal("maincfamount");
						if ("o".equals(direction)) {
							// 支出取负数
							maincfAmount = maincfAmount.negate();
						}
						// 主表项目金额合计
						maincfAmountSum = maincfAmountSum.add(maincfAmount);
					}
				}
			}
		}
		// 与“主表项目金额”相等
		BigDecimal cfSum = cfTallySum.subtract(cfLoanSum);
		// Example: a cash row with debit 1000 and credit 0 gives a net of 1000. A non-cash row
		// with a 600 inflow item leaves 400, which is reported as the unassigned amount. The
		// message ends with CRLF so later messages start on a new line.
		if (cfSum.subtract(maincfAmountSum).compareTo(BigDecimal.ZERO) != 0) {
			errorMsg.append(String.format(ResManager.loadKDString("现金流量科目的金额未全部指定现金流量项目，未指定金额为“%s”。",
					"ManualTallyBillSubmitValidator_5", "fi-fr-opplugin", new Object[0]),
					(cfSum.subtract(maincfAmountSum).abs()))).append("\r\n");
		}
	}
	
	/**
	 * 启用现金流量原币时，按币种校验：主表项目原币金额合计 = 现金类会计科目原币金额合计
	 *
	 * @param errorMsg
	 * @param dataEntity
	 */
	private void verifyMaincfOriAmount(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// Like the standard-currency check, this runs only when some row has a main item.
		boolean flag = hasMaincfItem(dataEntity);
		if (flag) {
			verigyMaincfOriAmountAction(errorMsg, dataEntity);
		}
	}

	private void verigyMaincfOriAmountAction(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		// May throw if the cash-flow currency setting changed after editing; if the setting is
		// off, nothing is checked.
		boolean enableCashFlowCurrency = enableCashFlowCurrency(dataEntity);
		// 未启用现金流量原币
		if (!enableCashFlowCurrency) {
			return;
		}
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		// 按币种分组汇总
		Map<Long, BigDecimal> currencyOriAmountMap = new HashMap<>();
		// Both maps are keyed by the row's cuscurrency id. Rows lacking an account or a currency
		// are not counted on either side.
		Map<Long, BigDecimal> currencyMaincfOriAmountMap = new HashMap<>();
		Map<Long, DynamicObject> currencyMap = new HashMap<>();
		for (DynamicObject row : tallyEntries) {
			// 会计科目
			DynamicObject account = row.getDynamicObject("account");
			// 原币币种
			DynamicObject cusCurrency = row.getDynamicObject("cuscurrency");
			if (account != null && cusCurrency != null) {
				Long currencyId = cusCurrency.getLong("id");
				// Every currency seen is recorded, even one that appears on only one side, so a
				// currency with cash amounts but no main items is still compared.
				if (!currencyMap.containsKey(currencyId)) {
					currencyMap.put(currencyId, cusCurrency);
				}
				boolean isCash = account.getBoolean("iscash");
				boolean isBank = account.getBoolean("isbank");
				boolean isCashEquivalent = account.getBoolean("iscashequivalent");
				if (isCash || isBank || isCashEquivalent) {
					// 原币金额
					BigDecimal oriAmount = row.getBigDecimal("oriamount");
					if (!currencyOriAmountMap.containsKey(currencyId)) {
						currencyOriAmountMap.put(currencyId, BigDecimal.ZERO);
					}
					BigDecimal oriAmountSum = currencyOriAmountMap.get(currencyId);
					oriAmountSum = oriAmountSum.add(oriAmount);
					currencyOriAmountMap.put(currencyId, oriAmountSum);
				} else {
					DynamicObject maincfItem = row.getDynamicObject("maincfitem");
					if (maincfItem != null) {
						// 方向
						String direction = maincfItem.getString("direction");
						BigDecimal maincfOriAmount = row.getBigDecimal("maincforiamount");
						if ("o".equals(direction)) {
							// 支出取负数
							maincfOriAmount = maincfOriAmount.negate();
						}
						if (!currencyMaincfOriAmountMap.containsKey(currencyId)) {
							currencyMaincfOriAmountMap.put(currencyId, BigDecimal.ZERO);
						}
						// 主表项目原币金额合计
						BigDecimal maincfOriAmountSum = currencyMaincfOriAmountMap.get(currencyId);
						maincfOriAmountSum = maincfOriAmountSum.add(maincfOriAmount);
						currencyMaincfOriAmountMap.put(currencyId, maincfOriAmountSum);
					}
				}
			}
		}
		if (!currencyMap.isEmpty()) {
			for (Map.Entry<Long, DynamicObject> entry : currencyMap.entrySet()) {
				Long currencyId = entry.getKey();
				DynamicObject currency = currencyMap.get(currencyId);
				// 此币种对应原币合计金额
				BigDecimal oriAmountSum = currencyOriAmountMap.get(currencyId) == null ? BigDecimal.ZERO : currencyOriAmountMap.get(currencyId);
				// 此币种对应主表项目原币合计金额
				BigDecimal maincfOriAmountSum = currencyMaincfOriAmountMap.get(currencyId) == null ? BigDecimal.ZERO : currencyMaincfOriAmountMap.get(currencyId);
				// 两个值不相等即存在未指定的主表项目原币金额
				BigDecimal unSpecAmount = oriAmountSum.subtract(maincfOriAmountSum);
				// Each unbalanced currency appends its own line, so several currencies can be
				// reported at once.
				if (unSpecAmount.compareTo(BigDecimal.ZERO) != 0) {
					errorMsg.append(String.format(
							ResManager.loadKDString(
									"主表项目原币金额指定不平衡，原币币种：%1$s，现金类科目原币金额合计：%2$s，已指定金额合计：%3$s，剩余未指定金额：%4$s。",
									"ManualTallyBillSubmitValidator_25", "fi-fr-opplugin", new Object[0]),
							currency.getString("name"), oriAmountSum, maincfOriAmountSum, unSpecAmount.abs()))
									.append("\r\n");
				}
			}
		}
	}

	/**
	 * 按组织的主表项目参数校验主表项目是否指定
	 *
	 * paraValue=1 业务指定
	 * paraValue=2 逐行指定
	 *
	 * @param errorMsg
	 * @param dataEntity
	 */
	private void verifyMaincfItem(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// The parameter is scoped to the tally company's org; the application id is passed as is.
		AppParam param = new AppParam("83bfebc8000017ac",
				((DynamicObject) dataEntity.getValue("tallycompany")).getLong("id"));
		String paramStr = null;
		Object checkMaincf = SystemParamServiceHelper.loadAppParameterFromCache(param, "checkmaincf");
		// 参数值可能为字符串，也可能为布尔值
		try {
			// A String or null value passes the cast. A Boolean value makes the cast throw, and
			// the catch branch then runs the specified check when the value is true.
			paramStr = (String) checkMaincf;
		} catch (Exception e) {
			if ((boolean) checkMaincf) {
				verifyMaincfItemAction(errorMsg, dataEntity);
			}
		}
		// 启用现金流量原币时校验现金流量币种
		if (enableCashFlowCurrency(dataEntity)) {
			// The cash-flow currency check runs whatever checkmaincf holds, and
			// enableCashFlowCurrency may throw here.
			verifyCashFlowCurrencyFileds(errorMsg, dataEntity);
		}
		if (StringUtils.isNotBlank(paramStr)) {
			// 业务指定 1，逐行指定 2
			if ("1".equals(checkMaincf) || "2".equals(checkMaincf)) {
				verifyMaincfItemAction(errorMsg, dataEntity);
			}
		}
	}

	/**
	 * 校验现金流量原币字段
	 * @param errorMsg
	 * @param dataEntity
	 */
	private void verifyCashFlowCurrencyFileds(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		// Unlike most checks, this one does not stop at the first failure; every non-cash row
		// lacking a cash-flow currency adds its own message.
		for (int i = 0; i < tallyEntries.size(); i++) {
			DynamicObject row = tallyEntries.get(i);
			// 是否现金类科目
			boolean isCashAccount = ManualTallyBillHelper.isCashAccount(row);
			// 不是现金类科目时需要判断
			if (!isCashAccount) {
				DynamicObject cashflowCurrency = row.getDynamicObject("cashflowcurrency");
				// 现金流量币种为空，报错
				if (cashflowCurrency == null) {
					errorMsg.append(String.format(
							ResManager.loadKDString("第%s行现金流量币种不可为空。",
									"ManualTallyBillSubmitValidator_24", "fi-fr-opplugin", new Object[0]),
							(i + 1)));
				}
			}
		}
	}

	private void verifyMaincfItemAction(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		// 是否存在现金科目
		boolean exist = false;
		// The check only applies when at least one row has a cash, bank or cash-equivalent
		// account; rows without an account are skipped.
		for (DynamicObject row : tallyEntries) {
			// 会计科目
			DynamicObject account = row.getDynamicObject("account");
			if (account == null) {
				continue;
			}
			boolean isCash = account.getBoolean("iscash");
			boolean isBank = account.getBoolean("isbank");
			boolean isCashEquivalent = account.getBoolean("iscashequivalent");
			if (isCash || isBank || isCashEquivalent) {
				exist = true;
				break;
			}
		}
		// 存在现金科目时校验非现金类科目是否填写主表项目，全部未填写时，提示错误信息
		if (exist) {
			// 非现金类科目个数
			int nonCashAccountCount = 0;
			// 非现金类科目中已指定主表项目的个数
			int notNullMaincfItemCount = 0;
			// Counts non-cash rows and how many of them carry a main item. It fails only when
			// there are non-cash rows and none has one; for example, 3 non-cash rows with 1 item
			// pass.
			for (int i = 0; i < tallyEntries.size(); i++) {
				DynamicObject row = tallyEntries.get(i);
				// 会计科目
				DynamicObject account = row.getDynamicObject("account");
				if (account != null) {
					boolean isCash = account.getBoolean("iscash");
					boolean isBank = account.getBoolean("isbank");
					boolean isCashEquivalent = account.getBoolean("iscashequivalent");
					if (isCash || isBank || isCashEquivalent) {
						continue;
					} else {
						nonCashAccountCount++;
						// 主表项目
						DynamicObject maincfItem = row.getDynamicObject("maincfitem");
						if (maincfItem != null) {
							notNullMaincfItemCount++;
						}
					}
				}
			}
			// 非现金类科目数量大于0，且都未指定主表项目
			if (nonCashAccountCount > 0 && notNullMaincfItemCount == 0) {
				// 未指定主表项目异常信息
				errorMsg.append(ResManager.loadKDString("主表项目未指定。",
						"ManualTallyBillSubmitValidator_16", "fi-fr-opplugin", new Object[0]));
				return;
			}
		}
	}

	/**
	 * 明细行科目方向控制校验
	 *
	 * @param errorMsg
	 * @param dataEntity
	 * @param accountDirections
	 */
	private void verifyAccountDirection(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
			Map<Long, Integer> accountDirections) {
		if (errorMsg.length() > 0) {
			// 如果前面已经校验失败，则后续校验不需要执行，直接退出
			return;
		}
		// 单据实体
		DynamicObject dynObj = dataEntity.getDataEntity();
		// 单据分录
		DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject dyo = entrys.get(i);
			// 会计科目
			DynamicObject account = dyo.getDynamicObject("account");
			if (account != null) {
				Long accountId = (Long) account.getPkValue();
				String accountNum = account.getString("number");
				// Accounts missing from the direction map default to no control.
				int direction = ACCOUNT_DIRECTION_NOCONTROL;
				if (accountDirections.get(accountId) != null) {
					direction = accountDirections.get(accountId);
				}
				if (ACCOUNT_DIRECTION_NOCONTROL != direction) {
					// A debit-controlled account must have zero standard credit. For example,
					// credit 50 on row 2 reports row 2 with the account number and "debit".
					if (ACCOUNT_DIRECTION_DEBIT == direction) {
						BigDecimal loanAmount = (BigDecimal) dyo.get("loanstanamount");
						if (loanAmount.compareTo(BigDecimal.ZERO) != 0) {
							String message = String.format(
									ResManager.loadKDString("记账明细第%1$s行，科目“%2$s”：方向控制为“%3$s”。",
											"ManualTallyBillSubmitValidator_19", "fi-fr-opplugin", new Object[0]),
									(i + 1), accountNum,
									ResManager.loadKDString("借方", "ManualTallyBillSubmitValidator_17",
											"fi-fr-opplugin", new Object[0]));
							errorMsg.append(message);
							return;
						}
					}
					// A credit-controlled account must have zero standard debit; the first
					// offending row ends the check.
					if (ACCOUNT_DIRECTION_CREDIT == direction) {
						BigDecimal lendAmount = (BigDecimal) dyo.get("standardamount");
						if (lendAmount.compareTo(BigDecimal.ZERO) != 0) {
							String message = String.format(
									ResManager.loadKDString("记账明细第%1$s行，科目“%2$s”：方向控制为“%3$s”。",
											"ManualTallyBillSubmitValidator_19", "fi-fr-opplugin", new Object[0]),
									(i + 1), accountNum,
									ResManager.loadKDString("贷方", "ManualTallyBillSubmitValidator_18",
											"fi-fr-opplugin", new Object[0]));

							errorMsg.append(message);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * 账簿版本转换，按当前期间科目表重新匹配科目，并重建核算维度子分录
	 *
	 * @param dataEntities
	 */
	public void versionChange(ExtendedDataEntity[] dataEntities) {
		// 组织ids
		Set<Long> companyIds = new HashSet<Long>(256);
		// 单据id对应的科目表id
		Map<Long, Long> accountTableIdMap = new HashMap<>(256);
		// The first pass resolves the current period's account table for each bill from org, book
		// and period; a result of 0 throws because the book has no account table configured.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			long id = bill.getLong("id");
			DynamicObject period = (DynamicObject) bill.get("period");
			DynamicObject accountBook = (DynamicObject) bill.get("accountbook");
			DynamicObject tallyCompany = (DynamicObject) bill.get("tallycompany");
			if (null == period || null == accountBook || null == tallyCompany) {
				// 没有期间、账簿、组织值，不做转换
				continue;
			}
			Long periodId = period.getLong("id");
			long bookTypeId = accountBook.getLong("id");
			long companyId = tallyCompany.getLong("id");
			Long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(companyId, bookTypeId, periodId);
			if (accountTableId == 0L) {
				throw new KDBizException(ResManager.loadKDString("请先在会计账簿配置科目表。",
						"ManaulTallyListPlugin_12", "fi-fr-formplugin", new Object[0]));
			}
			companyIds.add(companyId);
			// The account table is keyed by bill id so the second pass can build the
			// "tableId_number" lookup key.
			accountTableIdMap.put(id, accountTableId);
		}
		if (companyIds.isEmpty()) {
			return;
		}
		// 科目表ids
		Set<Long> accountTableIds = new HashSet<>(accountTableIdMap.values());
		// 在循环外批量查询科目
		List<ManualTallyBillSubmitAccountDTO> accountList = batchGetAcctID(accountTableIds, companyIds);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bill = dataEntity.getDataEntity();
			if (!accountTableIdMap.containsKey(bill.getLong("id"))) {
				continue;
			}

			// The clone is read later as the source of each row's previous dimension rows, indexed
			// by row position, because the live sub-entries are cleared below.
			CloneUtils cloneUtils = new CloneUtils(false, true);
			DynamicObject dynamicObjectNew = (DynamicObject) cloneUtils.clone(bill);

			DynamicObject period = (DynamicObject) bill.get("period");
			Date periodEndDate = period.getDate("enddate");
			DynamicObjectCollection oldTallyEntry = dynamicObjectNew.getDynamicObjectCollection(ENTRY_TALLY);
			DynamicObjectCollection tallyEntry = bill.getDynamicObjectCollection(ENTRY_TALLY);
			// Maps each row index to its previous dimension rows; rows that had none are left out.
			Map<Integer, DynamicObjectCollection> asstactentryMap = new HashMap<>(16);
			if (null != oldTallyEntry && oldTallyEntry.size() > 0) {
				for (int i = 0; i < oldTallyEntry.size(); i++) {
					DynamicObject object = oldTallyEntry.get(i);
					DynamicObjectCollection asstactentry = object.getDynamicObjectCollection(ENTRY_ASSTACT);
					if (null != asstactentry && asstactentry.size() > 0) {
						asstactentryMap.put(i, asstactentry);
					}
				}
			}
			if (tallyEntry != null) {
				// 获取记账明细中的科目编码
				Set<String> accountNums = tallyEntry.stream()
						.map(tallyRow -> tallyRow.getDynamicObject("account")).filter(Objects::nonNull)
						.map(accountObj -> accountObj.getString("number")).collect(Collectors.toSet());
				// key为科目表id_科目编码，value为科目主键id
				Map<String, Long> acctID = getBatchGetAcctIDMap(accountList, accountNums, periodEndDate);
				// 根据bill id 得到科目表id
				long id = bill.getLong("id");
				Long accountTableId = accountTableIdMap.get(id);
				for (int i = 0; i < tallyEntry.size(); i++) {
					// 每一条分录
					DynamicObject entryRow = tallyEntry.get(i);
					// 每一行对应的科目
					DynamicObject hisAccount = entryRow.getDynamicObject("account");
					if (hisAccount != null) {
						String hisAccountNum = hisAccount.getString("number");
						String hisAccountNumNew = accountTableId + "_" + hisAccountNum;
						Long newAccountId = acctID.getOrDefault(hisAccountNumNew, 0L);
						// A row whose account number has no valid leaf version in this table
						// throws, aborting the batch.
						if (!acctID.containsKey(hisAccountNumNew)) {
							String msg = String.format(ResManager.loadKDString(
									"该组织下找不到编码为：%s的科目数据，或该科目不是明细科目。",
									"ManaulTallyListPlugin_13", "fi-fr-formplugin", new Object[0]), hisAccountNum);
							throw new KDBizException(msg);
						}
						// 按新科目id重新加载科目
						DynamicObject newAccount = BusinessDataServiceHelper
								.loadSingleFromCache(newAccountId, "bd_accountview");
						// 设置科目
						entryRow.set("account", newAccount);
						// 补充单位
						Long unitId = AccountBookUtil.getUnitIdBasedAccountSubject(newAccount);
						// The unit is set only when the new account yields a non-null, non-zero
						// unit id.
						if (unitId != null && !unitId.equals(0L)) {
							// 设置单位
							entryRow.set("unit", unitId);
						}

						// 获取科目对应的辅助核算类别
						DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(newAccountId);
						DynamicObjectCollection toBuildSubEntrys = entryRow
								.getDynamicObjectCollection(ENTRY_ASSTACT);
						// 先清空子分录，重新将该科目的子分录全部携入
						toBuildSubEntrys.clear();
						// 使用科目辅助核算类别构建核算子分录
						for (DynamicObject rowAssgrp : rowAssgrps) {
							// 核算项目类别
							DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
							DynamicObject newRow = toBuildSubEntrys.addNew();
							newRow.set("fieldname", assgrp);
							// 是否必录
							newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));
						}
					}
				}
				if (null == tallyEntry) {
					return;
				}
				if (null == asstactentryMap) {
					return;
				}
				// Restores values by matching each new dimension row to an old row of the same
				// fieldname_id, copying number, value_id and txtval from the first match. Example:
				// old rows A (value 5) and B, new rows A and C; A gets 5 and C stays empty, so the
				// required check may then fail.
				for (int i = 0; i < tallyEntry.size(); i++) {
					// 记账明细分录
					DynamicObject entry = tallyEntry.get(i);
					// 新明细分录辅助核算属性
					DynamicObjectCollection newAssgrps = entry
							.getDynamicObjectCollection(ENTRY_ASSTACT);
					// 旧明细分录辅助核算属性
					DynamicObjectCollection oldAssgrps = asstactentryMap.get(i);
					if (null == newAssgrps || null == oldAssgrps) {
						// 新旧任意一个明细分录辅助核算属性为空，则不再进行辅助核算值的处理
						continue;
					}
					for (int j = 0; j < newAssgrps.size(); j++) {
						DynamicObject newAssgrp = newAssgrps.get(j);
						if (null == newAssgrp) {
							// 新辅助核算属性为空，则不再进行辅助核算值的处理
							break;
						}
						Long filednameId = newAssgrp.getLong("fieldname_id");
						for (DynamicObject assgrp : oldAssgrps) {
							// 如果核算类别相同，就把原值带过去,然后跳出内循环
							if (!assgrp.get("fieldname_id").equals(filednameId)) {
								continue;
							}
							Object number = assgrp.get("number");
							newAssgrp.set("number", number);
							// 辅助核算值
							Object value = assgrp.get("value_id");
							newAssgrp.set("value_id", value);
							// 文本类型值
							Object txtval = assgrp.get("txtval");
							newAssgrp.set("txtval", txtval);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 科目表所有启用明细科目的code
	 *
	 * @param accountTableId
	 * @return
	 */
	@SuppressWarnings("unused")
	private Map<String, Long> getAcctID(Long accountTableId, Collection<String> acct_nums, Long orgId,
			Date periodEndDate) {
		// 组织的基础资料过滤条件
		QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
		QFilter filter1 = new QFilter("enable", "=", "1");
		// 科目编码在需要查询的列表里
		QFilter filter2 = new QFilter("number", "in", acct_nums);
		// 科目版本的有效期间包含期间结束日期
		QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate);
		dateFilter.and(new QFilter("enddate", ">=", periodEndDate));
		QFilter[] filters = new QFilter[] { new QFilter("accounttable", "=", accountTableId), filter, filter1, filter2,
				new QFilter("isleaf", "=", "1"), dateFilter };
		Map<String, Long> acct = new HashMap<String, Long>(16);
		Map<Object, DynamicObject> bd_accountview = BusinessDataServiceHelper.loadFromCache("bd_accountview",
				"id, number", filters);
		for (Map.Entry<Object, DynamicObject> accountEntry : bd_accountview.entrySet()) {
			DynamicObject accountView = accountEntry.getValue();
			acct.put(accountView.getString("number"), accountView.getLong("id"));
		}
		return acct;
	}

	/**
	 * 批量查询科目表下所有启用、已审核的明细科目
	 * 
	 * @param accountTableIds
	 * @param orgIds
	 * @return
	 */
	private List<ManualTallyBillSubmitAccountDTO> batchGetAcctID(Collection<Long> accountTableIds, Set<Long> orgIds) {

		// Only enabled, audited (status "C"), leaf accounts from the given tables are returned.
		QFilter enableFilter = new QFilter("enable", "=", "1");
		// 科目必须是已审核的
		QFilter statusFilter = new QFilter("status", "=", "C");
		// 科目必须是明细科目
		QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
		// 选择的科目表采用IN的方式，可以降低查询实体的次数
		QFilter actTableFilter = new QFilter("accounttable", "in", accountTableIds);

		List<QFilter> accountFilters = new ArrayList<>();
		accountFilters.add(actTableFilter);
		accountFilters.add(isLeafFilter);
		accountFilters.add(statusFilter);
		accountFilters.add(enableFilter);
		List<ManualTallyBillSubmitAccountDTO> accountList = new ArrayList<>(16);
		// try-with-resources closes the DataSet once all rows have been copied into DTOs.
		try (DataSet dataSet = queryAccountIdsByOrgs(accountFilters, orgIds,
				"id, number,accounttable,startdate,enddate")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// Each DTO keeps the validity dates so that getBatchGetAcctIDMap can choose the
				// version valid for each bill's period.
				ManualTallyBillSubmitAccountDTO account = new ManualTallyBillSubmitAccountDTO();
				account.setId(row.getLong("id"));
				account.setNumber(row.getString("number"));
				account.setAccountTableId(row.getLong("accounttable"));
				account.setStartDate(row.getDate("startdate"));
				account.setEndDate(row.getDate("enddate"));
				accountList.add(account);
			}
		}
		return accountList;
	}

	private Map<String, Long> getBatchGetAcctIDMap(List<ManualTallyBillSubmitAccountDTO> accountList,
			Set<String> accountNums, Date periodEndDate) {
		Map<String, Long> acct = new HashMap<>(16);
		// 筛选编码匹配且有效期包含期间结束日期的科目
		if (!accountList.isEmpty()) {
			for (ManualTallyBillSubmitAccountDTO dto : accountList) {
				Date startDate = dto.getStartDate();
				Date endDate = dto.getEndDate();
				// Both bounds are inclusive. If two rows with the same table and number both cover
				// the date, the one later in the list wins.
				if (accountNums.contains(dto.getNumber()) && periodEndDate.compareTo(startDate) >= 0
						&& periodEndDate.compareTo(endDate) <= 0) {
					acct.put(dto.getAccountTableId() + "_" + dto.getNumber(), dto.getId());
				}
			}
		}
		return acct;
	}

	/**
	 * 科目带入的核算维度分录
	 *
	 * @param accountId
	 * @return
	 */
	private DynamicObjectCollection getAssgrpTypeIdsFromAccount(long accountId) {
		// An id of 0 yields an empty collection without any lookup.
		if (accountId == 0) {
			return new DynamicObjectCollection();
		}
		// The key combines the class name and the account id, so rows that share an account within
		// the same thread load its check items only once.
		String threadCacheKey = this.getClass().getName() + accountId;
		return (DynamicObjectCollection) ThreadCache.get(threadCacheKey, () -> {
			DynamicObject accountFromDb = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
					"checkitementry.asstactitem, checkitementry.isrequire",
					new QFilter("id", "=", Long.valueOf(accountId)).toArray());
			return accountFromDb.getDynamicObjectCollection("checkitementry");
		});
	}

	private Map<String, Map<Date, DynamicObject[]>> getPeriodByDateGrroup(Map<String, Set<Date>> bookInfoTobookdate,
			Map<String, Map<String, Object>> allbookInfo) {
		Map<String, Map<Date, DynamicObject[]>> periodsByGroup = new HashMap<>(50);
		for (Map.Entry<String, Set<Date>> entry : bookInfoTobookdate.entrySet()) {
			Map<Date, DynamicObject[]> bookdateToPeriods = new HashMap<>(50);
			String uniqueId = entry.getKey();
			Set<Date> bookdates = entry.getValue();
			Map<String, Object> bookInfo = allbookInfo.get("bookInfo");
			Object periodType = bookInfo.get(uniqueId);
			Map<String, Object> dateInfo = allbookInfo.get("dateInfo");
			Object beginDate = dateInfo.get(uniqueId);
			// Periods are looked up only when both period type and begin date are known. Otherwise
			// an empty map is still stored, so verifyPeriod always finds an entry per key.
			if (null != periodType && null != beginDate) {
				for (Date bookdate : bookdates) {
					// Each book date maps to the period rows (id and enddate) returned for that
					// period type from the begin date.
					DynamicObject[] periods = PeriodUtil.getPeriodByDate(bookdate, (Date) beginDate, "id,enddate",
							(Long) periodType);
					bookdateToPeriods.put(bookdate, periods);
				}
				periodsByGroup.put(uniqueId, bookdateToPeriods);
			} else {
				periodsByGroup.put(uniqueId, bookdateToPeriods);
			}
		}
		return periodsByGroup;
	}

	/**
	 * <h1>科目过滤查询逻辑</h1>
	 * <ul>
	 * <li>1.ctrlstrategy=5 - 全局共享数据</li>
	 * <li>2.ctrlstrategy=7,createorg in 指定组织 - 私有数据</li>
	 * <li>3.ctrlstrategy in (1,2,3,4,6)，查询t_bd_account_u使用组织在指定组织中的数据 - 分配数据</li>
	 * </ul>
	 *
	 * @param accountFilters
	 * @param orgIds
	 * @param selectFields
	 * @return
	 */
	private static DataSet queryAccountIdsByOrgs(List<QFilter> accountFilters, Set<Long> orgIds, String selectFields) {
		// Both arguments are required; an empty list or set throws.
		if (CollectionUtils.isEmpty(accountFilters)) {
			throw new KDBizException("param accountFilter is empty");
		}
		if (CollectionUtils.isEmpty(orgIds)) {
			throw new KDBizException("param orgIds is empty");
		}
		// 初始化为空的DataSet
		DataSet allDs = QueryServiceHelper.queryDataSet("AccountQueryServiceImpl.queryAccountIdsByOrgs",
				"bd_accountview", selectFields, QFilter.of("1!=1").toArray(), null);
		// (1)判断是否有全局共享数据
		// 有则一次性获取全局共享数据
		boolean hasGlobalShareData = isHasGlobalShareData();
		// allDs starts as an always-empty result from the "1!=1" filter. When globally shared
		// accounts exist, it is closed and the share query replaces it.
		if (hasGlobalShareData) {
			allDs.close();
			// ctrlstrategy=5
			List<QFilter> shareFilters = new ArrayList<>(accountFilters);
			// add ctrlstrategy
			shareFilters.add(new QFilter("ctrlstrategy", "=", '5'));
			allDs = QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview", selectFields,
					shareFilters.toArray(new QFilter[shareFilters.size()]), null);
		}
		// (2)查询组织内私有数据
		boolean hasPrivateData = isHasPrivateData();
		if (hasPrivateData) {
			// 查询私有数据
			List<DataSet> privateDsList = Lists.partition(new ArrayList<Long>(orgIds), 1999).stream().map(orgSubList -> {
				List<QFilter> privateFilters = new ArrayList<QFilter>(accountFilters);
				privateFilters.add(new QFilter("createorg", "in", orgSubList));
				privateFilters.add(new QFilter("ctrlstrategy", "=", '7'));
				return QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview", selectFields,
						privateFilters.toArray(new QFilter[privateFilters.size()]), null);
			}).collect(Collectors.toList());
			// Chunk results are unioned onto a non-empty allDs, or else folded together one by
			// one.
			if (allDs != null && !allDs.isEmpty()) {
				allDs = allDs.union(privateDsList.toArray(new DataSet[0]));
			} else {
				for (DataSet dataSet : privateDsList) {
					allDs = Objects.isNull(allDs) ? dataSet : allDs.union(dataSet);
				}
			}
		}
		// (3)分配数据
		List<QFilter> otherFilters = new ArrayList<>(accountFilters);
		// Assigned accounts are those with control strategies 1, 2, 3, 4 or 6, filtered by the
		// orgs that use them.
		otherFilters.add(new QFilter("ctrlstrategy", "in", new String[] { "1", "2", "3", "4", "6" }));
		// sql查询
		List<DataSet> assignDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream()
				.map(orgSubList -> {
					List<QFilter> assignFilters = new ArrayList<>(otherFilters);
					// Builds one placeholder per org in the chunk; for example, 3 orgs give "in
					// (?,?,?)", bound to the chunk's ids.
					StringBuilder joinSQL = new StringBuilder(
							"inner join t_bd_account_u u on u.fdataid = bd_accountview.fid and u.fuseorgid in (");
					for (int i = 0; i < orgSubList.size(); i++) {
						joinSQL.append((i > 0) ? ",?" : "?");
					}
					joinSQL.append(") ");
					QFilter useOrgFilter = QFilter.joinSQL("bd_accountview", joinSQL.toString(),
							orgSubList.toArray(new Object[0]));
					// add use org
					assignFilters.add(useOrgFilter);
					return QueryServiceHelper.queryDataSet("query_assign_account", "bd_accountview", selectFields,
							assignFilters.toArray(new QFilter[assignFilters.size()]), null);
				})
				.collect(Collectors.toList());
		// Assigned results are combined with the earlier data the same way as the private ones.
		if (allDs != null && !allDs.isEmpty()) {
			allDs = allDs.union(assignDsList.toArray(new DataSet[0]));
		} else {
			for (DataSet dataSet : assignDsList) {
				allDs = Objects.isNull(allDs) ? dataSet : allDs.union(dataSet);
			}
		}
		// 如果前面都没有查到数据，则返回空的DataSet
		if (allDs == null) {
			allDs = QueryServiceHelper.queryDataSet("query_assign_account", "bd_accountview", selectFields,
					QFilter.of("1!=1").toArray(), null);
		}
		return allDs;
	}

	/**
	 * 是否存在全局共享数据,缓存记录
	 * 
	 * @return
	 */
	private synchronized static boolean isHasGlobalShareData() {
		// The result of one exists query is cached in the entity local cache. The method is
		// synchronized on the class, so concurrent first callers do not each run the query.
		EntityLocalCacheService<Boolean> entityLocalCacheService = new EntityLocalCacheService<Boolean>(
				"bd_accountview");
		Boolean isHasGlobalShareData = entityLocalCacheService.get("hasGlobalShareData");
		if (isHasGlobalShareData == null) {
			isHasGlobalShareData = QueryServiceHelper.exists("bd_accountview",
					new QFilter[] { new QFilter("ctrlstrategy", "=", '5') });
			entityLocalCacheService.set("hasGlobalShareData", isHasGlobalShareData, 1);
		}
		return isHasGlobalShareData;
	}

	/**
	 * 查询是否存在私有数据,缓存记录
	 */
	private synchronized static boolean isHasPrivateData() {
		// Same caching pattern for private (strategy 7) accounts; it shares the class lock with
		// isHasGlobalShareData.
		EntityLocalCacheService<Boolean> entityLocalCacheService = new EntityLocalCacheService<Boolean>(
				"bd_accountview");
		Boolean isHasPrivateData = entityLocalCacheService.get("hasPrivateData");
		if (isHasPrivateData == null) {
			isHasPrivateData = QueryServiceHelper.exists("bd_accountview",
					new QFilter[] { new QFilter("ctrlstrategy", "=", '7') });
			entityLocalCacheService.set("hasPrivateData", isHasPrivateData, 1);
		}
		return isHasPrivateData;
	}

}
