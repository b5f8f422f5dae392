/*
 * Runs SalProductValueCalculatorTask once against the fixture's pending periods and checks what
 * the indicator service stub holds afterwards. Each test first registers periods with addPeriod
 * and turns the schedules on with enableSchedules, then calls run. It then reads back the pushed
 * values, whether each period is still pending and whether each schedule is still enabled. A test
 * whose run leaves a period pending removes that period in a finally block, because each later run
 * processes every pending period it finds.
 */
package kd.scmc.sm.business.productvalue.task;

import static kd.scmc.sm.business.productvalue.ProductValueFixture.METRICS;
import static kd.scmc.sm.business.productvalue.ProductValueFixture.addPeriod;
import static kd.scmc.sm.business.productvalue.ProductValueFixture.cleanPeriod;
import static kd.scmc.sm.business.productvalue.ProductValueFixture.enableSchedules;
import static kd.scmc.sm.business.productvalue.ProductValueFixture.enabled;
import static kd.scmc.sm.business.productvalue.ProductValueFixture.pending;
import static kd.scmc.sm.business.productvalue.ProductValueFixture.pushed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.scmc.sm.business.productvalue.ProductValueFixture;

class SalProductValueCalculatorTaskTest {

    @BeforeAll
    static void data() {
        ProductValueFixture.ensure();
    }

    private static void run() {
        // The user id, language, client and IP of the context are fixed values. The empty map
        // passes the task no job parameters.
        new SalProductValueCalculatorTask().execute(new RequestContext(10099L, "zh_CN", "web", "127.0.0.1"),
                new HashMap<>());
    }

    private static String period(String metric) {
        // Monthly metrics end in _m and take a month, so docs_add_saleorder_m gets 2031-03. Every
        // other metric takes a year, so docs_add_saleorder_y gets 2031.
        return metric.endsWith("_m") ? "2031-03" : "2031";
    }

    @Test
    void executePushesEveryPendingPeriodCleansItAndDisablesTheSchedule() {
        // One pending period per metric, so each metric in METRICS should be pushed by the single
        // run.
        for (String metric : METRICS) {
            addPeriod(metric, period(metric));
        }
        enableSchedules();
        run();
        for (String metric : METRICS) {
            // Every push carries a root entry keyed ALL, so its presence shows that the metric was
            // pushed for that period.
            assertTrue(pushed(metric, period(metric)).containsKey("ALL"), metric);
            assertFalse(pending(metric, period(metric)), metric);
            assertFalse(enabled(metric), metric);
        }
        // Keys are the org numbers stored by the push, and values read back as the org's id and
        // value. The counts 2, 2 and 4 match those the calculator test expects for March 2031.
        Map<String, String> added = pushed("docs_add_saleorder_m", "2031-03");
        assertEquals("org 10011=2", added.get("KPI-A1"));
        assertEquals("org 10012=2", added.get("KPI-A2"));
        assertEquals("ALL=4", added.get("ALL"));
        assertEquals("org 10011=50.00", pushed("sd_sale_delivery_m", "2031-03").get("KPI-A1"));
    }

    @Test
    void malformedPeriodAbortsTheRunAndKeepsTheScheduleEnabled() {
        // The month lacks its second digit, and the calculators reject such a period with
        // IllegalArgumentException.
        addPeriod("docs_add_saleorder_m", "2024-3");
        enableSchedules();
        try {
            // The exception escapes execute. The next two assertions show that the failed run
            // neither cleans the period nor disables the schedule.
            assertThrows(IllegalArgumentException.class, SalProductValueCalculatorTaskTest::run);
            assertTrue(pending("docs_add_saleorder_m", "2024-3"));
            assertTrue(enabled("docs_add_saleorder_m"));
        } finally {
            cleanPeriod("docs_add_saleorder_m", "2024-3");
        }
    }

    @Test
    void emptyPeriodPushesZeroAndRefusedPushKeepsOnlyItsPeriodPending() {
        // 2033-01 holds one order of an org without number, which the indicator service refuses.
        addPeriod("docs_add_saleorder_m", "2033-01");
        // Neither 2033-02 nor 2039 has any orders, so each pushes only the root entry with 0.
        addPeriod("docs_add_saleorder_m", "2033-02");
        addPeriod("sd_sale_closetime_y", "2039");
        enableSchedules();
        try {
            run();
            assertEquals(Map.of("ALL", "ALL=0"), pushed("sd_sale_closetime_y", "2039"));
            assertEquals(Map.of("ALL", "ALL=0"), pushed("docs_add_saleorder_m", "2033-02"));
            assertFalse(pending("sd_sale_closetime_y", "2039"));
            assertFalse(pending("docs_add_saleorder_m", "2033-02"));
            // The refused push stores nothing for 2033-01, and that period stays pending while
            // 2033-02 of the same metric is cleaned. The schedule of docs_add_saleorder_m stays
            // enabled because one of its periods is still pending.
            assertEquals(Map.of(), pushed("docs_add_saleorder_m", "2033-01"));
            assertTrue(pending("docs_add_saleorder_m", "2033-01"));
            assertTrue(enabled("docs_add_saleorder_m"));
        } finally {
            cleanPeriod("docs_add_saleorder_m", "2033-01");
        }
    }
}
