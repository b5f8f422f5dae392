// Stand-in for the bill close status enum of the shared supply-chain base module: codes as stored on bills.
package kd.mpscmm.msbd.common.enums;

public enum BizCloseStatusEnum {
    UNCLOSE("A");

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
