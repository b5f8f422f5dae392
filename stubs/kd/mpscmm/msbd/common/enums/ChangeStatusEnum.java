// Stand-in for the bill change status enum of the shared supply-chain base module: codes as stored on bills.
package kd.mpscmm.msbd.common.enums;

public enum ChangeStatusEnum {
    UNCHANGE("A");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
