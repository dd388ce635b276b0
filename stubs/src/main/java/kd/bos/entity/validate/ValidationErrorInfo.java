/*
 * Stand-in for the host platform's ValidationErrorInfo: one message on a bill.
 */
package kd.bos.entity.validate;

public class ValidationErrorInfo {
    private final String billNo;
    private final Object pkValue;
    private final String message;
    private final ErrorLevel level;

    /**
     * This stub keeps only the bill number, pk, message and level and drops dataEntityIndex,
     * rowIndex, errorCode and title, which the platform class keeps.
     */
    public ValidationErrorInfo(String billNo, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.billNo = billNo;
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public String getBillNo() {
        return billNo;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
