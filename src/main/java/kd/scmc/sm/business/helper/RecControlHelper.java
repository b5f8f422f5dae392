/*
 * Builds per-entry amounts for delivery notice rows and sends them, with their tracked source
 * rows, to the DeliverControlService business service, but only when the database parameter
 * checked by isRecControl allows control for sm_delivernotice. doControlValid looks up source rows
 * through the BOTP tracker, computes amounts with getEntryIdToAmountMap (which loads bills in
 * batches from splitIntoBatches) and turns each row into a map in processBFRows. isSameEntity
 * shares a static, synchronized table-id-to-entity cache across all callers.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.sm.enums.RowCloseStatusEnum;

public class RecControlHelper {

    /**
     * Entries are only ever added, keyed by the table id that TableDefine reports, so the map
     * grows by one per distinct table found.
     */
    private static final Map<Long, String> tableIdToEntityMap = Collections.synchronizedMap(new HashMap<>(4));
    /**
     * Caps ids per bill load; for example, 12000 ids become batches of 5000, 5000 and 2000.
     */
    private static final int BATCH_SIZE = 5000;

    /**
     * 判断表对应的实体是否为期望的实体
     *
     * @return true表示是期望的实体，false表示不是
     */
    public static boolean isSameEntity(Long tableId, String expectEntityNumber) {
        if (tableIdToEntityMap.containsKey(tableId)) {
            return tableIdToEntityMap.get(tableId).equals(expectEntityNumber);
        }

        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(tableId);
        if (tableDefine == null) {
            // An unknown table returns false and is not cached, so the next call loads the
            // definition again.
            return false;
        }
        tableIdToEntityMap.put(tableDefine.getTableId(), tableDefine.getEntityNumber());
        return tableDefine.getEntityNumber().equals(expectEntityNumber);

    }

    /**
     * Adds each row's bill and entry id to the caller's sets, which also drop duplicates; a null
     * or empty list leaves the sets unchanged.
     */
    public static void fillIds(List<BFRowId> rows, Set<Long> billIds, Set<Long> entryIds) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        rows.forEach(bfRowId -> {
            billIds.add(bfRowId.getBillId());
            entryIds.add(bfRowId.getEntryId());
        });
    }

    // 判断是否进行倒冲
    public static boolean isRecControl(String entityNumber) {
        // With no parameter record, control stays on.
        boolean isRecControl = true;
        QFilter qFilter = new QFilter("key", "=", "payment_control_extbill");
        DynamicObject dbParam = BusinessDataServiceHelper.loadSingleFromCache("msbd_dbparam", qFilter.toArray());
        if (dbParam != null) {
            String paramValue = dbParam.getString("value");
            // Control turns off when the stored value contains the entity number anywhere as a
            // substring.
            isRecControl = !paramValue.contains(entityNumber);
        }
        return isRecControl;
    }

    /**
     * 发货通知单行关闭-收款计划倒冲关闭
     */
    public static Map<Long, String> doControlValid(Set<Long> billIds
            , List<Long> selEntryIDs, List<Integer> actualRows) {
        // Stays empty when control is off for sm_delivernotice.
        Map<Long, String> validResult = new HashMap<>();
        //获取db参数
        if (isRecControl("sm_delivernotice")) {
            List<Map<String, Object>> collect = new ArrayList<>();
            // The map keys are not used; the row lists of every source bill go into one collect
            // list.
            Map<Long, List<BFRow>> dirtSourceBills = BFTrackerServiceHelper.findDirtSourceBills("sm_delivernotice", billIds.toArray(new Long[0]));
            // Passing true means removed entries also get their original amountandtax recorded.
            Map<Long, BigDecimal> entryIdToAmountMap = getEntryIdToAmountMap(billIds, selEntryIDs, actualRows, true);
            // 处理数据
            dirtSourceBills.forEach((k, v) -> {
                processBFRows(v, collect, entryIdToAmountMap);
            });
            // 关闭行
            validResult = (Map<Long, String>) DispatchServiceHelper.invokeBizService("scmc", "sm", "DeliverControlService",
                    "executeOpRecController", new Object[]{"sm_delivernotice", ResManager.loadKDString("分录反关闭", "DeliverNoticeRowUnClosePlugin_11", "scmc-sm-formplugin"), collect});
        }

        return validResult;
    }

    public static List<List<Long>> splitIntoBatches(Set<Long> billIds) {
        List<Long> billListIds = new ArrayList<>(billIds);
        List<List<Long>> batches = new ArrayList<>(16);
        // Copying each subList keeps the batches separate from billListIds.
        for (int i = 0; i < billListIds.size(); i += BATCH_SIZE) {
            batches.add(new ArrayList<>(billListIds.subList(i, Math.min(i + BATCH_SIZE, billListIds.size())))); // 创建新的 ArrayList 对象
        }
        return batches;
    }

    /**
     * actualRows is compared with the entry index inside each bill, so the same index applies to
     * every loaded bill. selEntryIDs is compared with the entry id.
     */
    public static Map<Long, BigDecimal> getEntryIdToAmountMap(Set<Long> billIds, List<Long> selEntryIDs, List<Integer> actualRows, boolean isReturnAll) {
        List<List<Long>> batches = splitIntoBatches(billIds);
        Map<Long, BigDecimal> entryIdToAmountMap = new HashMap<>(256);
        for (List<Long> batchBillIds : batches) {
            DynamicObject[] deliverNoticeBills = BusinessDataServiceHelper.load(batchBillIds.toArray(new Long[0])
                    , EntityMetadataCache.getDataEntityType("sm_delivernotice"));
            for (DynamicObject deliverNoticeBill : deliverNoticeBills) {
                DynamicObjectCollection billEntries = deliverNoticeBill.getDynamicObjectCollection("billentry");
                if (CollectionUtils.isNotEmpty(billEntries)) {
                    // Walking from the last index down lets remove(i) run without shifting entries
                    // that have not been visited yet.
                    for (int i = billEntries.size() - 1; i >= 0; i--) {
                        DynamicObject entry = billEntries.get(i);
                        if (!actualRows.contains(i) && !selEntryIDs.contains(entry.getLong("id"))
                                && RowCloseStatusEnum.ROWCLOSE.getValue().equals(entry.getString("rowclosestatus"))) {
                            // A closed entry that was not picked stays in the bill, and its qty is
                            // reset to invqty before the amounts are recalculated.
                            entry.set("qty", entry.getBigDecimal("invqty"));
                        } else {
                            if (isReturnAll) {
                                entryIdToAmountMap.put(entry.getLong("id"), entry.getBigDecimal("amountandtax"));
                            }
                            // A picked or open entry is dropped from the in-memory bill, so the
                            // recalculation sees only the kept closed rows.
                            billEntries.remove(i);
                        }
                    }
                }
                // A bill with no entries left keeps only the amounts recorded during removal.
                if (CollectionUtils.isEmpty(billEntries)) {
                    continue;
                }
                // 按剩余分录重算金额后记录价税合计
                BillTplHelper.processAmount4BotpConvert(deliverNoticeBill);
                // Read again so the loop uses the amounts after recalculation; kept entries then
                // get the recalculated amountandtax.
                billEntries = deliverNoticeBill.getDynamicObjectCollection("billentry");
                if (CollectionUtils.isNotEmpty(billEntries)) {
                    billEntries.forEach(entry -> {
                        entryIdToAmountMap.put(entry.getLong("id")
                                , entry.getBigDecimal("amountandtax"));
                    });
                }
            }
        }
        return entryIdToAmountMap;
    }

    /**
     * Rows with a null id are skipped. Each other row gives one map holding its source row id,
     * entry and bill ids, and reCalAmount set to false.
     */
    private static void processBFRows(List<BFRow> rows, List<Map<String, Object>> collect, Map<Long, BigDecimal> entryIdToAmountMap) {
        rows.forEach(row -> {
            BFRowId bfRowId = row.getId();
            if (bfRowId != null) {
                Long entryId = bfRowId.getEntryId();
                Map<String, Object> rowInfo = new HashMap<>();
                rowInfo.put("bfRowIds", Collections.singletonList(row.getSId()));
                // This is null when the entry id was never put in entryIdToAmountMap.
                rowInfo.put("amount", entryIdToAmountMap.get(entryId));
                rowInfo.put("rowId", entryId);
                rowInfo.put("billId", bfRowId.getBillId());
                rowInfo.put("reCalAmount", false);
                collect.add(rowInfo);
            }
        });
    }


}
