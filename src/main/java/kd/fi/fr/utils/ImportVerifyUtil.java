/*
 * Verifies imported manual tally bills in three steps: mark every bill verified, run the submit
 * validator over the whole batch, then revert the mark on each bill that drew an error. Errors are
 * grouped by primary key in first-seen order. They become one line per failed bill in a summary
 * message, returned with the list of failed ids.
 */
package kd.fi.fr.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.fi.fr.opplugin.validator.ManualTallyBillSubmitValidator;

/**
 * 手工记账单导入数据校验
 */
public class ImportVerifyUtil {
    /**
     * 将单据标记为已校验并执行提交校验，未通过的单据恢复为未校验。
     *
     * @return failList：未通过单据的id；opMsg：校验结果说明
     */
    public static Map<String, Object> importDataVerify(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // The tag is set before validation, so bills reach the submit validator already tagged
            // Y; failing ones are reset to N below.
            bill.set("verifytag", "Y");
        }
        Map<Object, StringBuilder> messages = new LinkedHashMap<>(16);
        // 没有待校验单据时不执行提交校验（提交校验要求至少有一个核算组织）
        if (bills.length > 0) {
            ManualTallyBillSubmitValidator validator = new ManualTallyBillSubmitValidator();
            validator.setDataEntities(
                    Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
            validator.validate();
            for (ValidationErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                // Several errors for one bill are appended back to back with no separator.
                messages.computeIfAbsent(info.getPkValue(), k -> new StringBuilder()).append(info.getMessage());
            }
        }
        List<Long> failList = new ArrayList<>(messages.size());
        StringBuilder failMsg = new StringBuilder();
        for (DynamicObject bill : bills) {
            StringBuilder billMessage = messages.get(bill.getPkValue());
            if (billMessage != null) {
                bill.set("verifytag", "N");
                failList.add(bill.getLong("id"));
                failMsg.append('\n').append(bill.getString("billno")).append(": ").append(billMessage);
            }
        }
        // With 5 bills of which 2 fail, the counts are 3 and 2, followed by one line per failed
        // bill in the form billno: messages.
        String opMsg = String.format(ResManager.loadKDString("导入校验完成，通过%1$s张，未通过%2$s张。",
                "ImportVerifyUtil_0", "fi-fr-opplugin", new Object[0]), bills.length - failList.size(),
                failList.size()) + failMsg;
        Map<String, Object> result = new HashMap<>(2);
        result.put("failList", failList);
        result.put("opMsg", opMsg);
        return result;
    }
}
