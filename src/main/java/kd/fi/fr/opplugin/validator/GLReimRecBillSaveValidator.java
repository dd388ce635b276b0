/*
 * Save-time check for receipt bills. A bill with no settlement rows gets one error and is not
 * inspected further. Otherwise every row whose receipt amount equals zero is collected and
 * reported in a single message.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收款单保存校验：至少一行结算明细，且收款金额不能为0
 */
public class GLReimRecBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObjectCollection settleEntries = dataEntity.getDataEntity().getDynamicObjectCollection("settleentry");
            if (settleEntries.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请至少填写一行结算明细。",
                        "GLReimRecBillSaveValidator_0", "fi-fr-opplugin", new Object[0]));
                continue;
            }
            List<String> seqs = new ArrayList<>();
            for (DynamicObject row : settleEntries) {
                // compareTo is used rather than equals, so 0, 0.00 and 0.0000 all count as zero
                // whatever their scale; negative amounts pass.
                if (row.getBigDecimal("recamount").compareTo(BigDecimal.ZERO) == 0) {
                    // Seq values are later joined with commas, so zero amounts on rows 2 and 3
                    // give one message naming 2,3.
                    seqs.add(row.getString("seq"));
                }
            }
            if (!seqs.isEmpty()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("结算明细第%s行：收款金额不能为0。",
                        "GLReimRecBillSaveValidator_1", "fi-fr-opplugin", new Object[0]), String.join(",", seqs)));
            }
        }
    }
}
