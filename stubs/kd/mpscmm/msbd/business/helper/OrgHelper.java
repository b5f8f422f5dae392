// Stand-in for the shared supply-chain base module's org helper. Org relations come from
// OrgUnitServiceHelper (state entity "bos_org_biz_relation"); orgs are rows of "bos_org" (orgfunctions:
// the view type codes the org has); a user's main department comes from UserServiceHelper ("bos_user").
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class OrgHelper {

    /** The default related org ("bos_org" object) of the org for the view types and direction, or null. */
    public static DynamicObject getOrgForFormDefObjValue(Long orgId, String fromViewType, String toViewType,
            String direct) {
        Long relOrgId = OrgUnitServiceHelper.getOrgForFormDefValue(param(orgId, fromViewType, toViewType, direct));
        return relOrgId == null || relOrgId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(relOrgId, "bos_org");
    }

    /** The user's main department ("bos_org" object), or null. */
    public static DynamicObject getDefaultDepartmentObject(Long userId) {
        long deptId = userId == null ? 0L : UserServiceHelper.getUserMainOrgId(userId);
        return deptId == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(deptId, "bos_org");
    }

    /**
     * Ids of the orgs related to the org, preceded by the org itself when it has the target view
     * type among its own org functions (e.g. an inventory org that also inspects quality).
     */
    public static List<Long> getOrgRelationIncludeSelf(Long orgId, String fromViewType, String toViewType,
            String direct) {
        List<Long> ids = new ArrayList<>();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        String functions = org == null ? null : org.getString("orgfunctions");
        if (functions != null && Arrays.asList(functions.replace(" ", "").split(",")).contains(toViewType)) {
            ids.add(orgId);
        }
        for (Long id : OrgUnitServiceHelper.getBizRelationOrgIds(param(orgId, fromViewType, toViewType, direct))) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Org id -> id of its default related (corporate) org; orgs without a relation are left out. */
    public static Map<Long, Long> getDefaultCorporateOrg(List<Long> orgIds, String fromViewType, String toViewType,
            String direct) {
        Map<Long, Long> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Long relOrgId = OrgUnitServiceHelper.getOrgForFormDefValue(param(orgId, fromViewType, toViewType, direct));
            if (relOrgId != null && relOrgId != 0L) {
                result.put(orgId, relOrgId);
            }
        }
        return result;
    }

    private static OrgRelationParam param(Long orgId, String fromViewType, String toViewType, String direct) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setDirectViewType(direct);
        return param;
    }
}
