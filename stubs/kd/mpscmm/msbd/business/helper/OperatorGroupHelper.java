// Stand-in for the shared supply-chain base module's operator group helper. Reads state entities
// "bd_operatorgroup" (createorg/useorg as BaseDataServiceHelper filters them, operatorgrouptype,
// enable "1") and "bd_operator" (operatorgrpid, operatorid: the user, invalid).
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class OperatorGroupHelper {

    /**
     * The user's first valid operator row in an enabled group of the type that the org may use:
     * {"operator": the "bd_operator" object, "operatorgroup": its "bd_operatorgroup" object};
     * empty when there is none.
     */
    public static Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, Long userId,
            String operatorGrpType) {
        Map<String, DynamicObject> result = new HashMap<>();
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                new QFilter[] {BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId),
                    new QFilter("operatorgrouptype", "=", operatorGrpType), new QFilter("enable", "=", "1")});
        if (groups.isEmpty()) {
            return result;
        }
        DynamicObject operator = BusinessDataServiceHelper.loadSingle("bd_operator", "",
                new QFilter[] {new QFilter("operatorgrpid", "in", groups.keySet()),
                    new QFilter("operatorid", "=", userId), new QFilter("invalid", "=", Boolean.FALSE)});
        if (operator != null) {
            result.put("operator", operator);
            for (DynamicObject group : groups.values()) {
                if (group.getLong("id") == operator.getLong("operatorgrpid")) {
                    result.put("operatorgroup", group);
                }
            }
        }
        return result;
    }
}
