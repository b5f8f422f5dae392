/*
 * Runs row close and row unclose on delivery notices (sm_delivernotice) in two steps. When the
 * org's closetoupdate parameter is on, it also writes the change back to the source sales orders
 * (sm_salorder). Each check method tests every bill for permission, status and blocking documents,
 * then records the passing bill and entry IDs in a RowCloseActionResult. It also sums, per source
 * order entry, the quantity to give back and builds the adjusted sales orders in memory. The
 * matching do method must then be called with the same bills and result: it flips entry statuses
 * and saves the bills, reservations, orders and optional credit update in one transaction. The
 * credit helpers load the fields that a credit entity config names and call the credit service,
 * and needInvokeCredit decides whether that happens; the other methods load bills, resolve
 * operation names and write operation logs.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.scmc.creditcontrol.helper.CreditAppParamHelper;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sm.business.pojo.RowCloseActionResult;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.QFBuilder;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 销售模块行操作管理类
 */
@SdkDeprecated
public class RowOPHelper {
    /**
     * Shared logger; the check and build methods log their quantity caches and the adjusted sales
     * order values through it, so a write-back can be traced afterwards.
     */
    private static Log log = LogFactory.getLog(RowOPHelper.class);
    /**
     * Written into the closer field of every bill that either doRowClose overload leaves fully
     * closed; the current request's user is not read for this.
     */
    private static final Long ADMINISTRATORID = 1L;

    /**
     * 检查行关闭
     * @param billColl
     * @param selEntryIDs 勾选的分录行ID
     * @return
     */
    public static RowCloseActionResult checkRowClose(DynamicObject[] billColl, List<Long> selEntryIDs) {
        // Caches the closetoupdate parameter per org ID, filled lazily, so each org's parameter is
        // read at most once per call no matter how many of its bills are checked.
        Map<Long, Boolean> paramCache = new HashMap<>();
        // Caches the rowclose permission result per org ID, so bills of the same org reuse the
        // first check instead of asking again.
        Map<Long, Boolean> permissionCache = new HashMap<>();
        RowCloseActionResult rowCloseActionResult = new RowCloseActionResult();
        String billNo;
        // Holds the source sales order IDs that received at least one give-back amount;
        // buildSalorders loads only these orders, each once.
        Set<Long> beUpdateBillIDs = new HashSet<>();
        // Keyed by source sales order entry ID, this sums the base-unit quantity still open on
        // each closed notice entry, that is baseqty minus associatedbaseqty.
        Map<Long, BigDecimal> returnBackBaseQtyCache = new HashMap<Long, BigDecimal>();
        // Has the same keys as returnBackBaseQtyCache but sums in the entry unit; buildSalorders
        // uses only its keys to decide which order entries to adjust.
        Map<Long, BigDecimal> returnBackQtyCache = new HashMap<Long, BigDecimal>();

        log.info("checkRowClose, returnBackQtyCache: " + returnBackQtyCache + "returnBackBaseQtyCache:"
                + returnBackBaseQtyCache);
        // One builder serves all bills; it is cleared before each downstream query so that filters
        // from the previous bill do not stack onto the next one.
        QFBuilder qfBuilder = new QFBuilder();
        for (DynamicObject bill : billColl) {
            billNo = bill.getString("billno");
            String closeStatus = bill.getString("closestatus");
            String billStatus = bill.getString("billstatus");
            DynamicObject org = bill.getDynamicObject("org");
            // computeIfAbsent runs the permission check only when an org ID is first seen; the
            // lambda uses this bill's org, which has the same key.
            permissionCache.computeIfAbsent((Long) org.getPkValue(), (k) -> {
                return BillTplHelper.checkPermission("rowclose", org, "sm", "sm_delivernotice");
            });
            // 检查权限
            boolean permissionFlag = permissionCache.get(org.getPkValue());
            // A bill without permission gets only this error, and none of its entries is examined
            // or counted.
            if (!permissionFlag) {
                // 没有行关闭权限
                rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u6ca1\u6709\u64cd\u4f5c\u6743\u9650", "RowOPHelper_0", "scmc-sm-business", new Object[0]));
            } else {
                // 1. 检查单据是否为全行关闭
                if (!CloseStatusEnum.CLOSED.getValue().equals(closeStatus)) {
                    // 2. 检查单据状态是否是“已审核”状态
                    if (StatusEnum.AUDIT.getValue().equals(billStatus)) {
                        // 3. 检查是否有下游单据
                        qfBuilder.clear();
                        // These filters find sales outbound bills (im_saloutbill) whose entries
                        // came from this notice and that are still saved or submitted; any such
                        // bill blocks every entry of the notice.
                        qfBuilder.add("billentry.srcbillentity", "=", "sm_delivernotice");
                        qfBuilder.add("billentry.srcbillid", "=", bill.getPkValue());
                        qfBuilder.add("billstatus", "in", Arrays.asList(StatusEnum.SAVE.getValue(), StatusEnum.SUBMIT.getValue()));
                        // exists runs one query per audited bill that is not closed, so a large
                        // batch issues one downstream query per bill.
                        if (QueryServiceHelper.exists("im_saloutbill", qfBuilder.toArray())) {
                            // 4. 若存在下游单据，不予关闭
                            rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u5b58\u5728\u4fdd\u5b58\u6216\u63d0\u4ea4\u72b6\u6001\u7684\u4e0b\u6e38\u5355\u636e\u3002", "RowOPHelper_3", "scmc-sm-business", new Object[0]));
                        } else {
                            // A missing parameter counts as false, so write-back to sales orders
                            // stays off unless the org enables it.
                            paramCache.computeIfAbsent((Long) org.getPkValue(), (key) -> {
                                Object param = AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "closetoupdate");
                                if (param == null) {
                                    param = Boolean.FALSE;
                                }
                                return (Boolean) param;
                            });
                            boolean closetoupdate = paramCache.get(org.getPkValue());
                            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                            // Becomes true once any selected entry qualifies; a bill succeeds if
                            // at least one of its selected entries can be closed, even when other
                            // selected entries cannot.
                            boolean entryStatusSuccess = false;
                            for (DynamicObject billEntry : billEntrys) {
                                Long entryID = (Long) billEntry.getPkValue();
                                // 若选中行分录为勾选状态
                                if (selEntryIDs.contains(entryID)) {
                                    String rowCloseStatus = billEntry.getString("rowclosestatus");
                                    String rowTerminateStatus = billEntry.getString("rowterminatestatus");
                                    // 若行终止状态为未行终止, 行关闭状态为未行关闭
                                    if ((rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus))
                                            && RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)) {
                                        // A null rowterminatestatus counts as not terminated; a
                                        // selected entry that is already row closed or is
                                        // terminated is left out without its own message.
                                        entryStatusSuccess = true;
                                        rowCloseActionResult.addSuccessEntryID(entryID);
                                        Long srcBillID = billEntry.getLong("srcbillid");
                                        Long srcBillEntryID = billEntry.getLong("srcbillentryid");
                                        String srcBillEntity = billEntry.getString("srcbillentity");
                                        // Write-back needs the parameter, nonzero source bill and
                                        // entry IDs, and a sales order as the source entity;
                                        // without them the entry still closes but gives nothing
                                        // back.
                                        if (closetoupdate && !(srcBillID.longValue() == 0 || srcBillEntryID.longValue() == 0)
                                                && "sm_salorder".equals(srcBillEntity)) {
                                            BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
                                            BigDecimal associateBaseQty = billEntry.getBigDecimal("associatedbaseqty");
                                            BigDecimal qty = billEntry.getBigDecimal("qty");
                                            BigDecimal associateQty = billEntry.getBigDecimal("associatedqty");
                                            // The notice entry's open amount is added to any
                                            // amount already collected for the same order entry.
                                            // For example, notice entries with baseqty 10 /
                                            // associated 4 and baseqty 5 / associated 2 from one
                                            // order entry give 6 + 3 = 9.
                                            BigDecimal baseQtyCache = returnBackBaseQtyCache.get(srcBillEntryID);
                                            if (baseQtyCache != null) {
                                                returnBackBaseQtyCache.put(srcBillEntryID,
                                                        baseQtyCache.add(baseQty.subtract(associateBaseQty)));
                                            } else {
                                                returnBackBaseQtyCache.put(srcBillEntryID,
                                                        baseQty.subtract(associateBaseQty));
                                            }
                                            // The entry-unit sum follows the same
                                            // accumulate-or-start pattern, using qty minus
                                            // associatedqty.
                                            BigDecimal qtyCache = returnBackQtyCache.get(srcBillEntryID);
                                            if (qtyCache != null) {
                                                returnBackQtyCache.put(srcBillEntryID, qtyCache.add(qty.subtract(associateQty)));
                                            } else {
                                                returnBackQtyCache.put(srcBillEntryID, qty.subtract(associateQty));
                                            }

                                            // The order ID goes into a set, so an order referenced
                                            // by many entries is loaded and saved only once.
                                            beUpdateBillIDs.add(srcBillID);
                                        }
                                    }
                                }
                            }
                            // Reports RowOPHelper_4 when none of this bill's selected entries
                            // passed the status test.
                            if (!entryStatusSuccess) {
                                rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u9009\u4e2d\u7684\u5206\u5f55\u884c\u4e2d\u6ca1\u6709\u53ef\u5173\u95ed\u7684\u884c\u3002", "RowOPHelper_4", "scmc-sm-business", new Object[0]));
                            } else {
                                rowCloseActionResult.addSuccessBillID((Long) bill.getPkValue());
                            }
                        }
                    } else {
                        rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u5355\u636e\u72b6\u6001\u4e3a\u201c\u5df2\u5ba1\u6838\u201d\u65f6\uff0c\u624d\u5141\u8bb8\u884c\u5173\u95ed\u3002", "RowOPHelper_2", "scmc-sm-business", new Object[0]));
                    }
                } else {
                    rowCloseActionResult.putErrorMsg(billNo,
                            ResManager.loadKDString("\u5173\u95ed\u72b6\u6001\u4e3a\u201c\u5df2\u5173\u95ed\u201d\u65f6\uff0c\u4e0d\u5141\u8bb8\u884c\u5173\u95ed\u3002", "RowOPHelper_1", "scmc-sm-business", new Object[0]));
                }
            }
        }
        // Sales orders are built before anything is saved and are stored in the result, so the do
        // method can persist them inside its transaction; with no write-back the result's order
        // list is not set here.
        if (beUpdateBillIDs.size() > 0) {
            // 加载，更新上游销售订单
            List<DynamicObject> salOrderColl = buildSalorders(beUpdateBillIDs, returnBackBaseQtyCache, returnBackQtyCache,
                    RowCloseStatusEnum.ROWCLOSE);
            rowCloseActionResult.setSalOrders(salOrderColl);
        }
        // Nothing has been written yet; the caller is expected to pass this result to doRowClose
        // to apply it.
        return rowCloseActionResult;
    }

    /**
     * 行关闭
     * @param billColl 表单集合
     * @param rowCloseActionResult 行关闭-操作结果
     * @param entityName 配置表实体编号
     * @param isCredit 是否用信用
     * @return
     */
    public static String doRowClose(DynamicObject[] billColl, RowCloseActionResult rowCloseActionResult,
                                    String entityName, boolean isCredit) {
        // Both lists come from a prior checkRowClose run on the same bills; bills and entries that
        // are not in them are neither changed nor saved.
        List<Long> successIDs = rowCloseActionResult.getSuccessBillID();
        List<Long> successEntryIDs = rowCloseActionResult.getSuccessEntryID();
        log.info("\u5217\u8868\u884c\u5173\u95ed\uff0c\u6821\u9a8c\u901a\u8fc7\u7684ID: " + successIDs);
        String msg;
        // When no bill passed, nothing is saved and only the RowOPHelper_7 message is returned.
        if (successIDs.size() > 0) {
            List<DynamicObject> successBillColl = new ArrayList<>();
            for (DynamicObject bill : billColl) {
                Long billID = (Long) bill.getPkValue();
                if (successIDs.contains(billID)) {
                    // Starts as CLOSED and switches to the UNCLOSED value as soon as any entry,
                    // after this pass, has a rowclosestatus equal to CloseStatusEnum.UNCLOSED's
                    // value.
                    String closeStatus = CloseStatusEnum.CLOSED.getValue();
                    DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject billEntry : billEntrys) {
                        Long entryID = (Long) billEntry.getPkValue();
                        if (successEntryIDs.contains(entryID)) {
                            // The status is set on the caller's own bill objects, so the passed
                            // array shows the change even if the save later fails.
                            billEntry.set("rowclosestatus", RowCloseStatusEnum.ROWCLOSE.getValue());
                        }
                        String rowCloseStatus = billEntry.getString("rowclosestatus");
                        if (CloseStatusEnum.UNCLOSED.getValue().equals(rowCloseStatus)) {
                            closeStatus = CloseStatusEnum.UNCLOSED.getValue();
                        }
                    }
                    bill.set("closestatus", closeStatus);
                    // Only a bill left fully closed is stamped with closer and closedate; a partly
                    // closed bill keeps whatever those fields held.
                    if (CloseStatusEnum.CLOSED.getValue().equals(closeStatus)) {
                        bill.set("closer", ADMINISTRATORID);
                        bill.set("closedate", TimeServiceHelper.now());
                    }
                    successBillColl.add(bill);
                }
            }
            // {0} receives the number of passing bills and {1} the number of passing entries; the
            // text is returned only if the transaction block throws nothing.
            msg = MessageFormat.format(
                    ResManager.loadKDString("{0}\u6761\u5355\u636e\u7684{1}\u5206\u5f55\u88ab\u6210\u529f\u5173\u95ed\u3002", "RowOPHelper_5", "scmc-sm-business", new Object[0]),
                    String.valueOf(successIDs.size()), String.valueOf(successEntryIDs.size()));
            String errorMsg = "";
            // The bill save, reservation release, sales order update and credit update share this
            // transaction; a failure in any of them marks it for rollback before the handle
            // closes.
            try (TXHandle h = TX.required("RowOPHelper" + "update")) {
                log.info("doRowClose(\u5e26\u4fe1\u7528)-\u5f00\u542f\u4e8b\u52a1\uff0c\u51c6\u5907\u66f4\u65b0");
                try {
                    // Bills are saved before the reservation release so that the release and later
                    // steps run against the closed entries in the same transaction.
                    SaveServiceHelper.save(successBillColl.toArray(new DynamicObject[0]));
                    // 释放预留
                    List<Long> successEntryID = rowCloseActionResult.getSuccessEntryID();
                    Set<Long> entryIdSet = new HashSet<Long>(successEntryID);
                    // Releases reservations for the closed entry IDs through MpsReserveService; a
                    // set is passed, so duplicate entry IDs are sent once.
                    DispatchServiceHelper.invokeBizService(
                            "mpscmm",
                            "mscommon",
                            "MpsReserveService",
                            "doReleaseReserveByEntryIds",
                            new Object[] { "sm_delivernotice", "rowclose", "rowclose", entryIdSet });
                    if (rowCloseActionResult.getSalOrders().size() > 0) {
                        // 储存上游订单数据
                        SaveServiceHelper.update(rowCloseActionResult.getSalOrders().toArray(new DynamicObject[0]));
                        log.info("doRowClose(\u5e26\u4fe1\u7528)\uff0c\u66f4\u65b0\u8ba2\u5355\u7ed3\u675f");
                    }
                    // 行关闭取消信用额度占用
                    if (isCredit) {
                        // Copies the bill IDs into a set that the commit listener captures, so the
                        // listener later sees the IDs as they were at registration.
                        Set<Long> successIDSet = new HashSet<Long>(successIDs);
                        // Throws KDBizException when the credit service reports an error-type
                        // result; the catch below turns that into a rollback.
                        updateCredit(entityName, successIDSet, new HashSet<Long>(successEntryIDs), "billentry", "rowclose");

                        // Registered only after updateCredit returned. When the transaction ends,
                        // the listener either clears the credit journal written for these bills
                        // (rollback) or asks the credit service to run its pending update and
                        // release its locks (commit).
                        TX.addCommitListener(new CommitListener() {
                            @Override
                            public void onEnded(boolean rollbacked) {
                                String finalItemKey = "rowclose";
                                if (rollbacked) {
                                    // 如果事务回滚了
                                    DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
                                            "rollbackCreditJournal", new Object[] { new ArrayList<>(successIDSet),
                                                    finalItemKey }); // 那把信用占用日志清除
                                } else {
                                    // The cache key is scoped to the current request through its
                                    // trace ID.
                                    String cacheKey = "CCM:CREDIT:UPDATE:" + RequestContext.get().getTraceId();
                                    DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
                                            "execUpdateAndReleaseLocks", new Object[] { cacheKey, new HashMap<>() });
                                }
                            }
                        });
                    }
                } catch (KDBizException kde) {
                    // Both catches mark the transaction for rollback and rethrow a KDBizException
                    // whose text is the RowOPHelper_6 prefix plus the original message, so callers
                    // only ever see that one type.
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u5f02\u5e38\uff1a", "RowOPHelper_6", "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                } catch (Exception kde) {
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u5f02\u5e38\uff1a", "RowOPHelper_6", "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                }
            }
        } else {
            msg = ResManager.loadKDString("\u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u6ca1\u6709\u4efb\u4f55\u5206\u5f55\u884c\u88ab\u5173\u95ed\u3002", "RowOPHelper_7", "scmc-sm-business", new Object[0]);
        }
        return msg;
    }

    /**
     * 行关闭
     * @param billColl 表单集合
     * @param rowCloseActionResult 行关闭-操作结果
     * @return
     */
    public static String doRowClose(DynamicObject[] billColl, RowCloseActionResult rowCloseActionResult) {
        // Follows the same steps as the credit overload (entry statuses, bill save, reservation
        // release and sales order update in one transaction) but makes no credit call and
        // registers no commit listener.
        List<Long> successIDs = rowCloseActionResult.getSuccessBillID();
        List<Long> successEntryIDs = rowCloseActionResult.getSuccessEntryID();
        log.info("\u5217\u8868\u884c\u5173\u95ed\uff0c\u6821\u9a8c\u901a\u8fc7\u7684ID: " + successIDs);
        String msg;
        if (successIDs.size() > 0) {
            List<DynamicObject> successBillColl = new ArrayList<>();
            for (DynamicObject bill : billColl) {
                Long billID = (Long) bill.getPkValue();
                if (successIDs.contains(billID)) {
                    String closeStatus = CloseStatusEnum.CLOSED.getValue();
                    DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject billEntry : billEntrys) {
                        Long entryID = (Long) billEntry.getPkValue();
                        // The bill closes fully only when, after this pass, no entry's status
                        // equals CloseStatusEnum.UNCLOSED's value; as above, the statuses change
                        // on the caller's objects.
                        if (successEntryIDs.contains(entryID)) {
                            billEntry.set("rowclosestatus", RowCloseStatusEnum.ROWCLOSE.getValue());
                        }
                        String rowCloseStatus = billEntry.getString("rowclosestatus");
                        if (CloseStatusEnum.UNCLOSED.getValue().equals(rowCloseStatus)) {
                            closeStatus = CloseStatusEnum.UNCLOSED.getValue();
                        }
                    }
                    bill.set("closestatus", closeStatus);
                    if (CloseStatusEnum.CLOSED.getValue().equals(closeStatus)) {
                        bill.set("closer", ADMINISTRATORID);
                        bill.set("closedate", TimeServiceHelper.now());
                    }
                    successBillColl.add(bill);
                }
            }
            msg = MessageFormat.format(
                    ResManager.loadKDString("{0}\u6761\u5355\u636e\u7684{1}\u5206\u5f55\u88ab\u6210\u529f\u5173\u95ed\u3002", "RowOPHelper_5", "scmc-sm-business", new Object[0]),
                    String.valueOf(successIDs.size()), String.valueOf(successEntryIDs.size()));
            String errorMsg = "";
            // A failure in the save, the release or the order update marks this transaction for
            // rollback before the exception leaves.
            try (TXHandle h = TX.required("RowOPHelper" + "update")) {
                log.info("doRowClose-\u5f00\u542f\u4e8b\u52a1\uff0c\u51c6\u5907\u66f4\u65b0");
                try {
                    SaveServiceHelper.save(successBillColl.toArray(new DynamicObject[0]));
                    // 释放预留
                    List<Long> successEntryID = rowCloseActionResult.getSuccessEntryID();
                    Set<Long> entryIdSet = new HashSet<Long>(successEntryID);
                    DispatchServiceHelper.invokeBizService(
                            "mpscmm",
                            "mscommon",
                            "MpsReserveService",
                            "doReleaseReserveByEntryIds",
                            new Object[] { "sm_delivernotice", "rowclose", "rowclose", entryIdSet });
                    if (rowCloseActionResult.getSalOrders().size() > 0) {
                        // 储存上游订单数据
                        SaveServiceHelper.update(rowCloseActionResult.getSalOrders().toArray(new DynamicObject[0]));
                        log.info("doRowClose\uff0c\u66f4\u65b0\u8ba2\u5355\u7ed3\u675f");
                    }
                } catch (KDBizException kde) {
                    // The error is rethrown with the RowOPHelper_6 prefix, just as in the credit
                    // overload.
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u5f02\u5e38\uff1a", "RowOPHelper_6", "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                } catch (Exception kde) {
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u5f02\u5e38\uff1a", "RowOPHelper_6", "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                }
            }
        } else {
            msg = ResManager.loadKDString("\u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u6ca1\u6709\u4efb\u4f55\u5206\u5f55\u884c\u88ab\u5173\u95ed\u3002", "RowOPHelper_7", "scmc-sm-business", new Object[0]);
        }
        return msg;
    }

    /**
     * 行反关闭
     * @param billColl 表单集合
     * @param rowCloseActionResult 行关闭-操作结果
     * @param entityName 配置表实体编号
     * @param isCredit 是否用信用
     * @return
     */
    public static String doRowUnClose(DynamicObject[] billColl, RowCloseActionResult rowCloseActionResult,
                                      String entityName, boolean isCredit) {
        // Uses the bill and entry IDs of a prior checkRowUnClose result on the same bills.
        List<Long> successIDs = rowCloseActionResult.getSuccessBillID();
        List<Long> successEntryIDs = rowCloseActionResult.getSuccessEntryID();
        String msg;
        if (successIDs.size() > 0) {
            List<DynamicObject> successBillColl = new ArrayList<>();
            for (DynamicObject bill : billColl) {
                Long billID = (Long) bill.getPkValue();
                if (successIDs.contains(billID)) {
                    // 校验通过
                    DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject billEntry : billEntrys) {
                        Long entryID = (Long) billEntry.getPkValue();
                        if (successEntryIDs.contains(entryID)) {
                            // Passing entries go back to UNROWCLOSE, and entries outside the
                            // result keep their status; these bill objects are the ones saved
                            // below.
                            billEntry.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
                        }
                    }
                    successBillColl.add(bill);
                }
            }
            // {0} is the passing bill count and {1} the passing entry count, as with the close
            // message.
            msg = MessageFormat.format(
                    ResManager.loadKDString("{0}\u6761\u5355\u636e\u7684{1}\u5206\u5f55\u88ab\u6210\u529f\u53cd\u5173\u95ed\u3002", "RowOPHelper_8", "scmc-sm-business", new Object[0]),
                    String.valueOf(successIDs.size()), String.valueOf(successEntryIDs.size()));
            String errorMsg = "";
            try (TXHandle h = TX.required("RowOPHelper" + "update")) {
                log.info("doRowUnClose(\u5e26\u4fe1\u7528)\uff0c\u5f00\u542f\u4e8b\u52a1\uff0c\u51c6\u5907\u66f4\u65b0");
                try {
                    SaveServiceHelper.save(successBillColl.toArray(new DynamicObject[0]));
                    // 撤销预留释放
                    List<Long> successEntryID = rowCloseActionResult.getSuccessEntryID();
                    Set<Long> entryIdSet = new HashSet<Long>(successEntryID);
                    // Undoes the earlier reservation release for these entries. An OperationResult
                    // that reports failure with a message is rethrown and reaches the catch below,
                    // which prefixes RowOPHelper_9.
                    Object reserveResult = DispatchServiceHelper.invokeBizService(
                            "mpscmm",
                            "mscommon",
                            "MpsReserveService",
                            "unDoReleaseReserveByEntryIds",
                            new Object[] { "sm_delivernotice", "rowclose", "rowunclose", entryIdSet });
                    if (reserveResult instanceof OperationResult && reserveResult != null) {
                        OperationResult reserveOpRes = (OperationResult) reserveResult;
                        if (!reserveOpRes.isSuccess() && StringUtils.isNotEmpty(reserveOpRes.getMessage())) {
                            throw new KDBizException(errorMsg + reserveOpRes.getMessage());
                        }
                    }

                    // These orders were built with the UNROWCLOSE sign, so their associated and
                    // delivered quantities grow back by the amounts collected during the check.
                    if (rowCloseActionResult.getSalOrders().size() > 0) {
                        // 储存上游订单数据
                        SaveServiceHelper.update(rowCloseActionResult.getSalOrders().toArray(new DynamicObject[0]));
                        log.info("doRowUnClose(\u5e26\u4fe1\u7528)\uff0c\u66f4\u65b0\u8ba2\u5355\u7ed3\u675f");
                    }
                    // 行反关闭信用额度处理
                    if (isCredit) {
                        Set<Long> successIDSet = new HashSet<Long>(successIDs);
                        // The operation key rowunclose tells the credit service to take occupation
                        // back for the reopened entries; an error result throws and rolls back.
                        updateCredit(entityName, successIDSet, new HashSet<Long>(successEntryIDs), "billentry", "rowunclose");

                        // Works like the close listener but uses rowunclose as the item key when
                        // clearing the journal after a rollback.
                        TX.addCommitListener(new CommitListener() {
                            @Override
                            public void onEnded(boolean rollbacked) {
                                String finalItemKey = "rowunclose";
                                if (rollbacked) {
                                    // 如果事务回滚了
                                    DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
                                            "rollbackCreditJournal", new Object[] { new ArrayList<>(successIDSet),
                                                    finalItemKey }); // 那把信用占用日志清除
                                } else {
                                    String cacheKey = "CCM:CREDIT:UPDATE:" + RequestContext.get().getTraceId();
                                    DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
                                            "execUpdateAndReleaseLocks", new Object[] { cacheKey, new HashMap<>() });
                                }
                            }
                        });
                    }
                } catch (KDBizException kde) {
                    // Any failure, including a failed reservation result, is rethrown with the
                    // RowOPHelper_9 prefix after the transaction is marked for rollback.
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u53cd\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u5f02\u5e38\uff1a", "RowOPHelper_9", "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                } catch (Exception kde) {
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u53cd\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u5f02\u5e38\uff1a", "RowOPHelper_9", "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                }
            }
        } else {
            msg = ResManager.loadKDString("\u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u6ca1\u6709\u4efb\u4f55\u5206\u5f55\u884c\u88ab\u53cd\u5173\u95ed\u3002", "RowOPHelper_10", "scmc-sm-business", new Object[0]);
        }
        return msg;
    }

    /**
     * 行反关闭
     * @param billColl 表单集合
     * @param rowCloseActionResult 行关闭-操作结果
     * @return
     */
    public static String doRowUnClose(DynamicObject[] billColl, RowCloseActionResult rowCloseActionResult) {
        // The unclose steps without credit: entry statuses, bill save, undoing the reservation
        // release with a result check, and the sales order update.
        List<Long> successIDs = rowCloseActionResult.getSuccessBillID();
        List<Long> successEntryIDs = rowCloseActionResult.getSuccessEntryID();
        String msg;
        if (successIDs.size() > 0) {
            List<DynamicObject> successBillColl = new ArrayList<>();
            for (DynamicObject bill : billColl) {
                Long billID = (Long) bill.getPkValue();
                if (successIDs.contains(billID)) {
                    // 校验通过
                    DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject billEntry : billEntrys) {
                        Long entryID = (Long) billEntry.getPkValue();
                        if (successEntryIDs.contains(entryID)) {
                            billEntry.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
                        }
                    }
                    successBillColl.add(bill);
                }
            }
            msg = MessageFormat.format(
                    ResManager.loadKDString("{0}\u6761\u5355\u636e\u7684{1}\u5206\u5f55\u88ab\u6210\u529f\u53cd\u5173\u95ed\u3002", "RowOPHelper_8", "scmc-sm-business", new Object[0]),
                    String.valueOf(successIDs.size()), String.valueOf(successEntryIDs.size()));
            String errorMsg = "";
            try (TXHandle h = TX.required("RowOPHelper" + "update")) {
                log.info("doRowUnClose\uff0c\u5f00\u542f\u4e8b\u52a1\uff0c\u51c6\u5907\u66f4\u65b0");
                try {
                    SaveServiceHelper.save(successBillColl.toArray(new DynamicObject[0]));
                    // 撤销预留释放
                    List<Long> successEntryID = rowCloseActionResult.getSuccessEntryID();
                    Set<Long> entryIdSet = new HashSet<Long>(successEntryID);
                    Object reserveResult = DispatchServiceHelper.invokeBizService(
                            "mpscmm",
                            "mscommon",
                            "MpsReserveService",
                            "unDoReleaseReserveByEntryIds",
                            new Object[] { "sm_delivernotice", "rowclose", "rowunclose", entryIdSet });
                    // A failed reservation result carrying a message aborts the transaction; a
                    // failure without a message, or any other result type, lets processing go on.
                    if (reserveResult instanceof OperationResult && reserveResult != null) {
                        OperationResult reserveOpRes = (OperationResult) reserveResult;
                        if (!reserveOpRes.isSuccess() && StringUtils.isNotEmpty(reserveOpRes.getMessage())) {
                            throw new KDBizException(errorMsg + reserveOpRes.getMessage());
                        }
                    }

                    if (rowCloseActionResult.getSalOrders().size() > 0) {
                        // 储存上游订单数据
                        SaveServiceHelper.update(rowCloseActionResult.getSalOrders().toArray(new DynamicObject[0]));
                        log.info("doRowUnClose\uff0c\u66f4\u65b0\u8ba2\u5355\u7ed3\u675f");
                    }
                } catch (KDBizException kde) {
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u53cd\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u5f02\u5e38\uff1a", "RowOPHelper_9", "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                } catch (Exception kde) {
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u53cd\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u5f02\u5e38\uff1a", "RowOPHelper_9", "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                }
            }
        } else {
            msg = ResManager.loadKDString("\u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u6ca1\u6709\u4efb\u4f55\u5206\u5f55\u884c\u88ab\u53cd\u5173\u95ed\u3002", "RowOPHelper_10", "scmc-sm-business", new Object[0]);
        }
        return msg;
    }

    /**
     * 组装需要回写的上游销售订单
     * @param srcBillIDs 订单id集合
     * @param returnBackBaseQtyCache 按订单分录ID需要退回的基本单位数量
     * @param returnBackQtyCache
     * @param opType
     * @return
     */
    public static List<DynamicObject> buildSalorders(Set<Long> srcBillIDs,
                                                     Map<Long, BigDecimal> returnBackBaseQtyCache, Map<Long, BigDecimal> returnBackQtyCache, RowCloseStatusEnum opType) {
        // The sign comes from opType: ROWCLOSE keeps 1, so collected amounts are subtracted from
        // the order entry; UNROWCLOSE turns it to -1, so they are added back.
        BigDecimal multiSign = BigDecimal.ONE;
        if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(opType.getValue())) {
            multiSign = multiSign.negate();
        }
        log.info(opType.toString() + "\uff0cmultiSign:" + multiSign);
        QFBuilder idFilter = new QFBuilder();
        // Loads only the orders collected during the check, with the quantity, unit and material
        // fields that the adjustment below reads.
        idFilter.add("id", "in", srcBillIDs);
        List<String> selecties = Arrays.asList("billno", "associatedbaseqty", "associatedqty", "basedeliqty", "deliqty",
                "billno", "seq", "unit", "baseunit", "material");
        DynamicObject[] salorders = BusinessDataServiceHelper.load("sm_salorder", String.join(",", selecties),
                idFilter.toArray());

        // Every loaded order is added, whether or not any of its entries changed, so the do
        // methods save all of them.
        List<DynamicObject> salOrderColl = new ArrayList<>(salorders.length);
        log.info(ResManager.loadKDString("buildSalorders\uff0c\u5f00\u59cb\u7ec4\u88c5\u8ba2\u5355\u6570\u636e\uff0c\u7f13\u5b58\u4e2d\u7684\u6570\u636e\u4e3a\uff1a", "RowOPHelper_13", "scmc-sm-business", new Object[0]) + returnBackQtyCache + ", "
                + returnBackBaseQtyCache);
        // LinkedHashMap keeps the log lines in the order the entries were adjusted.
        Map<Object, String> logMap = new LinkedHashMap<>();
        // 循环上游销售订单数据
        for (DynamicObject salOrder : salorders) {
            DynamicObjectCollection salOrderEntrys = salOrder.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : salOrderEntrys) {
                // Order entries without a collected amount keep their loaded values;
                // returnBackQtyCache only serves here as the set of entries to touch.
                if (returnBackQtyCache.containsKey(entry.getPkValue())) {
                    // 基本单位关联量 = 销售订单明细.基本单位关联量 - 上下文.基本单位还原[明细ID]
                    BigDecimal associatBaseQty = entry.getBigDecimal("associatedbaseqty")
                            .subtract(multiSign.multiply(returnBackBaseQtyCache.get(entry.getPkValue())));
                    // For example, associatedbaseqty 100 with a collected amount of 30 becomes 70
                    // on close (sign 1) and 130 on unclose (sign -1).
                    entry.set("associatedbaseqty", associatBaseQty);
                    // The unit quantity is recomputed from the new base quantity through the
                    // material's unit conversion, not taken from returnBackQtyCache, so it stays
                    // consistent with the base value.
                    BigDecimal associatQty = BillTplHelper.getDesQtyConv(entry.getDynamicObject("material.masterid"),
                            entry.getDynamicObject("baseunit"), associatBaseQty, entry.getDynamicObject("unit"));
                    entry.set("associatedqty", associatQty);
                    // 基本单位已发量 = 销售订单明细.已发基本数量 - 上下文.基本单位还原[明细ID]
                    BigDecimal delivBaseQty = entry.getBigDecimal("basedeliqty")
                            .subtract(multiSign.multiply(returnBackBaseQtyCache.get(entry.getPkValue())));
                    // basedeliqty moves by the same signed base amount as associatedbaseqty, and
                    // deliqty is then derived from it in the same way.
                    entry.set("basedeliqty", delivBaseQty);
                    BigDecimal delivQty = BillTplHelper.getDesQtyConv(entry.getDynamicObject("material.masterid"),
                            entry.getDynamicObject("baseunit"), delivBaseQty, entry.getDynamicObject("unit"));
                    entry.set("deliqty", delivQty);
                    // One line per adjusted order entry, keyed by entry ID, holding the values
                    // after the adjustment for the summary log below.
                    String tip = salOrder.getString("billno") + ", " + salOrder.getPkValue()
                            + ", associatedbaseqty " + entry.getBigDecimal("associatedbaseqty")
                            + ", associatedqty " + entry.getBigDecimal("associatedqty")
                            + ", basedeliqty " + entry.getBigDecimal("basedeliqty")
                            + ", deliqty " + entry.getBigDecimal("deliqty");
                    logMap.put(entry.getPkValue(), tip);
                }
            }
            salOrderColl.add(salOrder);
        }

        log.info(ResManager.loadKDString("\u7ec4\u88c5\u6570\u636e\u5b8c\u6210\uff0c\u7ec4\u88c5\u7ed3\u6784\u4e3a\uff1a", "RowOPHelper_14", "scmc-sm-business", new Object[0]) + logMap);

        return salOrderColl;
    }

    /**
     * 检查行取消关闭
     * @param billColl
     * @param selEntryIDs
     * @return
     */
    public static RowCloseActionResult checkRowUnClose(DynamicObject[] billColl, List<Long> selEntryIDs) {
        // Uses the same caches as checkRowClose; paramCache is shared with getSalorderEntry4Check,
        // so orgs already read there are not queried again.
        Map<Long, Boolean> paramCache = new HashMap<>();
        Map<Long, Boolean> permissionCache = new HashMap<>();
        RowCloseActionResult rowCloseActionResult = new RowCloseActionResult();
        String billNo;
        Set<Long> beUpdateBillIDs = new HashSet<>();
        Map<Long, BigDecimal> returnBackBaseQtyCache = new HashMap<Long, BigDecimal>();
        Map<Long, BigDecimal> returnBackQtyCache = new HashMap<Long, BigDecimal>();
        log.info("checkRowUnClose, returnBackQtyCache: " + returnBackQtyCache + "returnBackBaseQtyCache:"
                + returnBackBaseQtyCache);
        // Loads the capacity of every candidate source order entry in one query up front. The
        // array's second element is raised in place as entries are accepted, so later entries of
        // the same order entry see what earlier ones took.
        Map<Long, BigDecimal[]> salOrderEntryQtyCache = getSalorderEntry4Check(billColl, selEntryIDs, paramCache);
        Set<Long> billIds = new HashSet<>(256);
        for (DynamicObject bill : billColl) {
            // Collects the IDs of all bills so the control validation can run once for the whole
            // batch.
            billIds.add(bill.getLong("id"));
        }
        // The returned map goes from bill ID to a message; a nonempty message rejects that bill
        // before any of its entries is examined.
        Map<Long, String> validResult = RecControlHelper.doControlValid(billIds, selEntryIDs, new ArrayList<>());
        for (DynamicObject bill : billColl) {
            billNo = bill.getString("billno");
            String closeStatus = bill.getString("closestatus");
            String billStatus = bill.getString("billstatus");
            DynamicObject org = bill.getDynamicObject("org");
            // The permission check uses the rowunclose key and is cached per org, as in
            // checkRowClose.
            permissionCache.computeIfAbsent((Long) org.getPkValue(), (k) -> {
                return BillTplHelper.checkPermission("rowunclose", org, "sm", "sm_delivernotice");
            });
            boolean permissionFlag = permissionCache.get(org.getPkValue());
            // 检查权限
            if (!permissionFlag) {
                // 没有行反关闭权限
                rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u6ca1\u6709\u64cd\u4f5c\u6743\u9650", "RowOPHelper_0", "scmc-sm-business", new Object[0]));
            } else {
                // 1. 检查单据是否为全行关闭
                if (!CloseStatusEnum.CLOSED.getValue().equals(closeStatus)) {
                    // 2. 检查单据状态是否是“已审核”状态
                    if (StatusEnum.AUDIT.getValue().equals(billStatus)) {
                        // Usually the value was already cached by getSalorderEntry4Check; the
                        // lambda only runs for an org seen here for the first time.
                        boolean closetoupdate = paramCache.computeIfAbsent((Long) org.getPkValue(), (key) -> {
                            Object param = AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "closetoupdate");
                            if (param == null) {
                                param = Boolean.FALSE;
                            }
                            return (Boolean) param;
                        });
                        Long billId = bill.getLong("id");
                        // 作业控制校验
                        if (StringUtils.isNotEmpty(validResult.get(billId))) {
                            rowCloseActionResult.putErrorMsg(billNo, validResult.get(billId));
                            // continue skips this bill's entry loop and its success handling; its
                            // error is already recorded.
                            continue;
                        }
                        DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                        boolean entryStatusSuccess = false;
                        boolean entryQtySuccess = false;
                        for (DynamicObject billEntry : billEntrys) {
                            Long entryID = (Long) billEntry.getPkValue();
                            // 若选中行分录为勾选状态
                            if (selEntryIDs.contains(entryID)) {
                                String rowCloseStatus = billEntry.getString("rowclosestatus");
                                String rowTerminateStatus = billEntry.getString("rowterminatestatus");
                                // 若行终止状态为未行终止, 行关闭状态为行关闭
                                if ((rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue()
                                        .equals(rowTerminateStatus))
                                        && RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {
                                    // The entry passed the status test; whether it is actually
                                    // accepted also depends on the quantity check below.
                                    entryStatusSuccess = true;

                                    Long srcBillID = billEntry.getLong("srcbillid");
                                    Long srcBillEntryID = billEntry.getLong("srcbillentryid");
                                    String srcBillEntity = billEntry.getString("srcbillentity");
                                    // The quantity check applies only with write-back on, some
                                    // order data loaded and a sales order source; otherwise the
                                    // else branch accepts the entry on status alone.
                                    if (closetoupdate && salOrderEntryQtyCache.size() > 0
                                            && !(srcBillID.longValue() == 0 || srcBillEntryID.longValue() == 0)
                                            && "sm_salorder".equals(srcBillEntity)) {
                                        // Element 0 holds the value read from the column aliased
                                        // fbaseqty and element 1 the order entry's associated base
                                        // quantity, as filled by getSalorderEntry4Check.
                                        BigDecimal[] salOrderEntryQty = salOrderEntryQtyCache.get(srcBillEntryID);
                                        BigDecimal salOrderEntryBaseQty = salOrderEntryQty[0];
                                        BigDecimal salOrderEntryAssociateQty = salOrderEntryQty[1];

                                        // The entry passes when its open base amount plus element
                                        // 1 stays within element 0. For example, 100 and 90 with
                                        // an open 20 - 15 = 5 give 95 <= 100, but a further entry
                                        // needing 10 then gives 105 and is refused.
                                        BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
                                        BigDecimal associateBaseQty = billEntry.getBigDecimal("associatedbaseqty");
                                        BigDecimal qty = billEntry.getBigDecimal("qty");
                                        BigDecimal associateQty = billEntry.getBigDecimal("associatedqty");
                                        // 若销售订单-下游出库存在未发生数量，则可退回
                                        if (baseQty.subtract(associateBaseQty).add(salOrderEntryAssociateQty)
                                                .compareTo(salOrderEntryBaseQty) <= 0) {

                                            BigDecimal baseQtyCache = returnBackBaseQtyCache.get(srcBillEntryID);
                                            if (baseQtyCache != null) {
                                                returnBackBaseQtyCache.put(srcBillEntryID,
                                                        baseQtyCache.add(baseQty.subtract(associateBaseQty)));
                                            } else {
                                                returnBackBaseQtyCache.put(srcBillEntryID,
                                                        baseQty.subtract(associateBaseQty));
                                            }
                                            BigDecimal qtyCache = returnBackQtyCache.get(srcBillEntryID);
                                            if (qtyCache != null) {
                                                returnBackQtyCache.put(srcBillEntryID, qtyCache.add(qty.subtract(associateQty)));
                                            } else {
                                                returnBackQtyCache.put(srcBillEntryID, qty.subtract(associateQty));
                                            }

                                            // Raising the cached associated quantity makes the
                                            // capacity check add up across all accepted entries in
                                            // this call.
                                            salOrderEntryQty[1] = salOrderEntryAssociateQty.add(baseQty.subtract(associateBaseQty));
                                            entryQtySuccess = true;
                                            // Only entries that passed the quantity check become
                                            // success entries, so a refused entry stays row
                                            // closed.
                                            rowCloseActionResult.addSuccessEntryID(entryID);
                                            beUpdateBillIDs.add(srcBillID);

                                        }

                                    } else {
                                        // Without write-back or a sales order source, the entry
                                        // gives nothing back and needs no capacity.
                                        entryQtySuccess = true;
                                        rowCloseActionResult.addSuccessEntryID(entryID);
                                    }
                                }
                            }
                        }

                        // There are two failure messages: RowOPHelper_11 when no selected entry
                        // was row closed and not terminated, and RowOPHelper_12 when some were but
                        // none passed the quantity check.
                        if (!entryStatusSuccess) {
                            rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u9009\u4e2d\u7684\u5206\u5f55\u884c\u4e2d\u6ca1\u6709\u53ef\u53cd\u5173\u95ed\u7684\u884c\u3002", "RowOPHelper_11", "scmc-sm-business", new Object[0]));
                        } else {
                            if (!entryQtySuccess) {
                                rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u4e0a\u6e38\u9500\u552e\u8ba2\u5355\u5b58\u5728\u5206\u5f55\u672a\u53d1\u751f\u6570\u91cf\u65e0\u6cd5\u6ee1\u8db3\u56de\u9000\u8981\u6c42\u3002", "RowOPHelper_12", "scmc-sm-business", new Object[0]));
                            } else {
                                rowCloseActionResult.addSuccessBillID((Long) bill.getPkValue());
                            }
                        }

                    } else {
                        rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u5355\u636e\u72b6\u6001\u4e3a\u201c\u5df2\u5ba1\u6838\u201d\u65f6\uff0c\u624d\u5141\u8bb8\u884c\u53cd\u5173\u95ed\u3002", "RowOPHelper_16", "scmc-sm-business", new Object[0]));
                    }
                } else {
                    rowCloseActionResult.putErrorMsg(billNo,
                            ResManager.loadKDString("\u5173\u95ed\u72b6\u6001\u4e3a\u201c\u5df2\u5173\u95ed\u201d\u65f6\uff0c\u4e0d\u5141\u8bb8\u884c\u53cd\u5173\u95ed\u3002", "RowOPHelper_15", "scmc-sm-business", new Object[0]));
                }
            }
        }
        // Orders are built with UNROWCLOSE, which adds the collected amounts back to their
        // associated and delivered quantities.
        if (beUpdateBillIDs.size() > 0) {
            // 加载，更新上游销售订单
            List<DynamicObject> salOrderColl = buildSalorders(beUpdateBillIDs, returnBackBaseQtyCache, returnBackQtyCache,
                    RowCloseStatusEnum.UNROWCLOSE);
            rowCloseActionResult.setSalOrders(salOrderColl);
        }
        return rowCloseActionResult;
    }

    /**
     * 获取上游销售订单的分录的数量
     * @param billColl
     * @param selEntryIDs
     * @param paramCache
     * @return
     */
    private static Map<Long, BigDecimal[]> getSalorderEntry4Check(DynamicObject[] billColl, List<Long> selEntryIDs,
                                                                  Map<Long, Boolean> paramCache) {
        // Filled by the query's result handler; entry IDs without a matching row are simply absent
        // from it.
        Map<Long, BigDecimal[]> result = new HashMap<>();
        Set<Long> beCheckSrcEntryIDs = new HashSet<>();
        for (DynamicObject bill : billColl) {
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");

            // Only orgs with closetoupdate on contribute entry IDs, so the map stays empty when no
            // org writes back; this also primes the caller's paramCache.
            boolean closetoupdate = paramCache.computeIfAbsent((Long) org.getPkValue(), (key) -> {
                Object param = AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "closetoupdate");
                if (param == null) {
                    param = Boolean.FALSE;
                }
                return (Boolean) param;
            });
            if (closetoupdate) {
                for (DynamicObject billEntry : billEntrys) {
                    Long entryID = (Long) billEntry.getPkValue();
                    String rowCloseStatus = billEntry.getString("rowclosestatus");
                    String rowTerminateStatus = billEntry.getString("rowterminatestatus");
                    // 若选中行分录为勾选状态 && 若行终止状态为未行终止, 行关闭状态为行关闭
                    if (selEntryIDs.contains(entryID) &&

                            (rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue()
                                    .equals(rowTerminateStatus)) &&

                            RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {

                        // The entry conditions match checkRowUnClose, so only entries that could
                        // be reopened with write-back are queried.
                        Long srcBillID = billEntry.getLong("srcbillid");
                        Long srcBillEntryID = billEntry.getLong("srcbillentryid");
                        String srcBillEntity = billEntry.getString("srcbillentity");
                        if (!(srcBillID.longValue() == 0 || srcBillEntryID.longValue() == 0)
                                && "sm_salorder".equals(srcBillEntity)) {
                            beCheckSrcEntryIDs.add(srcBillEntryID);
                        }
                    }
                }
            }
        }
        if (beCheckSrcEntryIDs.size() > 0) {
            // IDs are joined as quoted, comma-separated values; the substring below drops the
            // trailing comma and needs at least one ID, which the size check guarantees.
            StringBuffer idFilter = new StringBuffer();
            Iterator<Long> ids = beCheckSrcEntryIDs.iterator();
            while (ids.hasNext()) {
                Long id = ids.next();
                idFilter.append('\'').append(id).append('\'').append(',');
            }
            String idStr = idFilter.substring(0, idFilter.length() - 1);
            StringBuilder sql = new StringBuilder();
            // Reads the sales order entry table and its _r table on the scm route, joined on
            // fentryid; fdeliverbaseqtyup is returned under the alias fbaseqty.
            sql.append(" SELECT t.fentryid fentryid, t.fdeliverbaseqtyup fbaseqty, r.fassociatedbaseqty fassociatedbaseqty from t_sm_salorderentry t inner join t_sm_salorderentry_r r on t.fentryid = r.fentryid  where t.fentryid in (");
            sql.append(idStr);
            sql.append(')');
            // The handler fills the shared result map and returns it, giving a two-element array
            // per order entry ID that was found.
            return DB.query(DBRoute.of("scm"), sql.toString(), null, (rs) -> {
                while (rs.next()) {
                    Long id = rs.getLong("fentryid");
                    BigDecimal baseqty = rs.getBigDecimal("fbaseqty");
                    BigDecimal associatedbaseqty = rs.getBigDecimal("fassociatedbaseqty");
                    result.put(id, new BigDecimal[] { baseqty, associatedbaseqty });
                }
                return result;
            });
        }
        // Empty when no entry needed checking; callers then skip every quantity check.
        return result;
    }

    /**
     * 获取行关闭操作的查询字段
     * @param includeEntry
     * @return
     */
    public static List<String> getSelector(boolean includeEntry) {
        // Header fields are always included, and entry fields, such as the source links and
        // quantities that the checks read, only when includeEntry is true.
        List<String> sels = new ArrayList<>(8);
        sels.add("id");
        sels.add("org");
        sels.add("billno");
        sels.add("billstatus");
        sels.add("closestatus");
        sels.add("closer");
        sels.add("closedate");
        if (includeEntry) {
            sels.add("rowclosestatus");
            sels.add("rowterminatestatus");
            sels.add("srcbillentryid");
            sels.add("srcbillid");
            sels.add("srcbillentity");
            sels.add("baseqty");
            sels.add("associatedbaseqty");
            sels.add("qty");
            sels.add("associatedqty");
            sels.add("producttype");
            sels.add("kittransfermodel");
            sels.add("kitpid");

        }
        return sels;
    }

    /**
     * 获取发货通知单的数据
     * @param billIDs
     * @param includeEntry
     * @return
     */
    public static DynamicObject[] getDeliverBills(Set<Long> billIDs, boolean includeEntry) {
        QFBuilder deliverBuilder = new QFBuilder();
        // Loads every delivery notice whose ID is in the set, with the fields named by
        // getSelector.
        deliverBuilder.add("id", "in", billIDs);

        return BusinessDataServiceHelper.load("sm_delivernotice", String.join(",", getSelector(includeEntry)),
                deliverBuilder.toArray());
    }

    /**
     * 获取单据的数据（仅id）
     * @param billIDs
     * @param entityName
     * @return
     */
    public static DynamicObject[] getBills(Set<Long> billIDs, String entityName) {
        QFBuilder billBuilder = new QFBuilder();
        billBuilder.add("id", "in", billIDs);

        // Loads only the id field of the given entity's bills.
        return BusinessDataServiceHelper.load(entityName, "id", billBuilder.toArray());
    }

    /**
     * 记录日志
     * @param opResult
     * @param org
     * @param operationKey
     * @param msg
     * @param entityName
     */
    public static void writeLog(OperationResult opResult, DynamicObject org, String operationKey, String msg,
                                String entityName) {
        // A result already flagged, or a null org, writes nothing; after writing, the flag is set
        // so another call with the same result adds no duplicate log.
        if (opResult.isCancelWriteLog() || org == null) {
            return;
        }
        ILogService logService = ServiceFactory.getService(ILogService.class);
        List<AppLogInfo> appLogInfoList = new ArrayList<>();
        Long mainOrgId = (Long) org.getPkValue();

        // A single log record is built from the message, the org ID, the operation and the entity.
        AppLogInfo logInfo = buildLogInfo(msg, mainOrgId, operationKey, entityName);

        appLogInfoList.add(logInfo);

        logService.addBatchLog(appLogInfoList);
        opResult.setCancelWriteLog(true);
    }

    private static AppLogInfo buildLogInfo(String msg, Long orgId, String operationKey, String entityName) {
        // Stays empty when no app metadata is cached under sm.
        String appId = "";
        AppLogInfo logInfo = new AppLogInfo();
        // User ID, client type and client IP are all taken from the current request context.
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        AppInfo appInfo = AppMetadataCache.getAppInfo("sm");
        if (null != appInfo) {
            appId = appInfo.getId();
        }
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityName);
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        // The operation's display name is resolved from entity metadata through getOpName.
        logInfo.setOpName(getOpName(entityName, operationKey));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    public static OperationResult createOperationResult() {
        // The flag starts false, so the first writeLog call with this result records its log.
        OperationResult result = new OperationResult();
        result.setCancelWriteLog(false);
        return result;
    }

    /**
     * 获取行关闭/行反关闭操作名称，用于记录日志信息
     * @param entityName
     * @param operationKey
     * @return
     */
    @SuppressWarnings("unchecked")
    public static String getOpName(String entityName, String operationKey) {
        String operationName = "";
        // The operation's name entry is a map keyed by language code; the current language wins,
        // zh_CN is the fallback, and otherwise the name stays empty.
        Map<String, Object> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityName, operationKey);
        if (dataEntityOperate != null && dataEntityOperate.containsKey("name")) {
            Map<String, Object> opName = (Map<String, Object>) dataEntityOperate.get("name");
            if (opName.containsKey(ResManager.getLanguage())) {
                operationName = (String) opName.get(ResManager.getLanguage());
            } else if (opName.containsKey("zh_CN")) {
                operationName = (String) opName.get("zh_CN");
            }
            return operationName;
        }
        return operationName;

    }

    /**
     * 是否配置了支持行操作的开发参数
     * @return
     */
    public static boolean supportedLineOp() {
        try {
            // Any query failure counts as not configured, so credit handling is skipped instead of
            // failing the row operation.
            return QueryServiceHelper.exists("ccm_devparam", new QFilter[] { new QFilter("key", "=", SUPPORTED_LINE_OP) });
        } catch (Exception e) {
            return false;
        }
    }

    // 支持行操作标识-开发参数
    public final static String SUPPORTED_LINE_OP = "supported_line_op";

    /**
     * Holds the entities and operations for which credit handling may run; the static block fills
     * them once with three entity keys and four operation keys.
     */
    private static Set<String> entityKeySet = new HashSet<>();
    private static Set<String> operationKeySet = new HashSet<>();
    static {
        entityKeySet.add("sm_delivernotice");
        entityKeySet.add("sm_salorder");
        entityKeySet.add("sm_returnapply");

        operationKeySet.add("rowclose");
        operationKeySet.add("rowunclose");
        operationKeySet.add("rowterminate");
        operationKeySet.add("rowunterminate");
    }

    // 是否执行信用处理
    public static boolean needInvokeCredit(String entityKey, String operationKey) {
        // supportedLineOp queries the database on every call, before the set lookups are tried.
        if (supportedLineOp() && entityKeySet.contains(entityKey) && operationKeySet.contains(operationKey)) {

            // Credit handling is invoked only under the new credit control; the old one returns
            // false even when everything else matches.
            if (CreditAppParamHelper.useNewCreditCtl()) {
                // 新信控
                return true;
            } else {
                // 老信控
                return false;
            }
        }
        return false;
    }

    /**
     * 信用检查-校验
     * @param entityKey 实体
     * @param billIDs 表单ID集合
     * @param operationKey 操作
     * @return
     */
    public static List<Map<String, String>> checkCredit(String entityKey, Set<Long> billIDs, Set<Long> acturalEntryIds,
                                                        String credit_entry_key, String operationKey) {
        List<Map<String, String>> returnMsgList = new ArrayList<Map<String, String>>();
        // A null array (no credit entity config) or no loaded bills means there is nothing to
        // check, so an empty list is returned.
        DynamicObject[] billarr = getCreditBillData(entityKey, billIDs);
        if (billarr == null || billarr.length == 0) {
            return returnMsgList;
        }
        // Entry IDs are passed as a list, with the entry collection key and operation key telling
        // the service which rows and which action to check.
        List<Long> creditEntryLineIdList = new ArrayList<>(acturalEntryIds);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> invokeCreditCheckResultList = (List<Map<String, Object>>) DispatchServiceHelper
                .invokeBizService("scmc", "ccm", "CreditService", "checkSupLineOp",
                        new Object[] { billarr, creditEntryLineIdList, credit_entry_key, operationKey, new HashMap<>() });

        // Only failed results are returned; each becomes a map with billno, message and
        // messageType, whatever the messageType is.
        for (Map<String, Object> result : invokeCreditCheckResultList) {

            Boolean success = (Boolean) result.get("success");

            if (!success) {
                String message = (String) result.get("message");
                String messageType = (String) result.get("messageType");
                Map<String, String> map = new HashMap<>(3);
                map.put("billno", (String) result.get("billno"));
                map.put("message", message);
                map.put("messageType", messageType);
                returnMsgList.add(map);
            }
        }
        return returnMsgList;
    }

    @SuppressWarnings("unchecked")
    public static void updateCredit(String entityKey, Set<Long> billIDs, Set<Long> acturalEntryIds,
                                    String credit_entry_key, String operationKey) {
        // Uses the same loading as checkRowCredit; no config or no bills means a return with no
        // service call.
        DynamicObject[] billarr = getCreditBillData(entityKey, billIDs);
        boolean isRollback = false;
        String message = "";
        if (billarr == null || billarr.length == 0) {
            return;
        }
        List<Long> creditEntryLineIdList = new ArrayList<>(acturalEntryIds);
        // updateSupLineOp returns a map whose checkResults list is scanned; a null map or list
        // counts as no error.
        Map<String, List> results = (Map<String, List>) DispatchServiceHelper.invokeBizService("scmc", "ccm",
                "CreditService", "updateSupLineOp",
                new Object[] { billarr, creditEntryLineIdList, credit_entry_key, operationKey, new HashMap<>() });

        if (results != null) {
            List<Map<String, Object>> checkResult = results.get("checkResults");
            if (checkResult != null) {
                for (Map<String, Object> result : checkResult) {
                    Boolean success = (Boolean) result.get("success");
                    // Only failures of type error abort. When several do, message keeps only the
                    // last one, such as "billno:message" of the final failing bill.
                    if (!success && "error".equals(result.get("messageType"))) {
                        String billno = (String) result.get("billno");
                        message = billno + ":" + result.get("message");
                        isRollback = true;
                    }
                }
            }
        }

        // Thrown after the scan, so the caller's transaction catch marks a rollback.
        if (isRollback) {
            throw new KDBizException(message);
        }
    }

    /**
     * 获取信用主对象字段集合
     * @param entityKey
     * @param billIDs
     * @return
     */
    private static DynamicObject[] getCreditBillData(String entityKey, Set<Long> billIDs) {

        QFBuilder deliverBuilder = new QFBuilder();
        deliverBuilder.add("id", "in", billIDs);
        Set<String> selectorSet = getCreditSelectors(entityKey);
        // No credit config exists for the entity: null is returned, which callers treat the same
        // as having no bills.
        if (selectorSet == null) {
            return null;
        }
        String selectors = String.join(",", selectorSet);
        // Loads the bills of entityKey whose IDs are in the set, with only the credit-related
        // fields.
        DynamicObject[] billarr = BusinessDataServiceHelper.load(entityKey, selectors,
                deliverBuilder.toArray());

        return billarr;
    }

    /**
     * 根据实体编码，获取信用主对象字段集合
     * @param entityKey
     * @return
     */
    private static Set<String> getCreditSelectors(String entityKey) {
        // The config record is looked up by entityKey through the cache; its selectors entry lists
        // the field names to load.
        DynamicObject entityConfig = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "ccm_entityconfig");
        if (entityConfig == null) {
            return null;
        }
        Set<String> selectors = new HashSet<>();
        DynamicObjectCollection selectorEntry = entityConfig.getDynamicObjectCollection("selectors");

        for (DynamicObject selectorRow : selectorEntry) {
            String key = selectorRow.getString("field");
            selectors.add(key);
        }
        // A set is used, so duplicates among the configured fields, billno and the
        // service-supplied fields are loaded once.
        selectors.add("billno");

        // Fields supplied by the credit service are merged in; a null or empty set adds nothing.
        Set<String> custfieldSet = getSelectors(entityKey);
        if (custfieldSet != null && !custfieldSet.isEmpty()) {
            selectors.addAll(custfieldSet);
        }
        return selectors;
    }

    /**
     * 根据实体编码，从信用服务获取信用实体配置字段集合
     * @param entityKey
     * @return
     */
    @SuppressWarnings("unchecked")
    private static Set<String> getSelectors(String entityKey) {

        // The result is cast unchecked to a set of field names; null passes through to
        // getCreditSelectors, which checks for it.
        Object selectorFieldSet = DispatchServiceHelper.invokeBizService("scmc", "ccm", "CreditService",
                "getCreditEntityConfigField", new Object[] { entityKey });

        return (Set<String>) selectorFieldSet;
    }
}
