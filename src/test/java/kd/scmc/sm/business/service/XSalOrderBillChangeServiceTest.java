package kd.scmc.sm.business.service;

import static kd.scmc.sm.business.helper.B6Fixture.obj;
import static kd.scmc.sm.business.helper.B6Fixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;

class XSalOrderBillChangeServiceTest {
    private final XBillChangeService service = new XSalOrderBillChangeService();

    @Test
    void entryGridsFollowTheChangeModel() {
        save("msbd_changemodel", "id", 60201L, "xbillentity", "sm_xssalorder", "isrowcancel", false);
        Map<String, Map<String, String>> grids = service.getXBillEntryAndOp();
        assertEquals(Set.of("billentry", "recplanentry", "orderdeliverentry"), grids.keySet());
        assertEquals("entrysrcid", grids.get("billentry").get("srcid"));
        assertEquals("recentrychangetype", grids.get("recplanentry").get("changetype"));
        assertEquals("plan_modifyrow", grids.get("orderdeliverentry").get("btn_modify"));
        assertFalse(grids.get("billentry").containsKey("rowcancel"));

        save("msbd_changemodel", "id", 60201L, "xbillentity", "sm_xssalorder", "isrowcancel", true);
        assertEquals("false", service.getXBillEntryAndOp().get("billentry").get("rowcancel"));
    }

    @Test
    void oneDrivingPriceFieldStaysEditable() {
        String[][] cases = {{"true", "true", "amountandtax"}, {"true", "false", "priceandtax"},
                {"false", "true", "amount"}, {"false", "false", "price"}};
        for (String[] c : cases) {
            Map<String, Set<String>> fields = service.getXBillEnablePropertyList(
                    obj("sm_xssalorder", "istax", Boolean.valueOf(c[0]), "inputamount", Boolean.valueOf(c[1])));
            assertEquals(Set.of(c[2]), fields.get("enable"));
            Set<String> locked = new TreeSet<>(Set.of("amountandtax", "priceandtax", "price", "amount"));
            locked.remove(c[2]);
            assertEquals(locked, fields.get("unenable"));
        }
    }
}
