/*
 * Tests stair price validation. Bands are checked against a price range, sorted by their from
 * quantity and written back only when every rule passes. Each failing rule returns its own code,
 * with a matching message.
 */
package kd.scmc.pms.business.helper;

import static kd.scmc.pms.business.helper.SalesStairPriceHelper.getCheckStairPrice;
import static kd.scmc.pms.business.helper.SalesStairPriceHelper.getDetailMsg;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

class SalesStairPriceHelperTest {

    /** Rows "from,to,price;...". */
    private static DynamicObjectCollection rows(String bands) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (String band : bands.split(";")) {
            // Each band is split on commas into from, to and price, so every band needs all three
            // values.
            String[] v = band.split(",");
            DynamicObject row = rows.addNew();
            row.set("stairqtystart", new BigDecimal(v[0]));
            row.set("stairqtyend", new BigDecimal(v[1]));
            row.set("stairprice", new BigDecimal(v[2]));
        }
        return rows;
    }

    private static String text(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.get("stairqtystart") + "," + r.get("stairqtyend") + "," + r.get("stairprice"))
                .collect(Collectors.joining(";"));
    }

    /** With limits 5..50. */
    private static int check(String bands) {
        return getCheckStairPrice(new BigDecimal(5), new BigDecimal(50), rows(bands));
    }

    @Test
    void validBandsAreSortedAndWrittenBack() {
        DynamicObjectCollection rows = rows("10,0,8;0,10,9");
        // Zero limits let prices 8 and 9 pass; the rows come back ordered by their from quantity,
        // with the open-ended band last.
        assertEquals(0, getCheckStairPrice(BigDecimal.ZERO, BigDecimal.ZERO, rows));
        assertEquals("0,10,9;10,0,8", text(rows));
    }

    @Test
    void eachBrokenRuleGivesItsCodeAndMessage() {
        assertEquals(-1, getCheckStairPrice(BigDecimal.ZERO, BigDecimal.ZERO, new DynamicObjectCollection()));
        // Prices of exactly 5 and 50 pass, so both limits are inclusive.
        assertEquals(0, check("0,10,5;10,0,50"));
        // Price 0 is also below 5, yet it gives 100 rather than 200, so the zero check runs before
        // the range check.
        assertEquals(100, check("0,0,0"));
        // With the limits 5..50 from check, 4.99 falls below the range and 50.01 above it.
        assertEquals(200, check("0,0,4.99"));
        assertEquals(300, check("0,0,50.01"));
        assertEquals(400, check("10,10,9"));
        // Once sorted, the first band starts at 5 instead of 0.
        assertEquals(500, check("10,0,9;5,10,9"));
        assertEquals(800, check("0,9999999999999,9;9999999999999,0,9"));
        // Once sorted, the band 0..0 comes before the band that starts at 10.
        assertEquals(600, check("10,0,9;0,0,9"));
        DynamicObjectCollection gap = rows("10,0,8;0,9,9");
        // Once sorted, 0..9 would be followed by a band from 10, leaving 9 to 10 uncovered; the
        // next assertion shows that failed rows keep their input order.
        assertEquals(700, getCheckStairPrice(BigDecimal.ZERO, BigDecimal.ZERO, gap));
        assertEquals("10,0,8;0,9,9", text(gap));
        assertEquals("阶梯价格分录需要至少有1行数据。", getDetailMsg(-1));
        assertEquals("阶梯价格行的阶梯数量(从)必须等于上一行的阶梯数量(至)。", getDetailMsg(700));
    }
}
