/*
 * Stand-in for the host platform's AbstractValidator: the host sets the bills, calls validate()
 * and reads the messages from getValidateResult().
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        DynamicObject bill = dataEntity.getDataEntity();
        // This stub always records data entity index and row index as 0, unlike the platform,
        // which takes both from the extended entity.
        validateResult.addErrorInfo(new ValidationErrorInfo(bill.getString("billno"), bill.getPkValue(), 0, 0,
                null, null, message, level));
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }
}
