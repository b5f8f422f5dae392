/*
 * Tests four small helpers against stored rows. They read app parameters per org and bill type
 * parameters per bill type, set and clear a page-cache flag that stops property-change handling,
 * and build the material filter of sales reports.
 */
package kd.scmc.sm.business.helper;

import static kd.scmc.sm.business.helper.StoreFixture.obj;
import static kd.scmc.sm.business.helper.StoreFixture.save;
import static kd.scmc.sm.business.helper.BillTypeParameterHelper.getBillTypeParameterValue;
import static kd.scmc.sm.business.helper.PropertyChangeHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.form.PageCache;
import kd.bos.orm.query.QFilter;

/** AppParameterHelper, BillTypeParameterHelper, PropertyChangeHelper, SaleReportHelper. */
class SmallHelpersTest {

    @Test
    void appAndBillTypeParametersAreReadFromState() {
        // A value saved for org 65001 is read back; org 65002 has no row and gives null.
        save("bos_app_param", "app", "/JJVQ13HQZAJ", "org", 65001L, "b6autoclose", true);
        assertEquals(true, AppParameterHelper.getSmAppParameter(65001L, "b6autoclose"));
        assertNull(AppParameterHelper.getSmAppParameter(65002L, "b6autoclose"));
        // The same stored value 20 is read through the whole map and through the single-field
        // getter.
        save("sm_salorder_param", "billtype", 65010L, "b6maxrows", 20, "b6note", "");
        assertEquals(20, BillTypeParameterHelper.getBillTypeParameter("sm_salorder", 65010L).get("b6maxrows"));
        assertEquals(20, getBillTypeParameterValue("sm_salorder", 65010L, "b6maxrows"));
        // An empty string, an unknown field and an unsaved bill type all read as null.
        assertNull(getBillTypeParameterValue("sm_salorder", 65010L, "b6note"));
        assertNull(getBillTypeParameterValue("sm_salorder", 65010L, "b6nofield"));
        assertNull(getBillTypeParameterValue("sm_salorder", 65011L, "b6maxrows"));
    }

    @Test
    void stopFlagAndMaterialFilter() {
        // A fresh cache has the flag unset. Stop sets it and release clears it again.
        PageCache cache = new PageCache();
        assertFalse(isStopPropertyChange(cache));
        stopPropertyChange(cache);
        assertTrue(isStopPropertyChange(cache));
        releasePropertyChange(cache);
        assertFalse(isStopPropertyChange(cache));
        // The first filter matches only materials whose createorg is the given org.
        QFilter filter = SaleReportHelper.getMaterialFilter(66001L).get(0);
        assertTrue(filter.match(obj("bd_material", "createorg", 66001L)) && !filter.match(obj("bd_material", "createorg", 1L)));
    }
}
