/*
 * Checks what XSalOrderBillChangeService reports for the sales change bill sm_xssalorder. One test
 * covers the entry grids and their change operations, which follow the saved msbd_changemodel
 * record. The other covers which of the four price and amount fields stay editable for each
 * combination of tax and input mode.
 */
package kd.scmc.sm.business.service;

import static kd.scmc.sm.business.helper.StoreFixture.obj;
import static kd.scmc.sm.business.helper.StoreFixture.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;

class XSalOrderBillChangeServiceTest {
    private final XBillChangeService service = new XSalOrderBillChangeService();

    @Test
    void entryGridsFollowTheChangeModel() {
        save("msbd_changemodel", "id", 60201L, "xbillentity", "sm_xssalorder", "isrowcancel", false);
        Map<String, Map<String, String>> grids = service.getXBillEntryAndOp();
        assertEquals(Set.of("billentry", "recplanentry", "orderdeliverentry"), grids.keySet());
        assertEquals("recentrychangetype", grids.get("recplanentry").get("changetype"));
        assertFalse(grids.get("billentry").containsKey("rowcancel"));
        // Saving id 60201 again with isrowcancel true adds a rowcancel operation to billentry,
        // whose value reads back as the text false.
        save("msbd_changemodel", "id", 60201L, "xbillentity", "sm_xssalorder", "isrowcancel", true);
        assertEquals("false", service.getXBillEntryAndOp().get("billentry").get("rowcancel"));
    }

    @Test
    void oneDrivingPriceFieldStaysEditable() {
        String[] enabled = {"amountandtax", "priceandtax", "amount", "price"};
        // Index i walks the four cases. 0 is taxed with amount input and gives amountandtax; 1 is
        // taxed with price input and gives priceandtax. 2 is untaxed with amount input and gives
        // amount; 3 is untaxed with price input and gives price. The other three fields are
        // disabled each time.
        for (int i = 0; i < 4; i++) {
            Map<String, Set<String>> fields = service.getXBillEnablePropertyList(
                    obj("sm_xssalorder", "istax", i < 2, "inputamount", i % 2 == 0));
            assertEquals(Set.of(enabled[i]), fields.get("enable"));
            assertEquals(3, fields.get("unenable").size());
            assertFalse(fields.get("unenable").contains(enabled[i]));
        }
    }
}
