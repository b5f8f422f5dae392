// Stand-in for the shared supply-chain base module's material helper. Unit conversions are rows of
// state entity "bd_measureunitconv" (material, srcunit, desunit, numerator, denominator; read through
// BaseDataServiceHelper.getMUConv, which also turns a stored reverse conversion round).
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialHelper {

    /**
     * The factor from srcUnit to desUnit for the material (qty in desUnit = qty in srcUnit * factor):
     * 1 for the same unit; numerator / denominator of the material's conversion, or, when
     * includeCommon, of a conversion without a material; else 0.
     */
    public static BigDecimal getMUConv(Long materialId, DynamicObject srcUnit, DynamicObject desUnit,
            boolean includeCommon) {
        if (srcUnit == null || desUnit == null) {
            return BigDecimal.ZERO;
        }
        long srcUnitId = srcUnit.getLong("id");
        long desUnitId = desUnit.getLong("id");
        if (srcUnitId == desUnitId) {
            return BigDecimal.ONE;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (conv == null && includeCommon) {
            conv = BaseDataServiceHelper.getMUConv(null, srcUnitId, desUnitId);
        }
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return BigDecimal.ZERO;
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
