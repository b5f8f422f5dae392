/*
 * Maps line close states to their stored codes, A for open and B for closed.
 */
package kd.scmc.sm.enums;

/**
 * 行关闭状态
 */
public enum RowCloseStatusEnum {
    UNROWCLOSE("A"),
    ROWCLOSE("B");

    private final String value;

    RowCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
