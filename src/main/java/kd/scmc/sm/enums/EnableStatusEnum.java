/*
 * Holds the stored code for the enabled state, the only value defined.
 */
package kd.scmc.sm.enums;

/**
 * 使用状态
 */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
