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
        BigDecimal[] ratio = ratio(materialId, srcUnit, desUnit, includeCommon);
        return ratio == null ? BigDecimal.ZERO : ratio[0].divide(ratio[1], 10, RoundingMode.HALF_UP);
    }

    /** {numerator, denominator} of the conversion getMUConv uses: {1, 1} for the same unit; null when none. */
    static BigDecimal[] ratio(Long materialId, DynamicObject srcUnit, DynamicObject desUnit, boolean includeCommon) {
        if (srcUnit == null || desUnit == null) {
            return null;
        }
        long srcUnitId = srcUnit.getLong("id");
        long desUnitId = desUnit.getLong("id");
        if (srcUnitId == desUnitId) {
            return new BigDecimal[] {BigDecimal.ONE, BigDecimal.ONE};
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (conv == null && includeCommon) {
            conv = BaseDataServiceHelper.getMUConv(null, srcUnitId, desUnitId);
        }
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return new BigDecimal[] {conv.getBigDecimal("numerator"), conv.getBigDecimal("denominator")};
    }
}
