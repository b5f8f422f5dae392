// Stand-in for the host platform's base data service. Base data rows an org may use: those whose
// createorg or useorg (bos_org object or id) is that org, and those without a createorg (shared).
// Unit conversions are rows of state entity "bd_measureunitconv": material, srcunit, desunit
// (objects or ids), numerator, denominator; qty in desunit = qty in srcunit * numerator / denominator.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataServiceHelper {
    public static final String UNIT_CONV_ENTITY = "bd_measureunitconv";

    /** A filter on the base data entity's rows that keeps the rows the org may use. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId))
                .or(new QFilter("createorg", "is null", null));
    }

    /** The material's conversion from srcUnit to desUnit; a stored reverse conversion is turned round; else null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        DynamicObject conv = find(materialId, srcUnitId, desUnitId);
        if (conv != null) {
            return conv;
        }
        DynamicObject reverse = find(materialId, desUnitId, srcUnitId);
        if (reverse != null) {
            Object numerator = reverse.get("numerator");
            reverse.set("numerator", reverse.get("denominator"));
            reverse.set("denominator", numerator);
            reverse.set("srcunit", srcUnitId);
            reverse.set("desunit", desUnitId);
        }
        return reverse;
    }

    private static DynamicObject find(Long materialId, Long srcUnitId, Long desUnitId) {
        QFilter filter = new QFilter("material", "=", materialId).and("srcunit", "=", srcUnitId)
                .and("desunit", "=", desUnitId);
        return BusinessDataServiceHelper.loadSingleFromCache(UNIT_CONV_ENTITY, filter.toArray());
    }
}
