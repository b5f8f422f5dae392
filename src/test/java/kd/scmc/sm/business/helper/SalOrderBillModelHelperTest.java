/*
 * Exercises the change-log helpers of SalOrderBillModelHelper: how old and new field values are
 * rendered, when two values count as equal, and how the static lists of loggable fields are
 * swapped. The display test saves a user with a date format first and then installs a request
 * context for that user, so date rendering depends on that order. The field-list test restores
 * both static arrays in finally because other tests share them.
 */
package kd.scmc.sm.business.helper;

import static kd.scmc.sm.business.helper.StoreFixture.obj;
import static kd.scmc.sm.business.helper.StoreFixture.save;
import static kd.scmc.sm.business.helper.SalOrderBillModelHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.OrmLocaleValue;

class SalOrderBillModelHelperTest {

    /**
     * Builds a locale text holding only a zh_CN value, so blank and null texts can be compared.
     */
    private static OrmLocaleValue text(String zh) {
        OrmLocaleValue value = new OrmLocaleValue();
        value.put("zh_CN", zh);
        return value;
    }

    @Test
    void changeLogShowsOldAndNewValues() {
        save("bos_user", "id", 64001L, "dateformat", "dd/MM/yyyy");
        // The context names the user saved just above, which is why dates below render as
        // dd/MM/yyyy.
        RequestContext.set(new RequestContext(64001L, "zh_CN", "web", "127.0.0.1"));
        // A rise shows the new value in bold with an up arrow, a fall with a down arrow; 12 to 1.5
        // counting as a fall shows the values are compared as numbers.
        assertEquals("10 >> **12**&uarr;", displayCompareFieldValue(new BigDecimal(10), new BigDecimal(12)));
        assertEquals("12 >> **1.5**&darr;", displayCompareFieldValue(new BigDecimal(12), new BigDecimal("1.5")));
        // A blank text against a null text counts as no change and renders as an empty string.
        assertEquals("", displayCompareFieldValue(text(" "), text(null)));
        assertEquals("&nbsp; >> **是**", displayCompareFieldValue(null, true));
        assertEquals("**修改**", displayFieldValue("entrychangetype", "B"));
        // GregorianCalendar months start at zero, so month 2 is March, giving 05/03/2024.
        assertEquals("05/03/2024", displayFieldValue("date", new GregorianCalendar(2024, 2, 5).getTime()));
        // The pipe is escaped as &#124; and the newline becomes two spaces.
        assertEquals("Steel&#124;A  x", displayFieldValue("material", obj("bd_material", "name", text("Steel|A\nx"))));
        assertEquals("Li", displayFieldValue("linkman", obj("bd_linkman", "contactperson", "Li")));
        assertEquals("&nbsp;", displayFieldValue("comment", ""));
    }

    @Test
    void equalValuesOfDifferentFormsCompareAsSame() {
        // Null equals null, int 5 equals long 5, and an empty text equals a null text.
        assertTrue(compareField(null, null) && compareField(5, 5L) && compareField(text(""), text(null)));
        // Scale is ignored: 1.0 and 1.00 are equal.
        assertTrue(compareField(new BigDecimal("1.0"), new BigDecimal("1.00")));
        // Objects compare by id only; the extra number field does not matter.
        assertTrue(compareField(obj("bd_material", "id", 64002L, "number", "x"), obj("bd_material", "id", 64002L)));
        assertFalse(compareField(null, "a"));
        assertFalse(compareField(obj("bd_material", "id", 64002L), obj("bd_material", "id", 64003L)));
    }

    @Test
    void logFieldListsAndLineFeeds() {
        // Keeps the original arrays so the finally block can put them back.
        String[] bill = getCanLogBillField, rec = getCanLogRecEntryField, mine = {"comment"};
        try {
            // Passing null, or a copy with the same content, leaves the original array in place.
            setCanLogField(null);
            setCanLogField(bill.clone());
            assertSame(bill, getCanLogBillField);
            // A list with different content replaces the array itself, for both setters.
            setCanLogField(mine);
            setCanLogRecEntryField(mine);
            assertSame(mine, getCanLogBillField);
            assertSame(mine, getCanLogRecEntryField);
        } finally {
            getCanLogBillField = bill;
            getCanLogRecEntryField = rec;
        }
        String a = "a".repeat(50);
        // A 101-character string gets two spaces after every 50 characters: 50 a's, two spaces, 50
        // a's, two spaces, then c.
        assertEquals(a + "  " + a + "  " + "c", appendLineFeed(a + a + "c"));
    }
}
