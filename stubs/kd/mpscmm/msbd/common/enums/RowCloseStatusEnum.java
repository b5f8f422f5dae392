// Stand-in for the row close status enum of the shared supply-chain base module: codes as stored on bills.
package kd.mpscmm.msbd.common.enums;

public enum RowCloseStatusEnum {
    UNROWCLOSE("A");

    private final String value;

    RowCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
