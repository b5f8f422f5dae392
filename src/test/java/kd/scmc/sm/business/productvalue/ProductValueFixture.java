/*
 * Seeds the store for product-value metric tests. Orgs and their business relations go through the
 * data service. Sales orders, order entries and outbound bills are inserted straight into tables
 * on the scm route with SQL. ensure seeds all of this once behind a synchronized flag, so any test
 * can call it first. The other public methods manage metric period rows, read the pushed data rows
 * of a metric and period, and switch on metric schedules.
 */
package kd.scmc.sm.business.productvalue;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.TreeMap;

import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Sales orgs S1 (10001) and S2 (10002) map to accounting orgs A1 (10011) and A2 (10012); S1 also has
 * a non-default relation to A2. Inventory org I1 (10003) belongs to A1. S3 (10004) has no relation,
 * S4 (10005) no relation and no number. Orders and outbound bills fall in 2031 (S4's in 2033-01).
 */
public class ProductValueFixture {
    /**
     * The sixteen metric numbers whose schedules enableSchedules turns on.
     */
    public static final String[] METRICS = {"sd_sale_delivery_y", "sd_sale_delivery_m", "sd_sale_closetime_y",
            "sd_sale_closetime_m", "docs_add_saleorder_y", "docs_add_saleorder_m", "approval_timeliness_saleorder_y",
            "approval_timeliness_saleorder_m", "docs_cr_saleorder_y", "docs_cr_saleorder_m",
            "docs_timeliness_sq_saleorder_y", "docs_timeliness_sq_saleorder_m", "docs_timeliness_saleorder_y",
            "docs_timeliness_saleorder_m", "docs_timeliness_suptime_saleorder_y", "docs_timeliness_suptime_saleorder_m"};
    /**
     * Set before seeding starts, so every later call to ensure returns at once.
     */
    private static boolean loaded;

    public static synchronized void ensure() {
        if (loaded) {
            return;
        }
        loaded = true;
        org(10001, "KPI-S1");
        org(10002, "KPI-S2");
        org(10003, "KPI-I1");
        org(10004, "KPI-S3");
        // 10005 is saved without a number.
        org(10005, null);
        org(10011, "KPI-A1");
        org(10012, "KPI-A2");
        // The arguments are from org, view type, to org, view type and default flag. S1 gets a
        // non-default link to A2 and a default link to A1.
        relation(10001, "03", 10012, "10", false);
        relation(10001, "03", 10011, "10", true);
        relation(10002, "03", 10012, "10", true);
        relation(10011, "10", 10003, "05", true);
        // fid, org, status, biz date, create time, audit time, close status, close date
        order(10101, 10001, "C", "2031-03-05T00:00", "2031-03-05T09:00", "2031-03-05T13:00", "B", "2031-03-08T00:00");
        order(10102, 10001, "C", "2031-03-10T00:00", "2031-03-12T10:00", "2031-03-12T12:00", "A", null);
        order(10103, 10001, "B", "2031-03-15T00:00", "2031-03-15T00:00", "2031-03-15T00:00", "B", "2031-03-20T00:00");
        // This order's close date, 2031-03-02, lies before its create time of 2031-03-04.
        order(10104, 10002, "C", "2031-03-01T00:00", "2031-03-04T00:00", "2031-03-04T06:00", "B", "2031-03-02T00:00");
        // Created on 31 March and audited on 1 April, so creation and audit fall in different
        // months.
        order(10105, 10002, "C", "2031-03-31T23:00", "2031-03-31T23:30", "2031-04-01T00:30", "A", null);
        order(10106, 10002, "C", "2031-04-01T00:00", "2031-04-01T00:00", "2031-04-01T03:00", "A", null);
        order(10107, 10004, "C", "2031-06-01T00:00", "2031-06-01T00:00", "2031-06-01T02:00", "A", null);
        order(10108, 10005, "C", "2033-01-10T00:00", "2033-01-10T00:00", "2033-01-10T01:00", "A", null);
        // Entries link to their orders with source bill ids: two for 10101, one for 10104, and
        // source id 0 for 10105.
        sql("insert into t_sm_salorderentry_r (fentryid, fid, fsrcbillid) values (10201, 10101, 10901),"
                + " (10202, 10101, 10902), (10203, 10104, 10903), (10204, 10105, 0)");
        // Delivery dates for entries 10301 and 10302, the entry ids the outbound entries below
        // point to.
        sql("insert into t_sm_salorderentry (fentryid, fdeliverydate) values (10301, ?), (10302, ?)",
                time("2031-03-10T00:00"), time("2031-03-09T00:00"));
        // Two outbound bills of I1 at the same time, one with status C and one with A.
        sql("insert into t_im_saloutbill (fid, forgid, fbillstatus, fbiztime) values (10401, 10003, 'C', ?),"
                + " (10402, 10003, 'A', ?)", time("2031-03-10T10:00"), time("2031-03-10T10:00"));
        // The im_other row reuses entry id 10301, so only the entity name sets it apart from the
        // sales order links.
        sql("insert into t_im_saloutbillentry_r (fid, fmainbillentity, fmainbillentryid) values"
                + " (10401, 'sm_salorder', 10301), (10401, 'sm_salorder', 10302), (10401, 'im_other', 10301),"
                + " (10402, 'sm_salorder', 10301)");
    }

    public static void addPeriod(String number, String period) {
        // Saves a period row for the metric.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gbs_indicat_period");
        row.set("number", number);
        row.set("period", period);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    public static void cleanPeriod(String number, String period) {
        // Clears the single given period of the metric through the indicator service.
        IndicatBizServiceHelper.cleanIndicatPeriodRange(Map.of(number, new String[] {period}));
    }

    public static boolean pending(String number, String period) {
        // True while at least one period row for that metric and period is stored.
        return BusinessDataServiceHelper.load("gbs_indicat_period", "id", periodFilter(number, period)).length > 0;
    }

    /** The pushed rows of the metric and period: org number -> "org name=value". */
    public static Map<String, String> pushed(String number, String period) {
        // TreeMap keeps the rows sorted by org number; a second row with the same org number
        // replaces the first.
        Map<String, String> result = new TreeMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("gbs_indicat_data", "", periodFilter(number, period))) {
            result.put(row.getString("orgnumber"), row.getString("orgname") + "=" + row.getString("value"));
        }
        return result;
    }

    /** Enables the schedule of every metric, as the host does when it plans the task. */
    public static void enableSchedules() {
        for (String number : METRICS) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("gbs_indicat_schedule", "",
                    new QFilter("number", "=", number).toArray());
            // Creates the schedule row when none exists, so repeated calls update one row instead
            // of adding rows.
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("gbs_indicat_schedule");
                row.set("number", number);
            }
            row.set("enable", true);
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }

    public static boolean enabled(String number) {
        // Needs a schedule row for the number, which enableSchedules creates for each metric.
        return BusinessDataServiceHelper.loadSingle("gbs_indicat_schedule", "",
                new QFilter("number", "=", number).toArray()).getBoolean("enable");
    }

    private static QFilter[] periodFilter(String number, String period) {
        // Both the metric number and the period must match.
        return new QFilter("number", "=", number).and("period", "=", period).toArray();
    }

    private static void org(long id, String number) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", id);
        org.set("number", number);
        org.set("name", "org " + id);
        SaveServiceHelper.save(new DynamicObject[] {org});
    }

    private static void relation(long from, String fromView, long to, String toView, boolean isDefault) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("bos_org_biz_relation");
        // Loads both orgs by id, so org must have saved them before a relation is added.
        relation.set("fromorg", BusinessDataServiceHelper.loadSingle(from, "bos_org"));
        relation.set("toorg", BusinessDataServiceHelper.loadSingle(to, "bos_org"));
        relation.set("fromviewtype", fromView);
        relation.set("toviewtype", toView);
        relation.set("isdefault", isDefault);
        SaveServiceHelper.save(new DynamicObject[] {relation});
    }

    private static void order(long fid, long org, String status, String biz, String create, String audit,
            String closeStatus, String close) {
        // Dates are bound as LocalDateTime parameters, and a missing close date is stored as SQL
        // null.
        sql("insert into t_sm_salorder (fid, forgid, fbillstatus, fbizdate, fcreatetime, fauditdate, fclosestatus,"
                + " fclosedate) values (?, ?, ?, ?, ?, ?, ?, ?)", fid, org, status, time(biz), time(create),
                time(audit), closeStatus, close == null ? null : time(close));
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.of("scm"), sql, params);
    }

    private static LocalDateTime time(String text) {
        // Parses ISO local date-time text such as 2031-03-05T09:00, without a time zone.
        return LocalDateTime.parse(text);
    }
}
