/*
 * Stand-in for the host platform's ValidateResult: the messages of one validator.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

    public void addErrorInfo(ValidationErrorInfo info) {
        allErrorInfo.add(info);
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
