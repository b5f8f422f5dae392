// Stand-in for the shared supply-chain base module's business type helper. Reads the bill type
// parameter through SystemParamServiceHelper (its field defaultbiztype: a "bd_biztype" object or id)
// and state entities "bd_biztype" (defaultlinetype: a "bd_linetype" object or id) and "bd_linetype".
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BizTypeHelper {

    /** The default business type set in the bill type's parameter, or null. */
    public static DynamicObject getDefaultBizTypeObject(String entityName, Long billTypeId, String paramFormId) {
        if (billTypeId == null) {
            return null;
        }
        DynamicObject param = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(entityName, paramFormId,
                billTypeId);
        long bizTypeId = param == null ? 0L : param.getLong("defaultbiztype");
        return bizTypeId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
    }

    /** The default line type of the business type, or null. */
    public static DynamicObject getDefaultLineTypeObject(Long bizTypeId) {
        DynamicObject bizType = bizTypeId == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(bizTypeId, "bd_biztype");
        long lineTypeId = bizType == null ? 0L : bizType.getLong("defaultlinetype");
        return lineTypeId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
    }
}
