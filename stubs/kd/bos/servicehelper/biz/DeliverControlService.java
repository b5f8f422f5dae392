// Stand-in for the host platform's receipt control micro-service. Reads state entity
// "sm_rec_control": one row per receipt-controlled source entry row: billid, entryid (the source
// row), allowamount (the amount that may still be delivered against what was received).
package kd.bos.servicehelper.biz;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeliverControlService {

    /**
     * Each row: bfRowIds (source rows), amount, rowId, billId. The amounts of the rows are summed per
     * controlled source row; where the sum is above its allowed amount, every bill with a row on it
     * gets an error message. Gives bill id -> message; empty when all pass.
     */
    public static Map<Long, String> executeOpRecController(String entityNumber, String opName,
            List<Map<String, Object>> rows) {
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        Map<String, Set<Long>> bills = new HashMap<>();
        for (Map<String, Object> row : rows) {
            BigDecimal amount = row.get("amount") == null ? BigDecimal.ZERO : (BigDecimal) row.get("amount");
            for (Object source : (List<?>) row.get("bfRowIds")) {
                BFRowId sId = (BFRowId) source;
                String key = sId.getBillId() + "/" + sId.getEntryId();
                sums.merge(key, amount, BigDecimal::add);
                bills.computeIfAbsent(key, k -> new LinkedHashSet<>()).add((Long) row.get("billId"));
            }
        }
        Map<Long, String> errors = new LinkedHashMap<>();
        for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            String[] ids = sum.getKey().split("/");
            QFilter filter = new QFilter("billid", "=", Long.valueOf(ids[0])).and("entryid", "=", Long.valueOf(ids[1]));
            DynamicObject control = BusinessDataServiceHelper.loadSingle("sm_rec_control", "", filter.toArray());
            if (control != null && sum.getValue().compareTo(control.getBigDecimal("allowamount")) > 0) {
                String message = opName + ": amount " + sum.getValue().toPlainString() + " of " + entityNumber
                        + " rows exceeds the receipt-controlled amount " + control.getBigDecimal("allowamount")
                        .toPlainString() + " of source row " + sum.getKey();
                for (Long billId : bills.get(sum.getKey())) {
                    errors.merge(billId, message, (a, b) -> a + "; " + b);
                }
            }
        }
        return errors;
    }
}
