/*
 * Tests syncing an order's close status. Each line closes or reopens by comparing quantities or
 * amounts, as its line type's control criterion selects. The bill closes only when every line is
 * closed, recording a closer and a date, and reopening clears both.
 */
package kd.scmc.sm.business.custom.ext.bizextplugin;

import static kd.scmc.sm.business.helper.StoreFixture.obj;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class XSalOrderSynOrderStatusImplTest {

    private static DynamicObject row(DynamicObject bill, String lineType, String criterion, Object... kv) {
        DynamicObject row = obj("billentry", kv);
        // The line type carries both a number and a control criterion, and the criterion decides
        // what the line is measured by.
        row.set("linetype", obj("bd_linetype", "number", lineType, "controlcriterion", criterion));
        bill.getDynamicObjectCollection("billentry").add(row);
        return row;
    }

    private static DynamicObject sync(DynamicObject bill) {
        assertTrue(new XSalOrderSynOrderStatusImpl().activeSynOrderBillStatus(bill));
        return bill;
    }

    @Test
    void rowsAndBillCloseFromQuantitiesAndAmounts() {
        DynamicObject changer = obj("bos_user", "id", 60101L);
        DynamicObject bill = obj("sm_salorder", "changer", changer);
        // Criterion 1 on a goods line: invbaseqty 10 reaches the lower delivery bound 10, so the
        // line closes.
        DynamicObject goods = row(bill, "010", "1", "invbaseqty", BigDecimal.TEN, "deliverbaseqtydown", BigDecimal.TEN);
        // On this line aramount 10 covers amountandtax 1, so it closes.
        DynamicObject service = row(bill, "020", "1", "aramount", BigDecimal.TEN, "amountandtax", BigDecimal.ONE);
        // Criterion 0 leaves the given status B unchanged.
        row(bill, "030", "0", "rowclosestatus", "B");
        sync(bill);
        assertEquals("BBB", goods.get("rowclosestatus") + service.getString("rowclosestatus") + bill.get("closestatus"));
        // The bill's changer becomes its closer.
        assertSame(changer, bill.get("closer"));
        assertNotNull(bill.get("closedate"));

        // invbaseqty 1 now falls short of 10 and amountandtax 11 exceeds aramount 10, which
        // reopens both lines and the bill.
        goods.set("invbaseqty", BigDecimal.ONE);
        service.set("amountandtax", BigDecimal.TEN.add(BigDecimal.ONE));
        sync(bill);
        assertEquals("AAA", goods.get("rowclosestatus") + service.getString("rowclosestatus") + bill.get("closestatus"));
        assertNull(bill.get("closer"));
        assertNull(bill.get("closedate"));
    }

    @Test
    void anyOpenRowKeepsTheBillOpen() {
        DynamicObject bill = obj("sm_salorder");
        row(bill, "030", "0", "rowclosestatus", "A");
        assertEquals("A", sync(bill).get("closestatus"));
        // A bill with no lines counts as all closed.
        assertEquals("B", sync(obj("sm_salorder")).get("closestatus"));
    }
}
