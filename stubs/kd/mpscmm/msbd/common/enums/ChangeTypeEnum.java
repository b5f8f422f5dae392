// Stand-in for the row change type enum of the shared supply-chain base module: codes as stored on bills.
package kd.mpscmm.msbd.common.enums;

public enum ChangeTypeEnum {
    UPDATE("B"),
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
