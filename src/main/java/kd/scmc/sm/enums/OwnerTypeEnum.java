/*
 * Maps owner kinds to the name of the entity whose records hold the owner.
 */
package kd.scmc.sm.enums;

/**
 * 货主类型：值为货主所在的实体
 */
public enum OwnerTypeEnum {
    ORG("bos_org"),
    SUPPLIER("bd_supplier");

    private final String value;

    OwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
