// Stand-in for the payment mode enum of the shared supply-chain base module: codes as stored on bills.
package kd.mpscmm.msbd.common.enums;

public enum PayModeEnum {
    CREDIT("CREDIT");

    private final String value;

    PayModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
