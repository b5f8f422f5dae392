// Stand-in for the host platform's BOTP link tracker. Reads state entity "botp_bflink": one row per
// link of a target entry row to its source entry row: targetentity (entity number), tbillid,
// tentryid, stableid (table id of the source bill), sbillid, sentryid.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BFTrackerServiceHelper {

    /** The rows of the given target bills that have a direct source row, grouped by source table id. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        QFilter filter = new QFilter("targetentity", "=", entityNumber).and("tbillid", "in", billIds);
        for (DynamicObject link : BusinessDataServiceHelper.load("botp_bflink", "", filter.toArray())) {
            BFRowId id = new BFRowId(link.getLong("tbillid"), link.getLong("tentryid"));
            BFRowId sId = new BFRowId(link.getLong("sbillid"), link.getLong("sentryid"));
            result.computeIfAbsent(link.getLong("stableid"), k -> new ArrayList<>()).add(new BFRow(id, sId));
        }
        return result;
    }
}
