/*
 * Tests the default values filled into sales return applications: the receiving contact and
 * address from the customer and, on each line, the product type, owner, inspection and settlement
 * orgs, unit and base quantity. Bills are built on fixture data, and the handler processes either
 * one bill or a list of bills in a single call.
 */
package kd.scmc.sm.business.handler;

import static kd.scmc.sm.business.helper.NoticeReturnFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class SaleReturnApplyDefaultValueHandlerTest {

    @BeforeAll
    static void data() {
        setUp();
    }

    private static DynamicObject apply(String bizType, Object... kv) {
        // The biz type id comes from its number, for example 2101 gives 28000 + 2101 = 30101, so
        // the two 2103 bills share one biz type record.
        DynamicObject bill = bill("sm_returnapply", "org", org(SO), "biztype",
            save("bd_biztype", 28000 + Integer.parseInt(bizType), "number", bizType));
        for (int i = 0; i < kv.length; i += 2) {
            // Extra pairs are set on the head as a field name followed by a value.
            bill.set((String) kv[i], kv[i + 1]);
        }
        return bill;
    }

    @Test
    void fillsReturnApplyOf2101() {
        // Only reccustomer is given; the contact and address are expected to come from that
        // customer.
        DynamicObject bill = apply("2101", "reccustomer", get("bd_customer", CUST2));
        // The first line brings its own inspection org DEPT and the second brings none; both end
        // up with QC, so DEPT is replaced.
        row(bill, "qty", new BigDecimal(3), "entryinvorg", org(INV), "inspectorg", org(DEPT));
        row(bill, "qty", new BigDecimal(3), "entryinvorg", org(INV));

        new SaleReturnApplyDefaultValueHandler(bill).handleDefaultValues();

        assertEquals(30031, bill.getLong("reclinkman"));
        assertEquals("DN-A2", bill.getString("receiveaddress"));
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            assertEquals("standard", row.getString("producttype"));
            assertEquals("bos_org", row.getString("ownertype"));
            assertEquals(ACC, row.getLong("owner"));
            assertEquals(QC, row.getLong("inspectorg"));
            assertEquals(ACC, row.getLong("entrysettleorg"));
            assertEquals(BOX, row.getLong("unit"));
            // 36 from a quantity of 3 in BOX means a factor of 12; compareTo ignores scale.
            assertEquals(0, new BigDecimal(36).compareTo(row.getBigDecimal("baseqty")));
        }
    }

    @Test
    void ownerTypeFollowsBizType() {
        // Four bills, one for each case, are passed together to the list constructor.
        DynamicObject supplier2401 = apply("2401");
        DynamicObject empty2103 = apply("2103");
        DynamicObject supplier2103 = apply("2103");
        DynamicObject supplier2102 = apply("2102");
        row(supplier2401, "ownertype", "bos_org", "entryinvorg", org(INV));
        row(empty2103, "entryinvorg", org(INV));
        row(supplier2103, "ownertype", "bd_supplier", "entryinvorg", org(INV));
        row(supplier2102, "ownertype", "bd_supplier", "entryinvorg", org(INV));

        new SaleReturnApplyDefaultValueHandler(Arrays.asList(supplier2401, empty2103, supplier2103, supplier2102))
            .handleDefaultValues();

        DynamicObject row = supplier2401.getDynamicObjectCollection("billentry").get(0);
        // For 2401 an owner type of bos_org is switched to bd_supplier, and no owner is filled.
        assertEquals("bd_supplier", row.getString("ownertype"));
        assertNull(row.get("owner"));
        row = empty2103.getDynamicObjectCollection("billentry").get(0);
        // For 2103 with no owner type given, both type and owner stay empty.
        assertNull(row.get("ownertype"));
        assertNull(row.get("owner"));
        row = supplier2103.getDynamicObjectCollection("billentry").get(0);
        // For 2103 a supplier owner type becomes bos_org, with ACC as the owner.
        assertEquals("bos_org", row.getString("ownertype"));
        assertEquals(ACC, row.getLong("owner"));
        row = supplier2102.getDynamicObjectCollection("billentry").get(0);
        // 2102 keeps a supplier owner type and leaves the owner empty.
        assertEquals("bd_supplier", row.getString("ownertype"));
        assertNull(row.get("owner"));
    }

    @Test
    void allowedInspectOrgAndGivenSettleOrgKept() {
        DynamicObject bill = apply("2101");
        // QC2 is allowed for INV but not its default; the second row reads the allowed set from the cache
        DynamicObject allowed = row(bill, "entryinvorg", org(INV), "inspectorg", org(QC2), "entrysettleorg", org(SO2));
        DynamicObject allowedCached = row(bill, "entryinvorg", org(INV), "inspectorg", org(QC2));
        DynamicObject noInspection = row(bill, "entryinvorg", org(INV2), "inspectorg", org(QC));

        new SaleReturnApplyDefaultValueHandler(bill).handleDefaultValues();

        // An inspection org that is permitted is kept even though it is not the default.
        assertEquals(QC2, allowed.getLong("inspectorg"));
        assertEquals(QC2, allowedCached.getLong("inspectorg"));
        // A settlement org given on the line is kept.
        assertEquals(SO2, allowed.getLong("entrysettleorg"));
        // For INV2 the given QC is cleared, and no owner is filled.
        assertNull(noInspection.get("inspectorg"));
        assertNull(noInspection.get("owner"));
        // Without reccustomer, no contact is filled.
        assertNull(bill.get("reclinkman"));
    }
}
