/*
 * Maps request bill kinds to the one-letter codes stored on bills; compare getValue against the
 * stored field, not the constant's name.
 */
package kd.fi.fr.enums;

/**
 * 申请单据类型，值为单据requestbilltype字段保存的编码
 */
public enum RequestBillTypeEnum {
    SALARYSUBSTITUTERECEIPTBILL("B"), FUNDSUBSTITUTERECEIPTBILL("C"), SALARYPROVISION("D"), INSURANCEPROVISION("E"),
    TAXPROVISION("F");

    private final String value;

    RequestBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
