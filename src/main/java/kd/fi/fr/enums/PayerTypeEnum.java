/*
 * Maps each payee kind to the entity name of its base data, which getType returns.
 */
package kd.fi.fr.enums;

/**
 * 收款方类型，类型值为收款方基础资料的实体标识
 */
public enum PayerTypeEnum {
    CASORG("bos_org"), SUPPLIER("bd_supplier"), CUSTOMER("bd_customer");

    private final String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
