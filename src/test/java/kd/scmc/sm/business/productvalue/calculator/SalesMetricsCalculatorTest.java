package kd.scmc.sm.business.productvalue.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.scmc.sm.business.productvalue.ProductValueFixture;
import kd.scmc.sm.business.productvalue.factory.MetricsCalculatorFactory;
import kd.scmc.sm.business.productvalue.pojo.OrgCache;

/** Values per accounting org id (A1 10011, A2 10012; S3 10004 has none) and "ALL"; see ProductValueFixture. */
class SalesMetricsCalculatorTest {

    @BeforeAll
    static void data() {
        ProductValueFixture.ensure();
    }

    @AfterEach
    void closeCache() {
        OrgCache.get().close();
    }

    /** The fixture's orgs and "ALL", as "key=value" in key order. */
    private static String calc(String metric, String period) {
        Map<String, BigDecimal> mine = new TreeMap<>();
        MetricsCalculatorFactory.getMetricsCalculator(metric, period, OrgCache.get()).calculate().forEach((k, v) -> {
            if ("ALL".equals(k) || (Long) k >= 10000L && (Long) k <= 19999L) {
                mine.put(k.toString(), v);
            }
        });
        return mine.toString();
    }

    @Test
    void orderCountsAndRatesPerAccountingOrg() {
        // Only audited orders of [2031-03-01, 2031-04-01); S1 goes to its default accounting org A1.
        assertEquals("{10011=2, 10012=2, ALL=4}", calc("docs_add_saleorder_m", "2031-03"));
        // An order with two source-bill entries counts once.
        assertEquals("{10011=50.00, 10012=50.00, ALL=50.00}", calc("docs_cr_saleorder_m", "2031-03"));
        // Supplementary: created on a later day than the business date.
        assertEquals("{10011=1, 10012=1, ALL=2}", calc("docs_timeliness_sq_saleorder_m", "2031-03"));
        assertEquals("{10011=50.00, 10012=50.00, ALL=50.00}", calc("docs_timeliness_saleorder_m", "2031-03"));
        // Days after the business date, a part day counting whole: 2 days 10 hours gives 3, 3 days gives 3.
        assertEquals("{10011=3.00, 10012=3.00, ALL=3.00}", calc("docs_timeliness_suptime_saleorder_m", "2031-03"));
    }

    @Test
    void durationsAverageOverTheirOwnOrders() {
        // Whole hours from creation to audit: (4 + 2) / 2 and (6 + 1) / 2.
        assertEquals("{10011=3.00, 10012=3.50, ALL=3.25}", calc("approval_timeliness_saleorder_m", "2031-03"));
        // Days from business date to close of closed orders, unaudited ones too: (3 + 5) / 2 and 1 / 1.
        assertEquals("{10011=4.00, 10012=1.00, ALL=3.00}", calc("sd_sale_closetime_m", "2031-03"));
    }

    @Test
    void yearPeriodKeepsTheOwnIdOfAnOrgWithoutAccountingOrg() {
        assertEquals("{10004=1, 10011=2, 10012=3, ALL=6}", calc("docs_add_saleorder_y", "2031"));
        assertEquals("{10004=2.00, 10011=3.00, 10012=3.33, ALL=3.00}", calc("approval_timeliness_saleorder_y", "2031"));
    }

    @Test
    void deliveryRateCountsAuditedOutboundOrderRowsOfTheInventoryOrgsAccountingOrg() {
        // One row ships on its delivery day, one a day late; another entity's row and an unaudited bill don't count.
        assertEquals("{10011=50.00, ALL=50.00}", calc("sd_sale_delivery_m", "2031-03"));
    }

    @Test
    void malformedPeriodOrUnknownMetricIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> calc("docs_add_saleorder_m", "2024-3"));
        assertThrows(IllegalArgumentException.class, () -> calc("docs_add_saleorder_y", " "));
        assertThrows(IllegalArgumentException.class, () -> calc("docs_add_saleorder", "2031"));
    }
}
