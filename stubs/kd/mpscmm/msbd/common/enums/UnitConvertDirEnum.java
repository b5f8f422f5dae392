// Stand-in for the unit conversion direction enum of the shared supply-chain base module (the
// material field unitconvertdir): A stock unit to aux unit, B aux unit to stock unit, C both ways.
package kd.mpscmm.msbd.common.enums;

public enum UnitConvertDirEnum {
    UINV_U2ND("A"),
    U2ND_UINV("B"),
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
