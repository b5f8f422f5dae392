// Stand-in for the host platform's reservation micro-service. Reads and writes state entity
// "msmod_reserve_record": billentity (entity number of the reserving bill), billentryid, released
// (boolean), releaseop (the operation that released it), unrestorable (boolean: a release that
// cannot be undone).
package kd.bos.servicehelper.biz;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MpsReserveService {
    public static final String RESERVE_ENTITY = "msmod_reserve_record";

    /** Releases the unreleased reservations of the entry rows, recording the releasing operation. */
    public static void doReleaseReserveByEntryIds(String billEntity, String releaseOp, String opKey,
            Set<Long> entryIds) {
        DynamicObject[] records = records(billEntity, entryIds, false);
        for (DynamicObject record : records) {
            record.set("released", true);
            record.set("releaseop", releaseOp);
        }
        SaveServiceHelper.save(records);
    }

    /** Takes back the releases the operation made; fails, changing nothing, if one cannot be undone. */
    public static OperationResult unDoReleaseReserveByEntryIds(String billEntity, String releaseOp, String opKey,
            Set<Long> entryIds) {
        List<DynamicObject> undo = new ArrayList<>();
        List<Long> refused = new ArrayList<>();
        for (DynamicObject record : records(billEntity, entryIds, true)) {
            if (!releaseOp.equals(record.getString("releaseop"))) {
                continue;
            }
            if (record.getBoolean("unrestorable")) {
                refused.add(record.getLong("billentryid"));
            }
            record.set("released", false);
            record.set("releaseop", null);
            undo.add(record);
        }
        OperationResult result = new OperationResult();
        if (!refused.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("The released reservation of entry rows " + refused + " cannot be restored (" + opKey + ").");
            return result;
        }
        SaveServiceHelper.save(undo.toArray(new DynamicObject[0]));
        result.setSuccess(true);
        return result;
    }

    private static DynamicObject[] records(String billEntity, Set<Long> entryIds, boolean released) {
        QFilter filter = new QFilter("billentity", "=", billEntity).and("billentryid", "in", entryIds)
                .and("released", released ? "=" : "!=", true);
        return BusinessDataServiceHelper.load(RESERVE_ENTITY, "", filter.toArray());
    }
}
