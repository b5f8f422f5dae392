// Stand-in for the host platform's credit control micro-service. Reads "ccm_entityconfig" (pk = entity
// number): rolefield (head field holding the customer, default "customer"), amountfield (entry
// amount field, default "amountandtax"); "ccm_credit_limit": customer (object or id), quota,
// occupied. Writes "ccm_credit_journal": billid, billno, entryid, customer, amount (+ occupies,
// - releases), itemkey (operation), cachekey, status ("pending" until applied, then "done"), and
// the occupied amount of "ccm_credit_limit".
package kd.bos.servicehelper.biz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CreditService {
    public static final String LIMIT_ENTITY = "ccm_credit_limit";
    public static final String JOURNAL_ENTITY = "ccm_credit_journal";
    public static final String CACHE_KEY_PREFIX = "CCM:CREDIT:UPDATE:";

    /** The bill fields the credit service reads for the entity: its customer and amount fields. */
    public static Set<String> getCreditEntityConfigField(String entityKey) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add(roleField(entityKey));
        fields.add(amountField(entityKey));
        return fields;
    }

    /** One result per bill: billno, success, message, messageType ("error" when the quota is exceeded). */
    public static List<Map<String, Object>> checkSupLineOp(DynamicObject[] bills, List<Long> entryIds,
            String entryKey, String operationKey, Map<String, Object> options) {
        List<Map<String, Object>> results = new ArrayList<>();
        Map<Long, BigDecimal> used = new HashMap<>();
        for (DynamicObject bill : bills) {
            results.add(check(bill, entryIds, entryKey, operationKey, used));
        }
        return results;
    }

    /** Checks as checkSupLineOp and keeps a pending journal row per entry row of each passing bill. */
    public static Map<String, List<Map<String, Object>>> updateSupLineOp(DynamicObject[] bills, List<Long> entryIds,
            String entryKey, String operationKey, Map<String, Object> options) {
        List<Map<String, Object>> results = new ArrayList<>();
        List<DynamicObject> journal = new ArrayList<>();
        Map<Long, BigDecimal> used = new HashMap<>();
        String cacheKey = CACHE_KEY_PREFIX + RequestContext.get().getTraceId();
        for (DynamicObject bill : bills) {
            Map<String, Object> result = check(bill, entryIds, entryKey, operationKey, used);
            results.add(result);
            if (!(Boolean) result.get("success")) {
                continue;
            }
            String entity = bill.getDataEntityType().getName();
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
                if (entryIds.contains(entry.getLong("id"))) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(JOURNAL_ENTITY);
                    row.set("billid", bill.getLong("id"));
                    row.set("billno", bill.getString("billno"));
                    row.set("entryid", entry.getLong("id"));
                    row.set("customer", bill.getLong(roleField(entity)));
                    row.set("amount", entry.getBigDecimal(amountField(entity)).multiply(sign(operationKey)));
                    row.set("itemkey", operationKey);
                    row.set("cachekey", cacheKey);
                    row.set("status", "pending");
                    journal.add(row);
                }
            }
        }
        SaveServiceHelper.save(journal.toArray(new DynamicObject[0]));
        Map<String, List<Map<String, Object>>> answer = new HashMap<>();
        answer.put("checkResults", results);
        return answer;
    }

    /** Drops the pending journal rows of the bills written by the operation. */
    public static void rollbackCreditJournal(List<Long> billIds, String itemKey) {
        QFilter filter = new QFilter("billid", "in", billIds).and("itemkey", "=", itemKey).and("status", "=", "pending");
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(JOURNAL_ENTITY, "id", filter.toArray())) {
            pks.add(row.getPkValue());
        }
        EntityStore.delete(JOURNAL_ENTITY, pks.toArray());
    }

    /** Applies the pending journal rows kept under the cache key to the customers' occupied amounts. */
    public static void execUpdateAndReleaseLocks(String cacheKey, Map<String, Object> options) {
        QFilter filter = new QFilter("cachekey", "=", cacheKey).and("status", "=", "pending");
        DynamicObject[] rows = BusinessDataServiceHelper.load(JOURNAL_ENTITY, "", filter.toArray());
        Map<Long, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject row : rows) {
            amounts.merge(row.getLong("customer"), row.getBigDecimal("amount"), BigDecimal::add);
            row.set("status", "done");
        }
        List<DynamicObject> changed = new ArrayList<>(Arrays.asList(rows));
        amounts.forEach((customer, amount) -> {
            DynamicObject limit = limit(customer);
            if (limit != null) {
                limit.set("occupied", limit.getBigDecimal("occupied").add(amount));
                changed.add(limit);
            }
        });
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    private static Map<String, Object> check(DynamicObject bill, List<Long> entryIds, String entryKey,
            String operationKey, Map<Long, BigDecimal> used) {
        String entity = bill.getDataEntityType().getName();
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            if (entryIds.contains(entry.getLong("id"))) {
                amount = amount.add(entry.getBigDecimal(amountField(entity)));
            }
        }
        amount = amount.multiply(sign(operationKey));
        long customer = bill.getLong(roleField(entity));
        DynamicObject limit = limit(customer);
        Map<String, Object> result = new HashMap<>();
        result.put("billno", bill.getString("billno"));
        result.put("success", true);
        result.put("message", "");
        result.put("messageType", "");
        if (limit == null || amount.signum() <= 0) {
            return result;
        }
        BigDecimal available = limit.getBigDecimal("quota").subtract(limit.getBigDecimal("occupied"))
                .subtract(used.getOrDefault(customer, BigDecimal.ZERO));
        if (amount.compareTo(available) > 0) {
            result.put("success", false);
            result.put("message", "credit quota of customer " + customer + " exceeded: needs " + amount.toPlainString()
                    + ", available " + available.toPlainString());
            result.put("messageType", "error");
        } else {
            used.merge(customer, amount, BigDecimal::add);
        }
        return result;
    }

    /** Closing and terminating rows releases credit; taking that back occupies it again. */
    private static BigDecimal sign(String operationKey) {
        return "rowclose".equals(operationKey) || "rowterminate".equals(operationKey)
                ? BigDecimal.ONE.negate() : BigDecimal.ONE;
    }

    private static DynamicObject limit(long customer) {
        return BusinessDataServiceHelper.loadSingle(LIMIT_ENTITY, "", new QFilter("customer", "=", customer).toArray());
    }

    private static String roleField(String entityKey) {
        return configField(entityKey, "rolefield", "customer");
    }

    private static String amountField(String entityKey) {
        return configField(entityKey, "amountfield", "amountandtax");
    }

    private static String configField(String entityKey, String name, String defaultField) {
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
        String field = config == null ? null : config.getString(name);
        return field == null || field.isEmpty() ? defaultField : field;
    }
}
