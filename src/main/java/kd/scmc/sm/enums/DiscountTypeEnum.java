/*
 * Maps each discount method to the single-letter code stored on order lines.
 */
package kd.scmc.sm.enums;

/**
 * 折扣方式：折扣率(%)、单位折扣额、整行折扣额
 */
public enum DiscountTypeEnum {
    DISRATE("A"),
    UNITDIS("B"),
    FIXEDDIS("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
