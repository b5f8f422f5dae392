// Stand-in for the bill cancel status enum of the shared supply-chain base module: codes as stored on bills.
package kd.mpscmm.msbd.common.enums;

public enum BizCancelStatusEnum {
    UNCANCEL("A");

    private final String value;

    BizCancelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
