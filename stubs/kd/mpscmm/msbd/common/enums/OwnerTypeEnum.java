// Stand-in for the owner type (the owner's entity) enum of the shared supply-chain base module: codes as stored on bills.
package kd.mpscmm.msbd.common.enums;

public enum OwnerTypeEnum {
    OWNERTYPE_ORG("bos_org"),
    OWNERTYPE_SUPPLIER("bd_supplier");

    private final String value;

    OwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
