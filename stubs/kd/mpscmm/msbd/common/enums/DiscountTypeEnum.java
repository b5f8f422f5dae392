// Stand-in for the discount type enum of the shared supply-chain base module: codes as stored on bills.
package kd.mpscmm.msbd.common.enums;

public enum DiscountTypeEnum {
    NULL("NULL"),
    DISRATE("A"),
    UNITDIS("B"),
    FIXEDDIS("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
