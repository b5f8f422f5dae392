// Stand-in for the host platform's user service. Reads state entity "bos_user": entry "entryentity"
// of the user's department rows: dpt (bos_org object or id), ispartjob (a part-time post); and
// "bos_org": parent (the parent org, object or id) for sub-departments.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    /** The current user's id; 0 when no request context is set. */
    public static long getCurrentUserId() {
        RequestContext context = RequestContext.get();
        return context == null ? 0L : context.getCurrUserId();
    }

    /** The department of the user's first row that is not a part-time post, else 0. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (!row.getBoolean("ispartjob") && row.getLong("dpt") != 0L) {
                    return row.getLong("dpt");
                }
            }
        }
        return 0L;
    }

    /** Ids of the user's departments, optionally with part-time posts and with every sub-department. */
    public static List<Long> getUserDepartments(long userId, boolean includePartJob, boolean includeSubOrg) {
        List<Long> depts = new ArrayList<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (user == null) {
            return depts;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            long dpt = row.getLong("dpt");
            if (dpt != 0L && (includePartJob || !row.getBoolean("ispartjob")) && !depts.contains(dpt)) {
                depts.add(dpt);
            }
        }
        for (int i = 0; includeSubOrg && i < depts.size(); i++) {
            for (DynamicObject child : BusinessDataServiceHelper.load("bos_org", "id",
                    new QFilter[] {new QFilter("parent", "=", depts.get(i))})) {
                Long childId = child.getLong("id");
                if (!depts.contains(childId)) {
                    depts.add(childId);
                }
            }
        }
        return depts;
    }
}
