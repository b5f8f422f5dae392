/*
 * Checks that `completeBillInfo` fills head and row defaults of delivery notices from the data
 * stored by `NoticeReturnFixture.setUp`. Each test first sets the request user, then builds
 * unsaved bills with `notice` and `row`, completes them, and reads back the filled fields.
 * Defaults come from the org relations, rate table, customer, operator and material sale info in
 * the fixture, so a changed fixture value shows up here.
 */
package kd.scmc.sm.business.helper;

import static kd.scmc.sm.business.helper.NoticeReturnFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class DeliverNoticeBillHelperTest {

    @BeforeAll
    static void data() {
        // The fixture data is stored once for all tests in the class.
        setUp();
    }

    private static DynamicObject notice(Object... kv) {
        // Every notice starts with sales org SO, customer CUST and a fixed business date; the
        // pairs set afterwards override these.
        DynamicObject bill = bill("sm_delivernotice", "org", org(SO), "customer", get("bd_customer", CUST),
            "bizdate", new Date(1767225600000L));
        for (int i = 0; i < kv.length; i += 2) {
            bill.set((String) kv[i], kv[i + 1]);
        }
        return bill;
    }

    private static void assertPk(long id, DynamicObject obj, String field) {
        assertEquals(id, obj.getLong(field), field);
    }

    private static void assertNum(String expected, DynamicObject obj, String field) {
        assertEquals(new BigDecimal(expected), obj.getBigDecimal(field), field);
    }

    @Test
    void completesNoticeAndLeavesOutBillWithoutOrg() {
        user(USER);
        DynamicObject bill = notice();
        row(bill, "qty", new BigDecimal(3));
        row(bill, "qty", new BigDecimal(3), "iscontrolqty", true);
        DynamicObject noOrg = bill("sm_delivernotice", "customer", get("bd_customer", CUST));

        // The list mixes a full bill, a null and a bill without an org; only the full bill comes
        // back, and the bill without an org is left unfilled.
        List<DynamicObject> result = DeliverNoticeBillHelper.completeBillInfo(Arrays.asList(bill, null, noOrg));

        assertEquals(Arrays.asList(bill), result);
        assertNull(noOrg.get("currency"));
        // Currency and rate table come from the accounting org ACC, which is reached through SO's
        // default relation, so CNY at rate 1 is used.
        assertPk(CNY, bill, "currency");
        assertPk(CNY, bill, "settlecurrency");
        assertPk(30012, bill, "exratetable");
        assertEquals(bill.getDate("bizdate"), bill.getDate("exratedate"));
        assertEquals("0", bill.getString("exchangetype"));
        assertNum("1", bill, "exchangerate");
        assertEquals("CREDIT", bill.getString("paymode"));
        // Linkman 30030 is CUST's default linkman, so its phone and address are copied. The
        // receiving customer CUST2 comes from CUST's delivery customer, together with CUST2's
        // default linkman 30031 and its address.
        assertPk(30030, bill, "linkman");
        assertEquals("DN-P1", bill.getString("linkmanphone"));
        assertEquals("DN-A1", bill.getString("address"));
        assertPk(CUST2, bill, "reccustomer");
        assertPk(30031, bill, "reclinkman");
        assertEquals("DN-A2", bill.getString("receiveaddress"));
        assertPk(CUST, bill, "payingcustomer");
        assertPk(CUST, bill, "settlecustomer");
        // Two default settlement types exist, one with enable "0" and one with "1"; the enabled
        // one is picked.
        assertEquals("1", bill.getString("settletype.enable"));
        assertEquals(true, bill.getBoolean("settletype.isdefault"));
        // Operator 30070 belongs to the sales group 30060 created by SO; the department comes from
        // the user's department entry.
        assertPk(30070, bill, "operator");
        assertPk(30060, bill, "operatorgroup");
        assertPk(DEPT, bill, "dept");
        // The delivery org INV comes from SO's relation 30101, and operator 30071 and group 30061
        // from INV's own group.
        assertPk(INV, bill, "deliverorg");
        assertPk(30071, bill, "deliveroperator");
        assertPk(DEPT, bill, "deliverdept");
        assertPk(30061, bill, "invgroup");
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            assertPk(BOX, row, "unit");
            assertPk(PCS, row, "baseunit");
            // 3 boxes × 12 pieces = 36 base units.
            assertNum("36", row, "baseqty");
            assertEquals(bill.getDate("bizdate"), row.getDate("deliverydate1"));
            assertPk(INV, row, "e_deliverorg");
            assertEquals("bos_org", row.getString("ownertype"));
            // Owner ACC follows INV's relation to the accounting org. Inspection org QC comes from
            // the default relation, while the relation to QC2 carries no default flag.
            assertPk(ACC, row, "owner");
            assertPk(QC, row, "inspectorg");
        }
        DynamicObject free = bill.getDynamicObjectCollection("billentry").get(0);
        // Without quantity control the limits equal the quantities: 3 boxes and 36 pieces.
        assertNum("3", free, "deliverqtyup");
        assertNum("36", free, "deliverbaseqtydown");
        DynamicObject controlled = bill.getDynamicObjectCollection("billentry").get(1);
        // The controlled row takes the sale info's 10 % ceiling and 5 % floor. This gives 3 × 1.10
        // = 3.30 and 36 × 1.10 = 39.6 → 39, and for the floor 3 × 0.95 = 2.85 and 36 × 0.95 = 34.2
        // → 34.
        assertNum("10", controlled, "deliverrateup");
        assertNum("5", controlled, "deliverratedown");
        assertNum("3.30", controlled, "deliverqtyup");
        assertNum("39", controlled, "deliverbaseqtyup");
        assertNum("2.85", controlled, "deliverqtydown");
        assertNum("34", controlled, "deliverbaseqtydown");
    }

    @Test
    void rateFollowsQuotationUnlessTypeOrRateGiven() {
        user(USER);
        DynamicObject byQuotation = notice("settlecurrency", get("bd_currency", USD));
        DynamicObject givenType = notice("settlecurrency", get("bd_currency", USD), "exchangetype", "0");
        DynamicObject givenRate = notice("settlecurrency", get("bd_currency", USD), "exchangerate",
            new BigDecimal("6.5"));

        DeliverNoticeBillHelper.completeBillInfo(Arrays.asList(byQuotation, givenType, givenRate));

        // The USD to CNY entry has quotation "1", so the type becomes "1" with the indirect 0.14.
        // A given type "0" takes the direct 7.1, and a given rate of 6.5 is kept while the type is
        // still set to "1".
        assertEquals("1", byQuotation.getString("exchangetype"));
        assertNum("0.14", byQuotation, "exchangerate");
        assertEquals("0", givenType.getString("exchangetype"));
        assertNum("7.1", givenType, "exchangerate");
        assertEquals("1", givenRate.getString("exchangetype"));
        assertNum("6.5", givenRate, "exchangerate");
    }

    @Test
    void quantitiesConvertAndLimitsRoundByUnit() {
        user(USER);
        DynamicObject bill = notice();
        DynamicObject fromBase = row(bill, "baseqty", new BigDecimal(30));
        DynamicObject both = row(bill, "qty", new BigDecimal("3.33"), "baseqty", new BigDecimal(41),
            "iscontrolqty", true, "deliverrateup", new BigDecimal(10), "deliverratedown", new BigDecimal(10));

        DeliverNoticeBillHelper.completeBillInfo(Arrays.asList(bill));

        // 30 pcs / 12 rounds up in boxes (precision 2, "3" up)
        assertNum("2.50", fromBase, "qty");
        assertNum("2.50", fromBase, "deliverqtydown");
        assertNum("30", fromBase, "deliverbaseqtyup");
        // When both are given the base qty stays 41, although 3.33 × 12 would be 39.96.
        assertNum("41", both, "baseqty");
        // boxes round up, pieces ("2") round down
        assertNum("3.67", both, "deliverqtyup");
        // 3.33 × 0.90 = 2.997 rounds up to 3.00, while 41 × 1.10 = 45.1 and 41 × 0.90 = 36.9 round
        // down to 45 and 36.
        assertNum("3.00", both, "deliverqtydown");
        assertNum("45", both, "deliverbaseqtyup");
        assertNum("36", both, "deliverbaseqtydown");
    }

    @Test
    void exactConversionStaysExactWhenUnitRoundsUp() {
        user(USER);
        // A carton holds 24 pieces and has precision 1 with the same "3" rounding as the box.
        DynamicObject carton = save("bd_measureunits", 30082, "precision", 1, "precisionaccount", "3");
        DynamicObject mat = save("bd_material", 30093, "baseunit", get("bd_measureunits", PCS));
        save("bd_measureunitconv", 30094, "material", mat, "srcunit", carton, "desunit", get("bd_measureunits", PCS),
            "numerator", 24, "denominator", 1);
        DynamicObject bill = notice();
        DynamicObject row = row(bill, "material", save("bd_materialsalinfo", 30095, "masterid", mat, "salesunit", carton),
            "baseqty", new BigDecimal(60));

        DeliverNoticeBillHelper.completeBillInfo(Arrays.asList(bill));

        // 60 pcs / 24 is 2.5 cartons; a factor rounded to 0.0416666667 would round up to 2.6
        assertNum("2.5", row, "qty");
    }

    @Test
    void customerDefaultsFallBackToCustomerItself() {
        user(USER);
        // CUST3 has no linkman of its own; the linkman given is CUST2's 30031, and phone and
        // address stay empty.
        DynamicObject bill = notice("customer", get("bd_customer", CUST3), "linkman",
            get("bd_customerlinkman", 30031));

        DeliverNoticeBillHelper.completeBillInfo(Arrays.asList(bill));

        assertNull(bill.get("linkmanphone"));
        assertNull(bill.get("address"));
        // CUST3 delivers to itself and names no paying customer, so both fall back to CUST3. The
        // settle customer CUST2 and settlement type 30042 come from CUST3's invoice customer and
        // settlement type.
        assertPk(CUST3, bill, "reccustomer");
        assertNull(bill.get("reclinkman"));
        assertPk(CUST3, bill, "payingcustomer");
        assertPk(CUST2, bill, "settlecustomer");
        assertPk(30042, bill, "settletype");
    }

    @Test
    void withoutDeliverOrgOnlySaleDefaultsAndOperatorGivesDept() {
        // User 30051 has no operator in the fixture, so the operator passed on the bill supplies
        // group and department.
        user(30051);
        DynamicObject bill = notice("org", org(SO2), "operator", get("bd_operator", 30070), "biztype",
            save("bd_biztype", 30201, "domain", "6"));
        row(bill, "qty", new BigDecimal(1));

        DeliverNoticeBillHelper.completeBillInfo(Arrays.asList(bill));

        // SO2 is related only to ACC, so currency is still filled but no delivery org, row
        // delivery org, owner or inspection org can be found; the owner type becomes bd_supplier.
        assertPk(CNY, bill, "currency");
        assertPk(30060, bill, "operatorgroup");
        assertPk(DEPT, bill, "dept");
        assertNull(bill.get("deliverorg"));
        assertNull(bill.get("deliveroperator"));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertNull(row.get("e_deliverorg"));
        assertEquals("bd_supplier", row.getString("ownertype"));
        assertNull(row.get("owner"));
        assertNull(row.get("inspectorg"));
    }
}
