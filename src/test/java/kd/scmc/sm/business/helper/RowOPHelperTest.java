/*
 * Checks row close and row unclose of delivery notices against stored sales orders, outbound
 * bills, reserve records, credit limits and logs. Every run follows one order: `getDeliverBills`
 * loads the notices, a check method builds a `RowCloseActionResult` of passing rows and per-bill
 * errors, and the matching do method applies that result and saves it. Closing a row gives its
 * unshipped base qty (base minus associated) back to the linked sales order row, and unclosing
 * takes it again, subject to the order's delivery limit. The helpers at the end build and store
 * records with fixed ids, and each test uses its own id range.
 */
package kd.scmc.sm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.business.pojo.RowCloseActionResult;

/** Row close / unclose of delivery notices (ids 40000-49999). */
public class RowOPHelperTest {
    private static final long USER = 40001L;
    /**
     * Messages are compared as stored text, so these constants must match the helper's texts
     * exactly.
     */
    private static final String ROW_UNCLOSE_FAILED = "\u884c\u53cd\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u5f02\u5e38\uff1a";
    private static final String QTY_NOT_ENOUGH = "\u4e0a\u6e38\u9500\u552e\u8ba2\u5355\u5b58\u5728\u5206\u5f55\u672a\u53d1\u751f\u6570\u91cf\u65e0\u6cd5\u6ee1\u8db3\u56de\u9000\u8981\u6c42\u3002";

    @BeforeEach
    void login() {
        // Runs before each test so every helper call sees USER, who has permission on the orgs
        // built by `org`.
        RequestContext.set(new RequestContext(USER, "zh_CN", "web", "10.0.0.4"));
    }

    @Test
    void rowCloseClosesRowsAndLowersOrderQuantities() {
        DynamicObject org = org(41000L);
        salOrder(41100L, 41101L, 41102L);
        DynamicObject a = notice(41300L, org, "C", "A");
        // Notice a's row has 20 base with 5 associated, so 15 is unshipped; b's row has 10
        // unshipped.
        linkedRow(a, 41301L, 41100L, 41101L, "A", "20", "5");
        DynamicObject b = notice(41400L, org, "C", "A");
        linkedRow(b, 41401L, 41100L, 41102L, "A", "10", "0");
        // An unselected open row keeps bill b's head open.
        row(b, 41402L, "rowclosestatus", "A");
        save(a, b, obj("msmod_reserve_record", 41500L, "billentity", "sm_delivernotice", "billentryid", 41301L,
                "released", false));

        DynamicObject[] bills = RowOPHelper.getDeliverBills(Set.of(41300L, 41400L), true);
        RowCloseActionResult result = RowOPHelper.checkRowClose(bills, List.of(41301L, 41401L));
        String msg = RowOPHelper.doRowClose(bills, result);

        assertEquals("2\u6761\u5355\u636e\u76842\u5206\u5f55\u88ab\u6210\u529f\u5173\u95ed\u3002", msg);
        DynamicObject closed = load("sm_delivernotice", 41300L);
        // With its only row closed, bill a's head is closed and gets a closer and a close date.
        assertEquals("B", closed.getString("closestatus"));
        assertEquals(1L, closed.getLong("closer"));
        assertNotNull(closed.getDate("closedate"));
        assertEquals("B", rowOf(closed, 41301L).getString("rowclosestatus"));
        DynamicObject open = load("sm_delivernotice", 41400L);
        assertEquals("A", open.getString("closestatus"));
        assertEquals("B", rowOf(open, 41401L).getString("rowclosestatus"));
        assertEquals("A", rowOf(open, 41402L).getString("rowclosestatus"));
        DynamicObject order = load("sm_salorder", 41100L);
        // 50 − 15 = 35 pieces (3.50 boxes) and 50 − 10 = 40 pieces (4.00 boxes).
        assertQty(rowOf(order, 41101L), "35", "3.50");
        assertQty(rowOf(order, 41102L), "40", "4.00");
        DynamicObject reserve = load("msmod_reserve_record", 41500L);
        // The reserve of the closed row is released and marked with the closing operation.
        assertTrue(reserve.getBoolean("released"));
        assertEquals("rowclose", reserve.getString("releaseop"));
    }

    @Test
    void rowUnCloseReopensRowsAndRaisesOrderQuantities() {
        DynamicObject org = org(42000L);
        DynamicObject order = salOrder(42100L, 42101L, 42102L);
        // Order row 42101 starts as it would after a close, at 35 pieces.
        rowOf(order, 42101L).set("associatedbaseqty", dec("35"));
        rowOf(order, 42101L).set("basedeliqty", dec("35"));
        DynamicObject a = notice(42300L, org, "C", "A");
        linkedRow(a, 42301L, 42100L, 42101L, "B", "20", "5");
        DynamicObject b = notice(42400L, org, "C", "A");
        linkedRow(b, 42401L, 42100L, 42102L, "B", "10", "0");
        save(order, a, b, obj("msmod_reserve_record", 42500L, "billentity", "sm_delivernotice", "billentryid", 42301L,
                "released", true, "releaseop", "rowclose"));

        DynamicObject[] bills = RowOPHelper.getDeliverBills(Set.of(42300L, 42400L), true);
        RowCloseActionResult result = RowOPHelper.checkRowUnClose(bills, List.of(42301L, 42401L));
        String msg = RowOPHelper.doRowUnClose(bills, result);

        assertEquals("2\u6761\u5355\u636e\u76842\u5206\u5f55\u88ab\u6210\u529f\u53cd\u5173\u95ed\u3002", msg);
        assertEquals("A", rowOf(load("sm_delivernotice", 42300L), 42301L).getString("rowclosestatus"));
        assertEquals("A", rowOf(load("sm_delivernotice", 42400L), 42401L).getString("rowclosestatus"));
        order = load("sm_salorder", 42100L);
        // Unclosing adds back 35 + 15 = 50 and 50 + 10 = 60.
        assertQty(rowOf(order, 42101L), "50", "5.00");
        assertQty(rowOf(order, 42102L), "60", "6.00");
        // The reserve released by the earlier close is restored.
        assertFalse(load("msmod_reserve_record", 42500L).getBoolean("released"));
    }

    @Test
    void rowUnCloseChecksTheOrderRowAsLastSaved() {
        DynamicObject org = org(48000L);
        DynamicObject order = salOrder(48100L, 48101L);
        // Only row 48101 is changed before the order is saved again.
        setAssociated(order, "100");
        DynamicObject notice = notice(48300L, org, "C", "A");
        linkedRow(notice, 48301L, 48100L, 48101L, "A", "60", "0");
        row(notice, 48302L, "rowclosestatus", "A");
        save(notice);
        Set<Long> ids = Set.of(48300L);
        List<Long> selected = List.of(48301L);

        DynamicObject[] bills = RowOPHelper.getDeliverBills(ids, true);
        RowOPHelper.doRowClose(bills, RowOPHelper.checkRowClose(bills, selected));
        // Closing takes back the 60 unshipped pieces: 100 − 60 = 40.
        assertEquals(0, dec("40").compareTo(rowOf(load("sm_salorder", 48100L), 48101L).getBigDecimal("associatedbaseqty")));

        // another notice took 60 kg: 60 + 100 is over the limit of 100
        setAssociated(load("sm_salorder", 48100L), "100");
        // The notice is reloaded, but the check uses the order row as stored, so the saved 100 is
        // what gets tested.
        RowCloseActionResult refused = RowOPHelper.checkRowUnClose(RowOPHelper.getDeliverBills(ids, true), selected);
        // Errors are keyed by bill number.
        assertEquals(QTY_NOT_ENOUGH, refused.getErrorReslt().get("RC-48300"));

        setAssociated(load("sm_salorder", 48100L), "40");
        bills = RowOPHelper.getDeliverBills(ids, true);
        // At 40 the reopened 60 brings the row exactly to the limit of 100, which passes.
        RowOPHelper.doRowUnClose(bills, RowOPHelper.checkRowUnClose(bills, selected));
        assertEquals("A", rowOf(load("sm_delivernotice", 48300L), 48301L).getString("rowclosestatus"));
        assertEquals(0, dec("100").compareTo(rowOf(load("sm_salorder", 48100L), 48101L).getBigDecimal("associatedbaseqty")));
    }

    @Test
    void rowCloseRejectsEachFailingBillAndSavesOnlyThePassingOne() {
        DynamicObject org = org(43000L);
        // This org is saved without a `perm_userorg` record, so USER has no permission on it.
        DynamicObject noPermOrg = obj("bos_org", 43010L, "number", "RC-43010");
        save(noPermOrg);
        salOrder(43700L, 43701L, 43702L);
        // Each notice is set up so that a single check fails: audit status "B", an already closed
        // head, an outbound bill still at status "A", no closable rows, and no permission. Bill
        // 43400 is the control case whose outbound bill has status "C".
        DynamicObject submitted = notice(43100L, org, "B", "A");
        DynamicObject closed = notice(43200L, org, "C", "B");
        DynamicObject withOutbound = notice(43300L, org, "C", "A");
        DynamicObject good = notice(43400L, org, "C", "A");
        DynamicObject nothingClosable = notice(43500L, org, "C", "A");
        DynamicObject noPerm = notice(43600L, noPermOrg, "C", "A");
        for (DynamicObject bill : new DynamicObject[] {submitted, closed, withOutbound, good, noPerm}) {
            // Each bill's row id is its bill id plus 1, taken from order row 43701 with 10
            // unshipped.
            linkedRow(bill, (Long) bill.getPkValue() + 1, 43700L, 43701L, "A", "10", "0");
        }
        // The first row is terminated and the second is already closed, so nothing is left to
        // close.
        linkedRow(nothingClosable, 43501L, 43700L, 43701L, "A", "10", "0").set("rowterminatestatus", "B");
        linkedRow(nothingClosable, 43502L, 43700L, 43701L, "B", "10", "0");
        save(submitted, closed, withOutbound, good, nothingClosable, noPerm,
                outbound(43800L, 43300L, "A"), outbound(43900L, 43400L, "C"));

        Set<Long> ids = Set.of(43100L, 43200L, 43300L, 43400L, 43500L, 43600L);
        DynamicObject[] bills = RowOPHelper.getDeliverBills(ids, true);
        List<Long> selected = List.of(43101L, 43201L, 43301L, 43401L, 43501L, 43502L, 43601L);
        RowCloseActionResult result = RowOPHelper.checkRowClose(bills, selected);
        RowOPHelper.doRowClose(bills, result);

        assertEquals(Map.of("RC-43100", "\u5355\u636e\u72b6\u6001\u4e3a\u201c\u5df2\u5ba1\u6838\u201d\u65f6\uff0c\u624d\u5141\u8bb8\u884c\u5173\u95ed\u3002",
                "RC-43200", "\u5173\u95ed\u72b6\u6001\u4e3a\u201c\u5df2\u5173\u95ed\u201d\u65f6\uff0c\u4e0d\u5141\u8bb8\u884c\u5173\u95ed\u3002",
                "RC-43300", "\u5b58\u5728\u4fdd\u5b58\u6216\u63d0\u4ea4\u72b6\u6001\u7684\u4e0b\u6e38\u5355\u636e\u3002",
                "RC-43500", "\u9009\u4e2d\u7684\u5206\u5f55\u884c\u4e2d\u6ca1\u6709\u53ef\u5173\u95ed\u7684\u884c\u3002",
                "RC-43600", "\u6ca1\u6709\u64cd\u4f5c\u6743\u9650"), result.getErrorReslt());
        assertEquals(List.of(43400L), result.getSuccessBillID());
        for (long id : new long[] {43100L, 43200L, 43300L, 43600L}) {
            assertEquals("A", rowOf(load("sm_delivernotice", id), id + 1).getString("rowclosestatus"));
        }
        assertEquals("B", rowOf(load("sm_delivernotice", 43400L), 43401L).getString("rowclosestatus"));
        // Only the passing bill moved the order row: 50 − 10 = 40.
        assertQty(rowOf(load("sm_salorder", 43700L), 43701L), "40", "4.00");
        // An empty result saves nothing and returns the failure text.
        assertEquals("\u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u6ca1\u6709\u4efb\u4f55\u5206\u5f55\u884c\u88ab\u5173\u95ed\u3002",
                RowOPHelper.doRowClose(bills, new RowCloseActionResult()));
    }

    @Test
    void rowUnCloseRejectsRowsOverTheOrderLimitAndReceiptControlledBills() {
        DynamicObject org = org(44000L);
        DynamicObject order = salOrder(44100L, 44101L, 44102L);
        // Delivery limits of 60 and 70 pieces on the two order rows.
        rowOf(order, 44101L).set("deliverbaseqtyup", dec("60"));
        rowOf(order, 44102L).set("deliverbaseqtyup", dec("70"));
        save(order);
        DynamicObject overLimit = notice(44200L, org, "C", "A");
        // Reopening gives 50 + 15 = 65, over 60.
        linkedRow(overLimit, 44201L, 44100L, 44101L, "B", "20", "5");
        // the second bill on order row 44102 is checked against what the first one gave back
        DynamicObject first = notice(44300L, org, "C", "A");
        // Reopening gives 50 + 15 = 65, within 70; the second bill would then reach 65 + 10 = 75,
        // over 70.
        linkedRow(first, 44301L, 44100L, 44102L, "B", "15", "0");
        DynamicObject second = notice(44400L, org, "C", "A");
        linkedRow(second, 44401L, 44100L, 44102L, "B", "10", "0");
        // reopening 44501 (100) plus the shipped part of closed 44502 (1 x 50) exceeds the 140 received
        DynamicObject controlled = notice(44500L, org, "C", "A");
        row(controlled, 44501L, "rowclosestatus", "B", "qty", dec("2"), "price", dec("50"),
                "amountandtax", dec("100"));
        row(controlled, 44502L, "rowclosestatus", "B", "qty", dec("4"), "invqty", BigDecimal.ONE,
                "price", dec("50"), "amountandtax", dec("200"));
        save(overLimit, first, second, controlled, link(44510L, 44500L, 44501L), link(44511L, 44500L, 44502L),
                obj("sm_rec_control", 44512L, "billid", 44600L, "entryid", 44601L, "allowamount", dec("140")));

        Set<Long> ids = Set.of(44200L, 44300L, 44400L, 44500L);
        DynamicObject[] bills = RowOPHelper.getDeliverBills(ids, true);
        RowCloseActionResult result = RowOPHelper.checkRowUnClose(bills, List.of(44201L, 44301L, 44401L, 44501L));
        RowOPHelper.doRowUnClose(bills, result);

        assertEquals(List.of(44300L), result.getSuccessBillID());
        assertEquals(QTY_NOT_ENOUGH, result.getErrorReslt().get("RC-44200"));
        assertEquals(QTY_NOT_ENOUGH, result.getErrorReslt().get("RC-44400"));
        // 100 + 1 × 50 = 150 is over the 140 allowed.
        assertTrue(result.getErrorReslt().get("RC-44500").contains("amount 150.0000000000 "));
        assertEquals("B", rowOf(load("sm_delivernotice", 44500L), 44501L).getString("rowclosestatus"));
        order = load("sm_salorder", 44100L);
        // Row 44101 keeps 50, and only the first bill's 15 reaches row 44102.
        assertQty(rowOf(order, 44101L), "50", "5.00");
        assertQty(rowOf(order, 44102L), "65", "6.50");
    }

    @Test
    void reserveFailureRollsTheWholeUnCloseBack() {
        DynamicObject org = org(45000L);
        salOrder(45100L, 45101L, 45102L);
        DynamicObject bill = notice(45300L, org, "C", "A");
        linkedRow(bill, 45301L, 45100L, 45101L, "B", "20", "5");
        // The reserve record is flagged unrestorable, so the unclose fails while restoring it.
        save(bill, obj("msmod_reserve_record", 45500L, "billentity", "sm_delivernotice", "billentryid", 45301L,
                "released", true, "releaseop", "rowclose", "unrestorable", true));

        DynamicObject[] bills = RowOPHelper.getDeliverBills(Set.of(45300L), true);
        RowCloseActionResult result = RowOPHelper.checkRowUnClose(bills, List.of(45301L));
        KDBizException e = assertThrows(KDBizException.class, () -> RowOPHelper.doRowUnClose(bills, result));

        assertTrue(e.getMessage().startsWith(ROW_UNCLOSE_FAILED), e.getMessage());
        // After the exception the row, the order quantities and the reserve are all as before, so
        // none of the unclose was saved.
        assertEquals("B", rowOf(load("sm_delivernotice", 45300L), 45301L).getString("rowclosestatus"));
        assertQty(rowOf(load("sm_salorder", 45100L), 45101L), "50", "5.00");
        assertTrue(load("msmod_reserve_record", 45500L).getBoolean("released"));
    }

    @Test
    void creditIsReleasedOnCommitAndACreditErrorRollsBack() {
        DynamicObject org = org(46000L);
        DynamicObject customer = obj("bd_customer", 46040L, "number", "RC-46040");
        // The credit config names sm_delivernotice with customer as selector; together with the
        // parameters below it lets row operations reach credit control.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("ccm_entityconfig");
        config.set("id", "sm_delivernotice");
        config.getDynamicObjectCollection("selectors").addNew().set("field", "customer");
        DynamicObject bill = notice(46300L, org, "C", "A");
        bill.set("customer", customer);
        row(bill, 46301L, "rowclosestatus", "A", "amountandtax", dec("200"));
        row(bill, 46302L, "rowclosestatus", "A", "amountandtax", dec("30"));
        save(customer, config, bill, obj("ccm_devparam", 46001L, "key", "supported_line_op"),
                obj("bos_app_param", 46002L, "app", "ccm", "usenewcreditctl", true),
                obj("ccm_credit_limit", 46041L, "customer", customer, "quota", dec("1000"),
                        "occupied", dec("900")));
        // Only the row operation turns on a credit call, not audit.
        assertTrue(RowOPHelper.needInvokeCredit("sm_delivernotice", "rowclose"));
        assertFalse(RowOPHelper.needInvokeCredit("sm_delivernotice", "audit"));
        Set<Long> ids = Set.of(46300L);

        DynamicObject[] bills = RowOPHelper.getDeliverBills(ids, true);
        RowOPHelper.doRowClose(bills, RowOPHelper.checkRowClose(bills, List.of(46301L)), "sm_delivernotice", true);
        DynamicObject limit = load("ccm_credit_limit", 46041L);
        // Closing the 200 row frees 200 of the customer's occupied 900.
        assertEquals(0, dec("700").compareTo(limit.getBigDecimal("occupied")));

        // With 950 occupied, reopening 200 would reach 1150, over the quota of 1000.
        limit.set("occupied", dec("950"));
        save(limit);
        DynamicObject[] closed = RowOPHelper.getDeliverBills(ids, true);
        RowCloseActionResult result = RowOPHelper.checkRowUnClose(closed, List.of(46301L));
        Set<Long> entryIds = Set.copyOf(result.getSuccessEntryID());
        assertEquals("error", RowOPHelper.checkCredit("sm_delivernotice", ids, entryIds, "billentry", "rowunclose")
                .get(0).get("messageType"));
        KDBizException e = assertThrows(KDBizException.class,
                () -> RowOPHelper.doRowUnClose(closed, result, "sm_delivernotice", true));

        // The message starts with the failure text and the bill number.
        assertTrue(e.getMessage().startsWith(ROW_UNCLOSE_FAILED + "RC-46300:"), e.getMessage());
        assertEquals("B", rowOf(load("sm_delivernotice", 46300L), 46301L).getString("rowclosestatus"));
        QFilter journal = new QFilter("billid", "=", 46300L);
        DynamicObject[] rows = BusinessDataServiceHelper.load("ccm_credit_journal", "", journal.toArray());
        assertEquals(1, rows.length);
        assertEquals("done", rows[0].getString("status"));
        // A single journal row with status "done", the row still closed and the occupied 950
        // untouched show that the failed unclose left no trace.
        assertEquals(0, dec("950").compareTo(load("ccm_credit_limit", 46041L).getBigDecimal("occupied")));
    }

    @Test
    void writeLogStoresOneEntryPerResult() {
        DynamicObject org = org(47000L);
        save(obj("bos_entity_operate", 47001L, "entity", "sm_delivernotice", "key", "rowclose", "name",
                Map.of("zh_CN", "\u884c\u5173\u95ed")));
        // The request locale is switched to en_US while the operation name is stored only under
        // zh_CN.
        RequestContext.set(new RequestContext(USER, "en_US", "web", "10.0.0.4"));
        OperationResult opResult = RowOPHelper.createOperationResult();

        RowOPHelper.writeLog(opResult, org, "rowclose", "closed 1 row", "sm_delivernotice");
        // The second call with the same OperationResult stores no second log row.
        RowOPHelper.writeLog(opResult, org, "rowclose", "closed 1 row", "sm_delivernotice");

        DynamicObject[] logs = BusinessDataServiceHelper.load("bos_log", "", new QFilter("orgid", "=", 47000L).toArray());
        assertEquals(1, logs.length);
        // The zh_CN name is still used as the operation name.
        assertEquals("\u884c\u5173\u95ed", logs[0].getString("opname"));
        assertEquals("closed 1 row", logs[0].getString("opdescription"));
    }

    /** An org whose sales parameter closetoupdate is on, with row close permission for the user. */
    private static DynamicObject org(long id) {
        // Saves the org, a permission record for USER and a sales parameter, with ids id + 1 and
        // id + 2.
        DynamicObject org = obj("bos_org", id, "number", "RC-" + id, "orgfunctions", "01,03,05");
        save(org, obj("perm_userorg", id + 1, "user", USER, "org", org, "app", "sm", "entity", "sm_delivernotice"),
                obj("bos_app_param", id + 2, "app", "/JJVQ13HQZAJ", "org", org, "closetoupdate", true));
        return org;
    }

    /** A sales order with rows of 50 pcs (5 boxes of 10 pcs) associated and delivered, limit 100 pcs. */
    private static DynamicObject salOrder(long id, long... entryIds) {
        // Units and material have fixed ids and are stored again for each order; 1 box is 10
        // pieces.
        DynamicObject pcs = obj("bd_measureunits", 40020L, "number", "RC-PCS", "precision", 0);
        DynamicObject box = obj("bd_measureunits", 40021L, "number", "RC-BOX", "precision", 2);
        DynamicObject material = obj("bd_material", 40030L, "number", "RC-MAT");
        save(pcs, box, material, obj("bd_measureunitconv", 40032L, "material", material, "srcunit", box,
                "desunit", pcs, "numerator", BigDecimal.TEN, "denominator", BigDecimal.ONE));
        DynamicObject order = obj("sm_salorder", id, "billno", "RC-" + id);
        for (long entryId : entryIds) {
            // Every order row has 50 pieces (5 boxes) associated and delivered, with an upper
            // delivery limit of 100.
            row(order, entryId, "material", obj("bd_materialsalinfo", 40031L, "masterid", material), "unit", box,
                    "baseunit", pcs, "associatedbaseqty", dec("50"), "associatedqty", dec("5"),
                    "basedeliqty", dec("50"), "deliqty", dec("5"), "deliverbaseqtyup", dec("100"));
        }
        save(order);
        return order;
    }

    private static DynamicObject notice(long id, DynamicObject org, String billStatus, String closeStatus) {
        return obj("sm_delivernotice", id, "billno", "RC-" + id, "org", org, "billstatus", billStatus,
                "closestatus", closeStatus);
    }

    /** A notice row from a sales order row; its quantity in boxes is a tenth of the base quantity. */
    private static DynamicObject linkedRow(DynamicObject bill, long id, long orderId, long orderEntryId,
            String rowCloseStatus, String baseQty, String associatedBaseQty) {
        // Box quantities are the piece quantities with the decimal point moved one place left,
        // e.g. 20 becomes 2.0.
        BigDecimal base = dec(baseQty);
        BigDecimal associated = dec(associatedBaseQty);
        return row(bill, id, "rowclosestatus", rowCloseStatus, "rowterminatestatus", "A", "srcbillentity",
                "sm_salorder", "srcbillid", orderId, "srcbillentryid", orderEntryId, "baseqty", base,
                "associatedbaseqty", associated, "qty", base.movePointLeft(1), "associatedqty",
                associated.movePointLeft(1));
    }

    private static DynamicObject outbound(long id, long noticeId, String billStatus) {
        DynamicObject bill = obj("im_saloutbill", id, "billno", "RC-" + id, "billstatus", billStatus);
        // The outbound bill's row id is its id plus 1, pointing back at the notice.
        row(bill, id + 1, "srcbillentity", "sm_delivernotice", "srcbillid", noticeId);
        return bill;
    }

    /** A BOTP link of a notice row to source row 44601 of bill 44600. */
    private static DynamicObject link(long id, long billId, long entryId) {
        // Every link points at source table 44602 and source row 44601 of bill 44600, where the
        // receipt-control record sits.
        return obj("botp_bflink", id, "targetentity", "sm_delivernotice", "tbillid", billId, "tentryid", entryId,
                "stableid", 44602L, "sbillid", 44600L, "sentryid", 44601L);
    }

    private static void assertQty(DynamicObject orderRow, String baseQty, String qty) {
        for (String field : new String[] {"associatedbaseqty", "basedeliqty", "associatedqty", "deliqty"}) {
            // Fields with "base" in their name take the piece value and the others the box value,
            // compared by compareTo.
            assertEquals(0, dec(field.contains("base") ? baseQty : qty).compareTo(orderRow.getBigDecimal(field)), field);
        }
    }

    private static void setAssociated(DynamicObject order, String baseQty) {
        rowOf(order, 48101L).set("associatedbaseqty", dec(baseQty));
        save(order);
    }

    private static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    private static DynamicObject rowOf(DynamicObject bill, long entryId) {
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            if (row.getLong("id") == entryId) {
                return row;
            }
        }
        // Fails the test when no row has the id.
        throw new AssertionError("no row " + entryId);
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static DynamicObject row(DynamicObject bill, long id, Object... kv) {
        return fill(bill.getDynamicObjectCollection("billentry").addNew(), id, kv);
    }

    /**
     * Package-private so that `RecControlHelperTest` can build its records the same way.
     */
    static DynamicObject obj(String entity, Object id, Object... kv) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), id, kv);
    }

    private static DynamicObject fill(DynamicObject obj, Object id, Object[] kv) {
        // The id is set before the pairs, so a pair named "id" would replace it.
        obj.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    static void save(DynamicObject... objs) {
        // All objects are saved in one call.
        SaveServiceHelper.save(objs);
    }
}
