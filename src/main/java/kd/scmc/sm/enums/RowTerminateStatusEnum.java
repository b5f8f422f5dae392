/*
 * Holds the stored code A for a line that has not been terminated.
 */
package kd.scmc.sm.enums;

/**
 * 行终止状态
 */
public enum RowTerminateStatusEnum {
    UNROWTERMINATE("A");

    private final String value;

    RowTerminateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
