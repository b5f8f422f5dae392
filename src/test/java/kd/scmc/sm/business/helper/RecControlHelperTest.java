/*
 * Checks the receipt-control helper against stored parameters and table definitions, using the
 * `obj` and `save` helpers of `RowOPHelperTest`. Ids stay within 48000-48999.
 */
package kd.scmc.sm.business.helper;

import static kd.scmc.sm.business.helper.RowOPHelperTest.obj;
import static kd.scmc.sm.business.helper.RowOPHelperTest.save;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Receipt control switches and helpers (ids 48000-48999). */
public class RecControlHelperTest {

    @Test
    void recControlIsOffOnlyForEntitiesNamedInTheParameter() {
        // Receipt control is off for the entities named in the parameter's comma-separated value
        // and on for the others.
        save(obj("msbd_dbparam", 48001L, "key", "payment_control_extbill", "value", "sm_salorder,sm_returnapply"));

        assertFalse(RecControlHelper.isRecControl("sm_salorder"));
        assertTrue(RecControlHelper.isRecControl("sm_delivernotice"));
    }

    @Test
    void sameEntityLooksAnUnknownTableUpAgain() {
        // Table 48012 is defined for sm_salorder.
        save(obj("bos_tabledefine", 48011L, "tableid", 48012L, "entitynumber", "sm_salorder"));

        assertTrue(RecControlHelper.isSameEntity(48012L, "sm_salorder"));
        assertFalse(RecControlHelper.isSameEntity(48012L, "sm_delivernotice"));
        // Table 48014 has no definition yet, so the check fails.
        assertFalse(RecControlHelper.isSameEntity(48014L, "sm_salorder"));
        save(obj("bos_tabledefine", 48013L, "tableid", 48014L, "entitynumber", "sm_salorder"));
        // Once 48014's definition is stored the same call succeeds, so the earlier miss was not
        // kept.
        assertTrue(RecControlHelper.isSameEntity(48014L, "sm_salorder"));
    }
}
