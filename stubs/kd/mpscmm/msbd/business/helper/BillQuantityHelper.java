// Stand-in for the shared supply-chain base module's bill quantity helper: converts a quantity between
// units of a material (MaterialHelper.getMUConv over state entity "bd_measureunitconv") and rounds it
// by the target unit ("bd_measureunits": precision, precisionaccount 2 down, 3 up, else half up).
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
        BigDecimal rate = MaterialHelper.getMUConv(materialId, srcUnit, desUnit, true);
        int precisionAccount = desUnit.getInt("precisionaccount");
        RoundingMode mode = precisionAccount == 2 ? RoundingMode.DOWN
                : precisionAccount == 3 ? RoundingMode.UP : RoundingMode.HALF_UP;
        return srcQty.multiply(rate).setScale(desUnit.getInt("precision"), mode);
    }
}
