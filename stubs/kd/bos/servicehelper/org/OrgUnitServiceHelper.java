// Stand-in for the host platform's org unit service. Org relations are rows of the state entity
// "bos_org_biz_relation": fromorg, toorg (bos_org objects or ids), fromviewtype, toviewtype (view
// type codes such as "03" sales, "05" inventory, "10" accounting), isdefault, and an optional
// relation type number.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {
    public static final String RELATION_ENTITY = "bos_org_biz_relation";

    /** The related org marked default, else the first related org, else 0. */
    public static Long getOrgForFormDefValue(OrgRelationParam param) {
        List<DynamicObject> relations = relations(param);
        for (DynamicObject relation : relations) {
            if (relation.getBoolean("isdefault")) {
                return otherSide(param, relation);
            }
        }
        return relations.isEmpty() ? 0L : otherSide(param, relations.get(0));
    }

    /** {"orgId": [ids], "data": [{"orgId", "isDefault"}, ...]} for every related org. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        List<Map<String, Object>> data = new ArrayList<>();
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject relation : relations(param)) {
            orgIds.add(otherSide(param, relation));
            Map<String, Object> detail = new HashMap<>();
            detail.put("orgId", otherSide(param, relation));
            detail.put("isDefault", relation.getBoolean("isdefault"));
            data.add(detail);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("orgId", orgIds);
        return result;
    }

    /** Ids of every related org, the default one first. */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject relation : relations(param)) {
            Long id = otherSide(param, relation);
            if (relation.getBoolean("isdefault")) {
                ids.add(0, id);
            } else {
                ids.add(id);
            }
        }
        return ids;
    }

    private static List<DynamicObject> relations(OrgRelationParam param) {
        List<DynamicObject> result = new ArrayList<>();
        if (param == null || param.getOrgId() == null) {
            return result;
        }
        String side = "fromorg".equals(param.getDirectViewType()) ? "toorg" : "fromorg";
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(side, "=", param.getOrgId()));
        if (param.getFromViewType() != null && !param.getFromViewType().isEmpty()) {
            filters.add(new QFilter("fromviewtype", "=", param.getFromViewType()));
        }
        if (param.getToViewType() != null && !param.getToViewType().isEmpty()) {
            filters.add(new QFilter("toviewtype", "=", param.getToViewType()));
        }
        if (param.getNumber() != null && !param.getNumber().isEmpty() && !"null".equals(param.getNumber())) {
            filters.add(new QFilter("number", "=", param.getNumber()));
        }
        for (DynamicObject relation : BusinessDataServiceHelper.load(RELATION_ENTITY, "",
                filters.toArray(new QFilter[0]))) {
            result.add(relation);
        }
        return result;
    }

    private static Long otherSide(OrgRelationParam param, DynamicObject relation) {
        return relation.getLong("fromorg".equals(param.getDirectViewType()) ? "fromorg" : "toorg");
    }
}
