/*
 * Converts an amount into base currency with the given rate and rounds it to the base-currency
 * precision.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;

/**
 * 金额计算帮助类
 */
public class AmountCalcHelper {

    /**
     * 按汇率折算本位币金额：间接汇率相除，直接汇率相乘，按本位币精度四舍五入。
     * 金额或汇率为空时为0；间接汇率为0时无法折算，也为0。
     */
    public static BigDecimal getCurAmountByRate(BigDecimal amount, BigDecimal exchangeRate, int precision,
            String exchangeType) {
        if (amount == null || exchangeRate == null) {
            return BigDecimal.ZERO.setScale(precision);
        }
        if (ExchangeTypeEnum.isIndirectRate(exchangeType)) {
            if (exchangeRate.signum() == 0) {
                return BigDecimal.ZERO.setScale(precision);
            }
            return amount.divide(exchangeRate, precision, RoundingMode.HALF_UP);
        }
        // Direct rate example: 100 × 7 at precision 2 gives 700.00; as an indirect rate 100 ÷ 7
        // gives 14.29.
        return amount.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
    }
}
