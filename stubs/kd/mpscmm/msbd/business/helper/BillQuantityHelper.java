// Stand-in for the shared supply-chain base module's bill quantity helper: converts a quantity between
// units of a material as qty x numerator / denominator of MaterialHelper's conversion (state entity
// "bd_measureunitconv"), rounded once by the target unit ("bd_measureunits": precision,
// precisionaccount 2 down, 3 up, else half up).
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class BillQuantityHelper {

    /** The quantity in desUnit; 0 when a unit, the quantity or the conversion is missing. */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty,
            DynamicObject desUnit) {
        if (srcQty == null || srcUnit == null || desUnit == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal[] ratio = MaterialHelper.ratio(materialId, srcUnit, desUnit, true);
        if (ratio == null) {
            ratio = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ONE};
        }
        int precisionAccount = desUnit.getInt("precisionaccount");
        RoundingMode mode = precisionAccount == 2 ? RoundingMode.DOWN
                : precisionAccount == 3 ? RoundingMode.UP : RoundingMode.HALF_UP;
        return srcQty.multiply(ratio[0]).divide(ratio[1], desUnit.getInt("precision"), mode);
    }
}
