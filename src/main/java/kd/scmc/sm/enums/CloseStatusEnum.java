/*
 * Maps bill close states to their stored codes, A for open and B for closed.
 */
package kd.scmc.sm.enums;

/**
 * 单据关闭状态
 */
public enum CloseStatusEnum {
    UNCLOSED("A"),
    CLOSED("B");

    private final String value;

    CloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
