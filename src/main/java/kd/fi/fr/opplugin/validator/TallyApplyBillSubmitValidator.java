/*
 * Runs submit checks on tally apply bills. The tally date and the organisation currency come
 * first, and if either is missing the bill gets one error and its rows are not checked. Each row
 * of tallyentryentity is then checked in order: the business date must be present and not later
 * than the tally date. When iscurrency is set, a currency is required, plus an exchange rate table
 * if it differs from the organisation currency. For reversal bills, the tally amount must not
 * share the sign of the unoffset amount. A failed date or currency check skips that row's later
 * checks. The 1-based counter i used in messages still advances for every row, and getTitle
 * supplies the bill kind named in reversal messages.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fr.enums.RequestBillTypeEnum;

public class TallyApplyBillSubmitValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(TallyApplyBillSubmitValidator.class);

    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            this.validateEntity(dataEntity);
        }

    }

    private void validateEntity(ExtendedDataEntity dataEntity) {
        Date tallyDate = (Date)dataEntity.getValue("tallydate");
        if (tallyDate == null) {
            this.addMessage(dataEntity, ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u8bb0\u8d26\u65e5\u671f\u201d\u3002", "TallyApplyBillSubmitValidator_1", "fi-fr-opplugin", new Object[0]), ErrorLevel.Error);
            // Returning here reports only the missing date, since every row compares against it.
            return;
        }
        Boolean isCurrency = (Boolean)dataEntity.getValue("iscurrency");
        DynamicObject orgCurrency = (DynamicObject)dataEntity.getValue("orgcurrency");
        if (orgCurrency == null) {
            this.addMessage(dataEntity, ResManager.loadKDString("\u7ec4\u7ec7\u672c\u4f4d\u5e01\u4e0d\u80fd\u4e3a\u7a7a\u3002", "TallyApplyBillSubmitValidator_4", "fi-fr-opplugin", new Object[0]), ErrorLevel.Error);
            return;
        }
        DynamicObjectCollection entrys = (DynamicObjectCollection)dataEntity.getValue("tallyentryentity");
        // Each branch increments i before continue, so i always matches the row's position.
        int i = 1;
        String requestbilltype = dataEntity.getValue("requestbilltype").toString();
        for (DynamicObject entry : entrys) {
            Date bizDate = entry.getDate("businessdate");
            if (bizDate == null) {
                this.addMessage(dataEntity, String.format(ResManager.loadKDString("\u8bb0\u8d26\u660e\u7ec6\u7b2c%s\u884c\uff0c\u8bf7\u586b\u5199\u4e1a\u52a1\u65e5\u671f\u3002", "TallyApplyBillSubmitValidator_2", "fi-fr-opplugin", new Object[0]), i), ErrorLevel.Error);
                ++i;
                continue;
            }

            // The comparison is strict, so a business date equal to the tally date passes.
            if (bizDate.after(tallyDate)) {
                this.addMessage(dataEntity, ResManager.loadKDString("\u4e1a\u52a1\u65e5\u671f\u4e0d\u80fd\u665a\u4e8e\u8bb0\u8d26\u65e5\u671f\u3002", "GlreimRecBillSubmitValidatorPlugin_1", "fi-fr-opplugin", new Object[0]), ErrorLevel.Error);
                ++i;
                continue;
            }

            // iscurrency turns on the per-row currency and exchange-rate-table checks.
            if (isCurrency) {
                DynamicObject entryCurrency = (DynamicObject)entry.get("entrycurrency");
                if (orgCurrency == null || entryCurrency == null) {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u8bb0\u8d26\u660e\u7ec6\u201d\u7b2c%s\u884c\uff1a\u201c\u5e01\u79cd\u201d\u3002", "TallyApplyBillSubmitValidator_5", "fi-fr-opplugin", new Object[0]), i), ErrorLevel.Error);
                    ++i;
                    continue;
                }

                // 外币分录需要填写汇率表
                if (orgCurrency.getLong("id") != entryCurrency.getLong("id")) {
                    DynamicObject exrateTableObj = (DynamicObject)entry.get("exratetable");
                    if (exrateTableObj == null) {
                        this.addMessage(dataEntity, String.format(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u8bb0\u8d26\u660e\u7ec6\u201d\u7b2c%s\u884c\uff1a\u201c\u6c47\u7387\u8868\u201d\u3002", "TallyApplyBillSubmitValidator_3", "fi-fr-opplugin", new Object[0]), i), ErrorLevel.Error);
                        ++i;
                        continue;
                    }
                }
            }

            // 冲销单据的记账金额方向须与原金额相反
            if ("2".equals(dataEntity.getValue("reversalmark").toString())) {
                BigDecimal unoffsetamount = entry.getBigDecimal("unoffsetamount");
                BigDecimal tallyamount = entry.getBigDecimal("tallyamount");
                // Both positive fails, and both negative fails in the next check. Zero on either
                // side passes. Example: unoffset 100 with tally 30 is reported, while tally -30
                // passes.
                if (unoffsetamount.compareTo(BigDecimal.ZERO) > 0 && tallyamount.compareTo(BigDecimal.ZERO) > 0) {
                    this.addMessage(dataEntity, ResManager.loadKDString("\u7b2c%1$s\u884c\uff0c\u539f%2$s\u8bb0\u8d26\u91d1\u989d\u4e3a\u6b63\uff0c\u51b2\u9500\u91d1\u989d\u4e0d\u5141\u8bb8\u4e3a\u6b63\u3002", "TallyBillSaveValidatorPlugin_1", "fi-fr-opplugin", new Object[]{i, this.getTitle(requestbilltype)}), ErrorLevel.Error);
                }

                if (unoffsetamount.compareTo(BigDecimal.ZERO) < 0 && tallyamount.compareTo(BigDecimal.ZERO) < 0) {
                    this.addMessage(dataEntity, ResManager.loadKDString("\u7b2c%1$s\u884c\uff0c\u539f%2$s\u8bb0\u8d26\u91d1\u989d\u4e3a\u8d1f\uff0c\u51b2\u9500\u91d1\u989d\u4e0d\u5141\u8bb8\u4e3a\u8d1f\u3002", "TallyBillSaveValidatorPlugin_2", "fi-fr-opplugin", new Object[]{i, this.getTitle(requestbilltype)}), ErrorLevel.Error);
                }
            }

            // Rows that pass every check advance the counter here.
            ++i;
        }
    }

    /**
     * Salary and insurance provisions share one title, tax provision gets another, and blank or
     * other types keep the general tally bill title.
     */
    private String getTitle(String requestbilltype) {
        String title = ResManager.loadKDString("\u603b\u8d26\u8bb0\u8d26\u5355", "TallyApplyBillPlugin_10", "fi-fr-formplugin", new Object[0]);
        if (StringUtils.isNotBlank(requestbilltype)) {
            if (!requestbilltype.equals(RequestBillTypeEnum.SALARYPROVISION.getValue()) && !requestbilltype.equals(RequestBillTypeEnum.INSURANCEPROVISION.getValue())) {
                if (requestbilltype.equals(RequestBillTypeEnum.TAXPROVISION.getValue())) {
                    title = ResManager.loadKDString("\u7a0e\u91d1\u8ba1\u63d0\u62a5\u8d26\u5355", "TallyApplyBillPlugin_12", "fi-fr-formplugin", new Object[0]);
                }
            } else {
                title = ResManager.loadKDString("\u85aa\u916c\u8ba1\u63d0\u62a5\u8d26\u5355", "TallyApplyBillPlugin_11", "fi-fr-formplugin", new Object[0]);
            }
        }

        return title;
    }
}
