/*
 * Maps bill workflow states to their stored codes: saved A, submitted B, audited C.
 */
package kd.scmc.sm.enums;

/**
 * 单据状态：暂存、已提交、已审核
 */
public enum StatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
