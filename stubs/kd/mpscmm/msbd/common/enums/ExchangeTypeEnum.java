// Stand-in for the exchange rate quotation type enum of the shared supply-chain base module: "0" a
// direct rate (1 source = rate target: multiply), "1" an indirect rate (1 target = rate source: divide).
package kd.mpscmm.msbd.common.enums;

public enum ExchangeTypeEnum {
    DIRECT("0"),
    INDIRECT("1");

    private final String value;

    ExchangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isIndirectRate(String exchangeType) {
        return INDIRECT.value.equals(exchangeType);
    }
}
