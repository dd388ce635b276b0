/*
 * Runs the save operation of a receipt bill. It loads the settlement, tally and department fields
 * that the steps below use, and it registers a save validator and a tally amount validator. Before
 * the transaction, the department on each bill is overwritten with the user's department. Inside
 * the transaction, each bill gets its payer account spaces trimmed, and every settlement row's
 * unpaid amount is reset to its received amount.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fr.helper.GLReimRecBillCommonHelper;
import kd.fi.fr.opplugin.validator.GLReimRecBillSaveValidator;
import kd.fi.fr.opplugin.validator.GLReimRecBillTallyAmtValidator;

/**
 * 收款单保存操作插件
 *
 */
public class GLReimRecBillSavePlugin extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(GLReimRecBillSavePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The settlement, department and tally keys listed here are the ones the helper and the
        // loops below read or write, so they must be loaded with the bill.
        List<String> fieldKeys = e.getFieldKeys();
        // 添加字段
        fieldKeys.add("resourcebillno");
        fieldKeys.add("tallyentry.id");
        fieldKeys.add("settleentry.id");
        fieldKeys.add("requestbilltype");
        fieldKeys.add("paytype");
        fieldKeys.add("tallyentry");
        fieldKeys.add("tallyentry.resourceentryid");
        fieldKeys.add("settleentry.payeraccount");
        fieldKeys.add("settleentry.seq");
        fieldKeys.add("userdept_id");
        fieldKeys.add("dept");
        fieldKeys.add("settleentry.unpayamt");
        fieldKeys.add("settleentry.recamount");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 保存校验
        e.addValidator(new GLReimRecBillSaveValidator());
        // 记账金额校验
        e.addValidator(new GLReimRecBillTallyAmtValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length <= 0) {
            return;
        }
        // 部门取自用户部门
        for (DynamicObject dataEntity : dataEntities) {
            // This runs on every save, so any department entered by hand is replaced by the user
            // department id. A null id is set as-is.
            Long userdept = dataEntity.getLong("userdept_id");
            dataEntity.set("dept", userdept);
        }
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
        for (DynamicObject dynamicObject : dataEntities) {
            // 去除账号前后空格
            GLReimRecBillCommonHelper.removePayerAccountSpace(dynamicObject);
            //设置结算分录中的未付金额
            DynamicObjectCollection plans = dynamicObject.getDynamicObjectCollection("settleentry");
            for (DynamicObject payPlan : plans) {
                // Unpaid amount is reset on every save rather than only on the first one. For
                // example, a row with recamount 1000 always ends with unpaid amount 1000, whatever
                // value it had before.
                payPlan.set("unpayamt", payPlan.get("recamount"));
            }
        }
    }

}
