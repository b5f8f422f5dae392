// Stand-in for the operator group type enum of the shared supply-chain base module: codes as stored on bills.
package kd.mpscmm.msbd.common.enums;

public enum OperatorGrpTypeEnum {
    SALEGRP("XSZ"),
    INVENTORYGRP("KCZ");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
