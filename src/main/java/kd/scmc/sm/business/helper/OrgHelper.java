/*
 * Resolves organisations for sales documents: related orgs through the platform's org relations,
 * orgs the current user may use for an entity, the company above an org, and whether an org has a
 * function code. Permission lookups load the current user's perm_userorg rows and filter them with
 * matches, then load bos_org rows and keep those whose orgfunctions list holds the wanted code,
 * using hasFunction. getCompanyByOrg builds on getDefaultOrgRelation, trying one direction of
 * relation and then the other. A missing id or lookup yields zero, false, or an empty list or map.
 */
package kd.scmc.sm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 组织帮助类：组织关系、权限组织、所属公司、组织职能。
 * 组织取自 bos_org（orgfunctions 为逗号分隔的职能编码，fisaccounting/fisadministrative），
 * 用户组织权限取自 perm_userorg（user、org、app、entity、opkey，为空表示不限）。
 */
public class OrgHelper {

    /** 用户组织权限实体 */
    static final String PERM_USERORG = "perm_userorg";

    /**
     * 按组织关系取默认的关联组织id，没有时返回0
     * @param fromViewType 来源组织职能
     * @param toViewType 目标组织职能
     * @param orgId 组织
     * @param directViewType toorg：orgId为来源，取目标组织；fromorg：orgId为目标，取来源组织
     */
    public static long getDefaultOrgRelation(String fromViewType, String toViewType, Long orgId, String directViewType) {
        // Zero is treated as no org, so the relation service is never asked about it.
        if (orgId == null || orgId == 0L) {
            return 0L;
        }
        Long relOrgId = OrgUnitServiceHelper.getOrgForFormDefValue(
                SalesOrgHelper.getOrgRelationParam(orgId, fromViewType, toViewType, directViewType));
        // Unboxed so callers can test against 0L; a null from the service becomes 0.
        return relOrgId == null ? 0L : relOrgId;
    }

    /**
     * 当前用户对该单据有权限、且具备该职能的组织（id、number、name，均为字符串），没有时返回空列表
     */
    public static List<Map<String, String>> getAllPermissionOrgs(MainEntityType entityType, String viewType) {
        List<Map<String, String>> result = new ArrayList<>();
        String entity = entityType == null ? null : entityType.getName();
        // LinkedHashSet drops duplicate org ids when several permission rows grant the same org.
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject perm : getUserPerms()) {
            // Only the entity column is checked here; a row with an empty entity grants every
            // document, and a null entityType then matches only such rows.
            if (matches(perm, "entity", entity)) {
                orgIds.add(perm.getLong("org"));
            }
        }
        if (orgIds.isEmpty()) {
            return result;
        }
        // The final list follows the order of the loaded rows, not the order of the set.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,number,name,orgfunctions",
                new QFilter[] { new QFilter("id", "in", orgIds) });
        for (DynamicObject org : orgs) {
            // A null viewType makes hasFunction false for every org, so the result is empty.
            if (hasFunction(org, viewType)) {
                Map<String, String> orgMap = new HashMap<>(4);
                // The id is turned into a string from the primary key so that all three values are
                // strings.
                orgMap.put("id", String.valueOf(org.getPkValue()));
                orgMap.put("number", org.getString("number"));
                orgMap.put("name", org.getString("name"));
                result.add(orgMap);
            }
        }
        return result;
    }

    /**
     * 组织所属公司（id、number、name），没有时返回空Map
     * @param orgId 组织
     * @param isAdministrative true：取行政组织(01)；false：取核算组织(10)
     * @param isIncludeSelf 组织本身即为该类组织时是否取自身
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isAdministrative, Boolean isIncludeSelf) {
        Map<String, Object> result = new HashMap<>(4);
        if (orgId == null || orgId == 0L) {
            return result;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org == null) {
            return result;
        }
        // Boolean.TRUE.equals turns a null flag into false, so null selects the accounting view
        // "10" and does not include the org itself.
        boolean admin = Boolean.TRUE.equals(isAdministrative);
        String viewType = admin ? "01" : "10";
        DynamicObject company = null;
        // Example: with isIncludeSelf true, admin false and an org flagged fisaccounting, the org
        // itself is returned and no relation is queried.
        if (Boolean.TRUE.equals(isIncludeSelf) && org.getBoolean(admin ? "fisadministrative" : "fisaccounting")) {
            company = org;
        } else {
            // 先取由公司指向该组织的关系（如 10->05），没有时取由该组织指向公司的关系（如 03->10）
            long companyId = getDefaultOrgRelation(viewType, "", orgId, "fromorg");
            if (companyId == 0L) {
                companyId = getDefaultOrgRelation("", viewType, orgId, "toorg");
            }
            // If both directions return 0, the result map stays empty.
            if (companyId != 0L) {
                company = BusinessDataServiceHelper.loadSingleFromCache(companyId, "bos_org");
            }
        }
        if (company != null) {
            // Unlike getAllPermissionOrgs, the id here is stored as a Long.
            result.put("id", company.getLong("id"));
            result.put("number", company.getString("number"));
            result.put("name", company.getString("name"));
        }
        return result;
    }

    /**
     * 组织是否具备该职能
     */
    public static boolean checkOrgFunction(Long orgId, String viewType) {
        if (orgId == null || orgId == 0L) {
            return false;
        }
        // A missing org loads as null, and hasFunction then returns false.
        return hasFunction(BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org"), viewType);
    }

    private static boolean hasFunction(DynamicObject org, String viewType) {
        if (org == null || viewType == null) {
            return false;
        }
        String functions = org.getString("orgfunctions");
        // Spaces are stripped before splitting, so "05, 10" yields 05 and 10; matching is exact,
        // so "1" does not match "10".
        return functions != null && Arrays.asList(functions.replace(" ", "").split(",")).contains(viewType);
    }

    /**
     * 当前用户的组织权限行
     */
    static DynamicObject[] getUserPerms() {
        long userId = UserServiceHelper.getCurrentUserId();
        // With no current user, an empty array is returned without querying.
        if (userId == 0L) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(PERM_USERORG, "user,org,app,entity,opkey",
                new QFilter[] { new QFilter("user", "=", userId) });
    }

    /**
     * 权限行的字段为空（不限）或与给定值相同
     */
    static boolean matches(DynamicObject perm, String field, String value) {
        String permValue = perm.getString(field);
        // An empty field means unrestricted, so both null and "" match any value, including a null
        // value.
        return permValue == null || permValue.isEmpty() || permValue.equals(value);
    }
}
