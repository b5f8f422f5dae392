// Stand-in for the row terminate status enum of the shared supply-chain base module: codes as stored on bills.
package kd.mpscmm.msbd.common.enums;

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
