/*
 * Refuses import verification for any manual tally bill whose status code is not A, adding one
 * error per such bill with its bill number; the comparison is case-sensitive and a null status
 * also fails.
 */
package kd.fi.fr.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 导入校验：只有暂存状态（A）的单据才能执行导入校验
 */
public class ManualTallyBillImportVerifyValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            if (!"A".equals(dataEntity.getDataEntity().getString("billstatus"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据【%s】不是暂存状态，不能执行导入校验。",
                        "ManualTallyBillImportVerifyValidator_0", "fi-fr-opplugin", new Object[0]),
                        dataEntity.getDataEntity().getString("billno")));
            }
        }
    }
}
