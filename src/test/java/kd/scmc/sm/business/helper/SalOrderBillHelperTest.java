/*
 * Checks how SalOrderBillHelper fills in a sales order bill's defaults, quantities, amounts and
 * receipt plan. The @BeforeAll method saves one shared set of master data: organisations and the
 * links between them, currencies and an exchange rate, bill and business types, an operator,
 * customers, units, materials, a lot and a receipt condition. Each test builds an unsaved bill
 * with bill() and row(), runs completeBillInfo or calcuAmount, and then checks fields by reference
 * id or by numeric value. Tests that switch msbd_dbparam settings put the old values back in a
 * finally block.
 */
package kd.scmc.sm.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Sales order completion; ids 20000-29999. */
class SalOrderBillHelperTest {
    /**
     * Shared fixture rows, assigned once in data() and only read by the tests.
     */
    static DynamicObject sales, stock2, cny, usd, cust, cust2, box, pcs, m1, s1, s2, cond;

    /**
     * Builds an entity with the given id and sets each field from kv, which alternates field name
     * and value, then saves it at once. An odd-length kv fails with
     * ArrayIndexOutOfBoundsException, and a key that is not a String fails with
     * ClassCastException.
     */
    static DynamicObject obj(String entity, long id, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @BeforeAll
    static void data() {
        cny = obj("bd_currency", 20101, "number", "SO-CNY", "amtprecision", 2, "priceprecision", 4);
        usd = obj("bd_currency", 20102, "number", "SO-USD", "amtprecision", 2, "priceprecision", 4);
        DynamicObject table = obj("bd_exratetable", 20111, "number", "SO-RT");
        // USD to CNY rate row with direct rate 7.1, which the foreign settle currency test expects
        // as the bill's exchangerate.
        obj("bd_exrate_tree", 20112, "exratetable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7.1"),
                "indirectexrate", new BigDecimal("0.14"), "quotation", "0");
        sales = obj("bos_org", 20001, "number", "SO-SALES", "orgfunctions", "03");
        // Accounting company whose base currency is cny and whose rate table is table; the tests
        // expect it as settleorg (20002) and the bill currency 20101.
        DynamicObject comp = obj("bos_org", 20002, "number", "SO-COMP", "orgfunctions", "10,15", "fisaccounting", true,
                "basecurrency", cny, "exratetable", table);
        DynamicObject stock = obj("bos_org", 20003, "number", "SO-STOCK", "orgfunctions", "05");
        DynamicObject settleDept = obj("bos_org", 20004, "number", "SO-SDEPT", "orgfunctions", "01");
        DynamicObject dept = obj("bos_org", 20005, "number", "SO-DEPT", "orgfunctions", "01");
        stock2 = obj("bos_org", 20006, "number", "SO-STOCK2", "orgfunctions", "05");
        // The four relations link sales to comp and stock, and comp to settleDept and stock; the
        // expected entry defaults are settle org 20002, stock org 20003 and settle dept 20004.
        obj("bos_org_biz_relation", 20011, "fromorg", sales, "toorg", comp, "fromviewtype", "03", "toviewtype", "10", "isdefault", true);
        obj("bos_org_biz_relation", 20012, "fromorg", sales, "toorg", stock, "fromviewtype", "03", "toviewtype", "05", "isdefault", true);
        obj("bos_org_biz_relation", 20013, "fromorg", comp, "toorg", settleDept, "fromviewtype", "15", "toviewtype", "01", "isdefault", true);
        obj("bos_org_biz_relation", 20014, "fromorg", comp, "toorg", stock, "fromviewtype", "10", "toviewtype", "05", "isdefault", true);
        DynamicObject lineType = obj("bd_linetype", 20221, "number", "SO-LT");
        DynamicObject bizType = obj("bd_biztype", 20211, "number", "SO-BZ", "domain", "1", "defaultlinetype", lineType);
        DynamicObject billType = obj("bos_billtype", 20201, "number", "SO-BT", "billformid", "sm_salorder", "isdefault", true);
        obj("sm_billtypeparam", 20202, "billtype", billType, "defaultbiztype", bizType);
        // The user is built by hand because its department sits on an entry row; that department,
        // 20005, is the expected bill dept.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 20301L);
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        SaveServiceHelper.save(new DynamicObject[] {user});
        // The operator group and operator tie user 20301, the request user set in bill(), to the
        // sales org; the expected values are operator 20312 and group 20311.
        DynamicObject group = obj("bd_operatorgroup", 20311, "createorg", sales, "operatorgrouptype", "XSZ", "enable", "1");
        obj("bd_operator", 20312, "operatorgrpid", group.getPkValue(), "operatorid", user, "invalid", false);
        DynamicObject tax = obj("bd_taxrate", 20411, "taxrate", new BigDecimal(13));
        cust2 = obj("bd_customer", 20402, "number", "SO-C2");
        // cust names cust2 as its delivery customer, so reccustomer is expected to be 20402, while
        // settle and paying customer stay 20401.
        cust = obj("bd_customer", 20401, "number", "SO-C1", "delivercustomerid", cust2);
        // pcs has precision 0, so base quantities in pieces round to whole numbers; box keeps two
        // decimals.
        pcs = obj("bd_measureunits", 20501, "number", "SO-PCS", "precision", 0, "precisionaccount", "1");
        box = obj("bd_measureunits", 20502, "number", "SO-BOX", "precision", 2, "precisionaccount", "1");
        m1 = obj("bd_material", 20601, "name", "SO-M1", "baseunit", pcs, "taxrate", tax, "auxptyunit", box,
                "unitconvertdir", "A");
        DynamicObject m2 = obj("bd_material", 20602, "name", "SO-M2", "baseunit", pcs, "taxrate", tax);
        // One box is 12 pieces, so 2 boxes give baseqty 24 and the minimum order of 3 boxes gives
        // minorderbaseqty 36.
        obj("bd_measureunitconv", 20621, "material", m1, "srcunit", box, "desunit", pcs, "numerator", 12, "denominator", 1);
        s1 = obj("bd_materialsalinfo", 20611, "masterid", m1, "salesunit", box, "minorderqty", new BigDecimal(3));
        s2 = obj("bd_materialsalinfo", 20612, "masterid", m2, "salesunit", pcs);
        obj("bd_lot", 20811, "number", "SO-L1", "material", m1);
        // The receipt condition has two rows: 30% prepaid at 0 days and 70% due after 30 days. On
        // a total of 282.5 these give 84.75 and 197.75.
        cond = BusinessDataServiceHelper.newDynamicObject("bd_reccondition");
        cond.set("id", 20701L);
        condRow(30, true, 0);
        condRow(70, false, 30);
        SaveServiceHelper.save(new DynamicObject[] {cond});
    }

    /**
     * Appends one row to cond's entry; it must run after cond is created and before cond is saved.
     */
    static void condRow(int rate, boolean prepay, int days) {
        DynamicObject row = cond.getDynamicObjectCollection("entryentity").addNew();
        row.set("rate", new BigDecimal(rate));
        row.set("isprepay", prepay);
        row.set("days", days);
    }

    /**
     * Sets user 20301 as the request user, then gives the bill org, customer and today's bizdate,
     * which kv may override. The bill is never saved.
     */
    static DynamicObject bill(Object... kv) {
        RequestContext.set(new RequestContext(20301L, "zh_CN", "web", "127.0.0.1"));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        bill.set("org", sales);
        bill.set("customer", cust);
        bill.set("bizdate", new Date());
        for (int i = 0; i < kv.length; i += 2) {
            bill.set((String) kv[i], kv[i + 1]);
        }
        return bill;
    }

    /**
     * Integer values are wrapped in BigDecimal so that numeric fields get decimals; Long, String,
     * Date and entity values are set as given. The tests pass sales info rows (s1, s2) as
     * material.
     */
    static DynamicObject row(DynamicObject bill, DynamicObject material, int qty, Object... kv) {
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", material);
        row.set("qty", new BigDecimal(qty));
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1] instanceof Integer ? new BigDecimal((Integer) kv[i + 1]) : kv[i + 1]);
        }
        return row;
    }

    /** Sets a msbd_dbparam switch (the stored row of the key, else one of ours); gives the old value. */
    static String dbParam(String key, long id, String value) {
        DynamicObject p = BusinessDataServiceHelper.loadSingle("msbd_dbparam", "", new QFilter("key", "=", key).toArray());
        if (p == null) {
            p = BusinessDataServiceHelper.newDynamicObject("msbd_dbparam");
            p.set("id", id);
            p.set("key", key);
        }
        // The value is null when the row was just created, and the finally blocks then write that
        // null back.
        String old = p.getString("value");
        p.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {p});
        return old;
    }

    static long id(DynamicObject o, String field) {
        return o.getLong(field);
    }

    static void amount(String expected, DynamicObject o, String field) {
        // compareTo ignores scale, so "802.30" matches 802.3; the failure message shows the field
        // name and the actual value.
        assertEquals(0, new BigDecimal(expected).compareTo(o.getBigDecimal(field)), field + " " + o.get(field));
    }

    /**
     * An empty sm_salorder is passed with the bill, and only the bill is expected back. Amounts:
     * r1 is 2 × 100 = 200 with 13% tax 26, and r2 is 5 × 10 = 50, or 56.5 with tax. Totals are 250
     * + 32.5 = 282.5.
     */
    @Test
    void newOrderGetsEveryDefault() {
        DynamicObject bill = bill("reccondition", cond);
        DynamicObject r1 = row(bill, s1, 2, "price", 100);
        DynamicObject r2 = row(bill, s2, 5, "price", 10);
        List<DynamicObject> result = SalOrderBillHelper.completeBillInfo(
                Arrays.asList(bill, BusinessDataServiceHelper.newDynamicObject("sm_salorder")));

        assertEquals(Arrays.asList(bill), result);
        assertEquals("A", bill.getString("billstatus"));
        assertNotNull(bill.getDate("biztime"));
        assertEquals(20201L, id(bill, "billtype"));
        assertEquals(20211L, id(bill, "biztype"));
        assertEquals(20312L, id(bill, "operator"));
        assertEquals(20311L, id(bill, "operatorgroup"));
        assertEquals(20005L, id(bill, "dept"));
        assertEquals(20002L, id(bill, "settleorg"));
        assertEquals(20101L, id(bill, "currency"));
        assertEquals(20101L, id(bill, "settlecurrency"));
        assertEquals(20111L, id(bill, "exratetable"));
        amount("1", bill, "exchangerate");
        assertEquals("0", bill.getString("exchangetype"));
        assertEquals(20402L, id(bill, "reccustomer"));
        assertEquals(20401L, id(bill, "settlecustomer"));
        assertEquals(20401L, id(bill, "payingcustomer"));
        for (DynamicObject r : Arrays.asList(r1, r2)) {
            assertEquals(20221L, id(r, "linetype"));
            assertEquals(20001L, id(r, "salesorg"));
            assertEquals(20003L, id(r, "e_stockorg"));
            assertEquals(20002L, id(r, "entrysettleorg"));
            assertEquals(20004L, id(r, "settledept"));
            assertEquals("bos_org", r.getString("ownertype"));
            assertEquals(20002L, id(r, "owner"));
            amount("13", r, "taxrate");
        }
        amount("24", r1, "baseqty");
        amount("2", r1, "auxqty");
        amount("36", r1, "minorderbaseqty");
        // With no tolerance rates set, the delivery limits equal the ordered quantity: 2 boxes, or
        // 24 pieces.
        amount("2", r1, "deliverqtyup");
        amount("24", r1, "deliverbaseqtydown");
        amount("5", r2, "baseqty");
        amount("200", r1, "amount");
        amount("26", r1, "taxamount");
        amount("113", r1, "priceandtax");
        amount("56.5", r2, "amountandtax");
        amount("250", bill, "totalamount");
        amount("32.5", bill, "totaltaxamount");
        amount("282.5", bill, "totalallamount");
        amount("282.5", bill, "curtotalallamount");
        List<DynamicObject> plan = bill.getDynamicObjectCollection("recplanentry");
        assertEquals(2, plan.size());
        amount("84.75", plan.get(0), "r_recadvanceamount");
        amount("197.75", plan.get(1), "r_recadvanceamount");
        assertTrue(plan.get(0).getBoolean("r_needrecadvance"));
        assertEquals(20002L, id(plan.get(1), "r_recsettleorg"));
        // The expected due date is biztime plus the 30 days of the second condition row.
        Calendar due = Calendar.getInstance();
        due.setTime(bill.getDate("biztime"));
        due.add(Calendar.DAY_OF_MONTH, 30);
        assertEquals(due.getTime(), plan.get(1).getDate("r_duedate"));
    }

    @Test
    void conditionFlagsSkipTheirSteps() {
        DynamicObject bill = bill("reccondition", cond);
        DynamicObject r = row(bill, s1, 2, "price", 100);
        // These four flags turn off quantities, amounts, the receipt plan and customers. The
        // settle org and sales unit are still expected, so the remaining steps run.
        Map<Object, Object> flags = new HashMap<>();
        flags.put("isSetDefaultQty", false);
        flags.put("isCalAmount", false);
        flags.put("isSetDefaultRecPlanEntry", false);
        flags.put("isSetDefaultCustomer", false);
        SalOrderBillHelper.completeBillInfo(Arrays.asList(bill), flags);

        assertNull(r.get("baseqty"));
        assertNull(r.get("amount"));
        assertNull(bill.get("totalallamount"));
        assertTrue(bill.getDynamicObjectCollection("recplanentry").isEmpty());
        assertNull(bill.get("reccustomer"));
        assertEquals(20002L, id(bill, "settleorg"));
        assertEquals(20502L, id(r, "unit"));
    }

    /**
     * Tax-included price 113 at 13% gives price 100 and tax 13. At rate 7.1 the local amounts are
     * 113 × 7.1 = 802.30, 13 × 7.1 = 92.30 and 100 × 7.1 = 710. Tolerances on 1 box are +5% = 1.05
     * and −3% = 0.97; in pieces, 12.6 and 11.64 round to 13 and 12 at precision 0.
     */
    @Test
    void foreignSettleCurrencyAndToleranceRoundPerUnit() {
        DynamicObject bill = bill("settlecurrency", usd, "istax", true);
        DynamicObject r = row(bill, s1, 1, "priceandtax", 113, "iscontrolqty", true, "deliverrateup", 5,
                "deliverratedown", 3);
        SalOrderBillHelper.completeBillInfo(Arrays.asList(bill));

        assertEquals("0", bill.getString("exchangetype"));
        amount("7.1", bill, "exchangerate");
        amount("100", r, "price");
        amount("13", r, "taxamount");
        amount("802.30", r, "curamountandtax");
        amount("92.30", r, "curtaxamount");
        amount("710", bill, "curtotalamount");
        amount("1.05", r, "deliverqtyup");
        amount("0.97", r, "deliverqtydown");
        amount("13", r, "deliverbaseqtyup");
        amount("12", r, "deliverbaseqtydown");
    }

    /**
     * A submitted bill (status B) is expected to be reset: auditor cleared, close status A and
     * version 1. An audited bill (status C) keeps its values and only gets its empty statuses
     * filled.
     */
    @Test
    void saveAndSubmitBillsAreReopenedOthersOnlyFilled() {
        DynamicObject submitted = bill("billstatus", "B", "auditor", cust, "closestatus", "B", "version", "3");
        DynamicObject sRow = row(submitted, s2, 1, "rowclosestatus", "B");
        DynamicObject audited = bill("billstatus", "C", "closer", cust, "closestatus", "B", "version", "3");
        DynamicObject aRow = row(audited, s2, 1, "rowclosestatus", "B");
        SalOrderBillHelper.completeBillInfo(Arrays.asList(submitted, audited));

        assertNull(submitted.get("auditor"));
        assertEquals("A", submitted.getString("closestatus"));
        assertEquals("1", submitted.getString("version"));
        assertEquals("A", sRow.getString("rowclosestatus"));
        assertEquals(20401L, id(audited, "closer"));
        assertEquals("B", audited.getString("closestatus"));
        assertEquals("A", audited.getString("cancelstatus"));
        assertEquals("3", audited.getString("version"));
        assertEquals("B", aRow.getString("rowclosestatus"));
        assertEquals("A", aRow.getString("rowterminatestatus"));
        assertEquals("B", aRow.getString("entrychangetype"));
    }

    /**
     * Turns on the kitsale and uselotmainfile switches. Lot number SO-L1 on the parent row is
     * expected to resolve to lot 20811. The child sharing kitpid 77 copies the parent's date,
     * stock org and tolerance, and its lot stays null.
     */
    @Test
    void kitChildrenCopyTheirParentAndLotsAreFound() {
        String kit = dbParam("kitsale", 20801, "true");
        String lotFile = dbParam("uselotmainfile", 20802, "true");
        try {
            // Epoch date, unlike today, so a value copied from the parent can be told apart from a
            // default.
            Date day = new Date(0);
            DynamicObject bill = bill();
            DynamicObject parent = row(bill, s1, 1, "producttype", "kitparent", "kitpid", 77L, "kittransfermodel", "A",
                    "deliverydate", day, "e_stockorg", stock2, "iscontrolqty", true, "deliverrateup", 5,
                    "lotnumber", "SO-L1");
            DynamicObject child = row(bill, s2, 4, "producttype", "kitchild", "kitpid", 77L, "lotnumber", "SO-L1");
            // kitpid 99 has no parent row, so this row gets ordinary defaults, and its supplier
            // owner is expected to be replaced by the company org.
            DynamicObject other = row(bill, s2, 4, "producttype", "kitchild", "kitpid", 99L,
                    "ownertype", "bd_supplier", "owner", cust2);
            SalOrderBillHelper.completeBillInfo(Arrays.asList(bill));

            assertEquals(20811L, id(parent, "lot"));
            assertNull(child.get("lot"));
            assertEquals(day, child.getDate("deliverydate"));
            assertEquals(20006L, id(child, "e_stockorg"));
            assertTrue(child.getBoolean("iscontrolqty"));
            amount("5", child, "deliverrateup");
            assertEquals(20003L, id(other, "e_stockorg"));
            assertFalse(other.getBoolean("iscontrolqty"));
            assertEquals("bos_org", other.getString("ownertype"));
            assertEquals(20002L, id(other, "owner"));
        } finally {
            dbParam("kitsale", 20801, kit);
            dbParam("uselotmainfile", 20802, lotFile);
        }
    }

    /**
     * Calls calcuAmount directly with an empty option map. A priced gift is expected to get a 100%
     * discount of type A, so its amount is 0. A gift without a price is expected to have its
     * discount cleared to "NULL" and 0.
     */
    @Test
    void giftRowsGetAFullDiscountUnlessFree() {
        DynamicObject bill = bill();
        DynamicObject paid = row(bill, s2, 2, "price", 10, "ispresent", true);
        DynamicObject free = row(bill, s2, 2, "ispresent", true, "discounttype", "A", "discountrate", 50);
        SalOrderBillHelper.calcuAmount(bill, new HashMap<>());

        assertEquals("A", paid.getString("discounttype"));
        amount("100", paid, "discountrate");
        amount("13", paid, "taxrate");
        amount("0", paid, "amountandtax");
        assertEquals("NULL", free.getString("discounttype"));
        amount("0", free, "discountrate");
        amount("0", bill, "totalallamount");
    }

    @Test
    void manualTotalIsBackCalculatedAndDropsAFullDiscount() {
        // With inputamount set, the tax-included total 226 is worked backwards: 226 / 1.13 = 200,
        // tax 26, and per unit of 2 this gives 113 and 100. The 100% discount is expected to be
        // dropped to "NULL".
        DynamicObject bill = bill("istax", true, "inputamount", true);
        DynamicObject r = row(bill, s2, 2, "amountandtax", 226, "discounttype", "A", "discountrate", 100);
        SalOrderBillHelper.completeBillInfo(Arrays.asList(bill));

        assertEquals("NULL", r.getString("discounttype"));
        amount("200", r, "amount");
        amount("26", r, "taxamount");
        amount("113", r, "priceandtax");
        amount("100", r, "price");
        amount("226", bill, "totalallamount");
        amount("200", bill, "totalamount");
        amount("26", bill, "totaltaxamount");
    }
}
