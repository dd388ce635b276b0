/*
 * Verifies manually imported tally bills after the operation's transaction. Only bills flagged as
 * imported and still marked unverified ("N") are selected. If any selected bill has more tally
 * rows than the configured limit (50000 when the parameter is unset), one error listing those bill
 * numbers is reported and nothing is verified or saved. Otherwise the selected bills go through
 * ImportVerifyUtil. Bills it fails are dropped from both the save list and the success id list,
 * the rest are saved, and the tool's message is added to the validation errors.
 */
package kd.fi.fr.opplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.opplugin.validator.ManualTallyBillImportVerifyValidator;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.ImportVerifyUtil;

/**
 * 手工记账单导入校验
 */
public class ManualTallyBillImportVerifyPlugin extends AbstractOperationServicePlugIn {
    private static final String ENTRY_TALLY = "tallyentryentity";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Every field of the bill entity is loaded, because the import verification below works on
        // whole bills, including the tally entry rows.
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ManualTallyBillImportVerifyValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        List<DynamicObject> bills = new ArrayList<>(16);
        OperationResult operationResult = getOperationResult();
        ValidateResultCollection collection = operationResult.getValidateResult();
        List<ValidateResult> validateResults = collection.getValidateErrors();
        // Ids of bills that fail verification are removed from this list further down, which
        // shrinks the set reported as successfully imported.
        List<Object> successPkIds = operationResult.getSuccessPkIds();// 导入成功的单据
        final IParameterHelperService service =
            (IParameterHelperService)ServiceSvcFactory.getService(IParameterHelperService.class);
        // The limit is read from the parameter root org. A null value keeps the default, and a
        // non-null value is cast to Integer.
        final Object entryimportlimit = BaseDataHelper.getFrParam("entryimportlimit", service.getParamRootOrgId());
        int entryImportLimitedLines = 50000; // 默认记账明细行数上限
        if (entryimportlimit != null) {
            entryImportLimitedLines = (Integer)entryimportlimit;
        }
        StringBuilder validateMsg = new StringBuilder();

        for (DynamicObject bill : args.getDataEntities()) {
            boolean importTag = bill.getBoolean("importtag");
            String verifyTag = bill.getString("verifytag");
            // Bills that are not import-flagged, or whose verify tag is anything other than "N",
            // are neither verified nor saved here.
            if (importTag && "N".equals(verifyTag)) {
                bills.add(bill);
                DynamicObjectCollection tallyEntry = bill.getDynamicObjectCollection(ENTRY_TALLY);
                // The check uses a strict greater-than. With limit 50000, a bill with 50000 rows
                // passes, while one with 50001 rows adds a line "billno: message" to the report.
                if (tallyEntry != null && tallyEntry.size() > entryImportLimitedLines) {
                    String billNo = bill.getString("billno");
                    validateMsg.append(billNo).append(": ")
                        .append(String.format(ResManager.loadKDString("记账明细行数超出配置的限制数量:%s，请重新导入后再校验。",
                            "ManualTallyBillImportVerifyPlugin_0", "fi-fr-opplugin", new Object[0]), entryImportLimitedLines))
                        .append('\n');
                }
            }
        }
        // 如果行数超过配置的值，则不再进行校验
        if (StringUtils.isNotEmpty(validateMsg)) {
            ValidationErrorInfo info =
                new ValidationErrorInfo("", null, 0, 0, "errorcode_001", "", validateMsg.toString(), ErrorLevel.Error);
            ValidateResult validateResult = new ValidateResult();
            validateResult.addErrorInfo(info);
            validateResults.add(validateResult);
            return;
        }

        // 校验导入数据
        @SuppressWarnings("unchecked")
        Map<String, Object> resultMap =
            ImportVerifyUtil.importDataVerify(bills.toArray(new DynamicObject[0]));

        // failList holds bill ids, matched against each bill's "id" value and each success pk id
        // as Long. opMsg is the tool's summary text.
        List<Long> failList = (List<Long>)resultMap.get("failList");// 校验失败
        String opMsg = (String)resultMap.get("opMsg");
        if (failList != null && !failList.isEmpty()) {
            for (Iterator<DynamicObject> iterator = bills.iterator(); iterator.hasNext();) {
                DynamicObject bill = iterator.next();
                if (failList.contains(bill.getLong("id"))) {
                    iterator.remove();
                }
            }
            for (Iterator<Object> iterator = successPkIds.iterator(); iterator.hasNext();) {
                Long id = (Long)iterator.next();
                if (failList.contains(id)) {
                    iterator.remove();
                }
            }
        }
        // 保存校验结果
        SaveServiceHelper.save(bills.toArray(new DynamicObject[] {}));
        // The verification message is added as an error-level entry unconditionally, even when
        // failList is empty.
        ValidationErrorInfo info =
            new ValidationErrorInfo("", null, 0, 0, "errorcode_001", "", opMsg, ErrorLevel.Error);
        ValidateResult validateResult = new ValidateResult();
        validateResult.addErrorInfo(info);
        validateResults.add(validateResult);
    }
}
