package kd.scmc.sm.business.custom.ext.bizextplugin;

import static kd.scmc.sm.business.helper.B6Fixture.obj;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scmc.sm.extpoint.IXSalOrderCasePlugin;

class XSalOrderSynOrderStatusImplTest {
    private final IXSalOrderCasePlugin plugin = new XSalOrderSynOrderStatusImpl();

    private static DynamicObject row(DynamicObject bill, String lineType, String criterion, Object... kv) {
        DynamicObject row = obj("billentry", kv);
        row.set("linetype", obj("bd_linetype", "number", lineType, "controlcriterion", criterion));
        bill.getDynamicObjectCollection("billentry").add(row);
        return row;
    }

    @Test
    void rowsAndBillCloseFromQuantitiesAndAmounts() {
        DynamicObject changer = obj("bos_user", "id", 60101L);
        DynamicObject bill = obj("sm_salorder", "changer", changer);
        DynamicObject goods = row(bill, "010", "1", "invbaseqty", new BigDecimal(10), "deliverbaseqtydown", new BigDecimal(10));
        DynamicObject service = row(bill, "020", "1", "aramount", new BigDecimal(120), "amountandtax", new BigDecimal(100));
        DynamicObject other = row(bill, "030", "0", "rowclosestatus", "B");
        assertTrue(plugin.activeSynOrderBillStatus(bill));
        assertEquals("B", goods.get("rowclosestatus"));
        assertEquals("B", service.get("rowclosestatus"));
        assertEquals("B", other.get("rowclosestatus"));
        assertEquals("B", bill.get("closestatus"));
        assertSame(changer, bill.get("closer"));
        assertNotNull(bill.get("closedate"));

        goods.set("invbaseqty", new BigDecimal(9));
        plugin.activeSynOrderBillStatus(bill);
        assertEquals("A", goods.get("rowclosestatus"));
        assertEquals("A", bill.get("closestatus"));
        assertNull(bill.get("closer"));
        assertNull(bill.get("closedate"));
    }

    @Test
    void openRowsKeepTheBillOpen() {
        DynamicObject bill = obj("sm_salorder");
        DynamicObject service = row(bill, "020", "1", "aramount", new BigDecimal(99), "amountandtax", new BigDecimal(100));
        plugin.activeSynOrderBillStatus(bill);
        assertEquals("A", service.get("rowclosestatus"));
        assertEquals("A", bill.get("closestatus"));

        DynamicObject kept = obj("sm_salorder");
        row(kept, "030", "0", "rowclosestatus", "A");
        plugin.activeSynOrderBillStatus(kept);
        assertEquals("A", kept.get("closestatus"));

        DynamicObject empty = obj("sm_salorder");
        plugin.activeSynOrderBillStatus(empty);
        assertEquals("B", empty.get("closestatus"));
    }
}
