// Stand-in for the shared supply-chain base module's decimal helpers: blank means null or zero.
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalUtil {
    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal HUNDRED = new BigDecimal(100);

    public static boolean isBlank(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isNotBlank(BigDecimal value) {
        return !isBlank(value);
    }

    /** True for a value equal to zero at any scale (null is not zero). */
    public static boolean isZero(BigDecimal value) {
        return value != null && value.signum() == 0;
    }

    /** value / 100 at the scale (a percentage as a fraction); null gives zero. */
    public static BigDecimal div100(BigDecimal value, int scale, RoundingMode mode) {
        return value == null ? ZERO : value.divide(HUNDRED, scale, mode);
    }
}
