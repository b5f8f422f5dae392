// Stand-in for the kit transfer mode enum of the shared supply-chain base module: codes as stored on
// bills (A: the kit is passed on whole).
package kd.mpscmm.msbd.common.enums;

public enum KitTransferModelEnum {
    KIT("A");

    private final String value;

    KitTransferModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
