/*
 * Checks that payee account numbers hold only ASCII letters, digits and hyphens. A single-payee
 * bill has its header account tested and gets at most one error. A multi-payee bill has every plan
 * row tested and gets one error that lists the failing row numbers joined by commas.
 */
package kd.fi.fr.opplugin.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 字符校验：收款账号只能包含字母、数字和“-”
 */
public class GLReimPayBillStringValidator extends AbstractValidator {
    /**
     * The star with matches() accepts an empty string and requires the whole value to fit, so
     * 6222-01 passes and 6222 01 fails on the space.
     */
    private static final Pattern ACCOUNT_PATTERN = Pattern.compile("[A-Za-z0-9-]*");

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!bill.getBoolean("ismultipayee")) {
                if (!isValidAccount(bill.getString("payeeaccount"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("收款账号只能包含字母、数字和“-”。",
                            "GLReimPayBillStringValidator_0", "fi-fr-opplugin", new Object[0]));
                }
                continue;
            }
            List<String> seqs = new ArrayList<>();
            for (DynamicObject plan : bill.getDynamicObjectCollection("paymentplan")) {
                if (!isValidAccount(plan.getString("mutilpayeeaccount"))) {
                    seqs.add(plan.getString("seq"));
                }
            }
            if (!seqs.isEmpty()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款计划第%s行：收款账号只能包含字母、数字和“-”。",
                        "GLReimPayBillStringValidator_1", "fi-fr-opplugin", new Object[0]), String.join(",", seqs)));
            }
        }
    }

    private boolean isValidAccount(String account) {
        // A null account counts as valid, which leaves emptiness to other checks.
        return account == null || ACCOUNT_PATTERN.matcher(account).matches();
    }
}
