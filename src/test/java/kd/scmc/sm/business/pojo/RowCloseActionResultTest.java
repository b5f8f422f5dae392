/*
 * Checks that RowCloseActionResult starts empty and keeps one line per bill number. A later
 * message replaces the earlier one, and each line is "billno:message" plus a newline.
 */
package kd.scmc.sm.business.pojo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RowCloseActionResultTest {

    @Test
    void oneErrorLinePerBill() {
        RowCloseActionResult result = new RowCloseActionResult();
        assertEquals("", result.getErrorMsg());
        result.putErrorMsg("SO-1", "closed");
        result.putErrorMsg("SO-1", "no rows");
        assertEquals("SO-1:no rows\n", result.getErrorMsg());
    }
}
