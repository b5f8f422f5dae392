/*
 * Maps product kinds on a line to their stored codes: standard goods, kit parent and kit child.
 */
package kd.scmc.sm.enums;

/**
 * 商品类型：标准商品、套件父件、套件子件
 */
public enum ProductTypeEnum {
    STANDARD("standard"),
    KITPARENT("kitparent"),
    KITCHILD("kitchild");

    private final String value;

    ProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
