/*
 * Checks that AmountInfo.convertMap returns twelve entries keyed by field names. An unset tax
 * amount reads as zero, and the curamountandtax figure is left out even when set.
 */
package kd.scmc.sm.business.pojo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AmountInfoTest {

    @Test
    void convertMapGivesTheSettlementFiguresUnderFieldNames() {
        AmountInfo info = new AmountInfo("sm_salorder", null);
        info.setTax(false);
        info.setQty(BigDecimal.TEN);
        // 113 and 734.5 are set, but only the first appears in the map.
        info.setAmountAndTax(new BigDecimal("113"));
        info.setCurAmountAndTax(new BigDecimal("734.5"));
        Map<String, Object> map = info.convertMap();
        assertEquals(12, map.size());
        assertEquals(false, map.get("istax"));
        assertEquals(BigDecimal.TEN, map.get("qty"));
        assertEquals(new BigDecimal("113"), map.get("amountandtax"));
        assertEquals(BigDecimal.ZERO, map.get("taxamount"));
        assertFalse(map.containsKey("curamountandtax"));
    }
}
