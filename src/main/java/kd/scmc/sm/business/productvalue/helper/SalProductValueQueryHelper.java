/*
 * Runs per-organisation aggregate SQL queries against the scm database route, one static method
 * per sales metric, each taking a DateRange whose start is inclusive and whose end is exclusive.
 * Every method binds the range's start and end dates as the two positional parameters. It then
 * reads the grouped rows from DbUtil.queryDataSet inside try-with-resources and maps each row to
 * an OrgMetricValue: forgid becomes the source org, qty the measure and, for the paired metrics,
 * the row count the total. The methods keep no shared state, so they can be called in any order.
 */
package kd.scmc.sm.business.productvalue.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.scmc.sm.business.productvalue.pojo.DateRange;
import kd.scmc.sm.business.productvalue.pojo.OrgMetricValue;
import kd.scmc.sm.util.DbUtil;

public class SalProductValueQueryHelper {

    /**
     * Counts orders per org whose business date falls in the range and whose status is 'C'. An org
     * with no such orders yields no element rather than a zero entry.
     */
    public static List<OrgMetricValue> queryNewAddOrderQty(DateRange dateRange) {
        // 新增订单量
        String sql = "select  forgid,count(1) as qty "
                + " from  t_sm_salorder"
                + " where fbizdate >= ? and fbizdate < ?"
                + " and  fbillstatus ='C'"
                + " group by forgid";
        Object[] params = new Object[]{dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgMetricValue> metricValueList = new ArrayList<>();
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = DbUtil.queryDataSet("SalProductValueQueryHelper_queryNewAddOrderQty", DBRoute.of("scm"), sql, params)) {
            for (Row row : ds) {
                OrgMetricValue orgMetricValue = new OrgMetricValue();
                orgMetricValue.setSourceOrgId(row.getLong("forgid"));
                // The count is read as BigDecimal, the same type setMeasure takes for the summed
                // metrics below.
                orgMetricValue.setMeasure(row.getBigDecimal("qty"));
                metricValueList.add(orgMetricValue);
            }
        }

        // The list is created on each call and is empty, never null, when no row matches.
        return metricValueList;
    }

    /**
     * Uses the same SQL and filters as queryNewAddOrderQty, so for a given range both return the
     * same counts. Only the query name passed to DbUtil differs.
     */
    public static List<OrgMetricValue> queryOrderQtyByBizDate(DateRange dateRange) {
        // 订单量
        String sql = "select  forgid,count(1) as qty "
                + " from  t_sm_salorder"
                + " where fbizdate >= ? and fbizdate < ?"
                + " and  fbillstatus ='C'"
                + " group by forgid";
        Object[] params = new Object[]{dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgMetricValue> metricValueList = new ArrayList<>();
        try (DataSet ds = DbUtil.queryDataSet("SalProductValueQueryHelper_queryOrderQtyByBizDate", DBRoute.of("scm"), sql, params)) {
            for (Row row : ds) {
                OrgMetricValue orgMetricValue = new OrgMetricValue();
                orgMetricValue.setSourceOrgId(row.getLong("forgid"));
                orgMetricValue.setMeasure(row.getBigDecimal("qty"));
                metricValueList.add(orgMetricValue);
            }
        }

        return metricValueList;
    }

    /**
     * Counts, per org, status-'C' orders in the range that have at least one entry with fsrcbillid
     * above zero. The derived table selects distinct fid, so an order with three such entries
     * joins once and adds 1 to qty, not 3.
     */
    public static List<OrgMetricValue> queryHasSrcBillOrderQty(DateRange dateRange) {
        // 有源单的订单量
        String sql = "select  t1.forgid,count(1) as qty "
                + " from  t_sm_salorder t1 "
                + "  inner join (select distinct fid from t_sm_salorderentry_r where fsrcbillid > 0) t2 "
                + "  on t1.fid = t2.fid "
                + " where t1.fbizdate >= ? and t1.fbizdate < ? "
                + " and  t1.fbillstatus ='C' "
                + "  group by t1.forgid";
        Object[] params = new Object[]{dateRange.getStartDate(), dateRange.getEndDate()};

        List<OrgMetricValue> metricValueList = new ArrayList<>();
        try (DataSet dataSet = DbUtil.queryDataSet("SalProductValueQueryHelper_queryHasSrcBillOrderQty", DBRoute.of("scm"), sql, params)) {
            for (Row row : dataSet) {
                OrgMetricValue orgMetricValue = new OrgMetricValue();
                orgMetricValue.setSourceOrgId(row.getLong("forgid"));
                orgMetricValue.setMeasure(row.getBigDecimal("qty"));
                metricValueList.add(orgMetricValue);
            }
        }

        return metricValueList;
    }

    /**
     *  补录订单量
     */
    public static List<OrgMetricValue> querySupplementaryOrderQty(DateRange dateRange) {
        // An order counts only when the day difference from fbizdate to fcreatetime is positive,
        // meaning it was created on a later calendar day than its business date. An order created
        // on the same day gives 0 and is left out.
        String sql = "select  forgid,count(1) as qty "
                + " from  t_sm_salorder  " // 销售订单
                + "  where fbizdate >= ? and fbizdate < ? " // 业务日期
                + "  and  datediff(dd,fbizdate,fcreatetime)> 0 "
                + "  and  fbillstatus ='C' "
                + "  group by forgid";
        Object[] params = new Object[]{dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgMetricValue> metricValueList = new ArrayList<>();
        try (DataSet ds = DbUtil.queryDataSet("SalProductValueQueryHelper_querySupplementaryOrderQty", DBRoute.of("scm"), sql, params)) {
            for (Row row : ds) {
                OrgMetricValue orgMetricValue = new OrgMetricValue();
                orgMetricValue.setSourceOrgId(row.getLong("forgid"));
                orgMetricValue.setMeasure(row.getBigDecimal("qty"));
                metricValueList.add(orgMetricValue);
            }
        }

        return metricValueList;
    }

    /**
     * 订单审核时效
     */
    public static List<OrgMetricValue> queryOrderAuditTimeliness(DateRange dateRange) {
        // Unlike the other queries, datediff here has no unit argument. Each order's difference
        // between fcreatetime and fauditdate is divided by 3600 before summing, and total carries
        // the order count for the same org.
        String sql = "select forgid,sum(datediff(fcreatetime,fauditdate)/3600) as qty,count(1) as total "
                + " from t_sm_salorder"
                + "  where fbizdate >= ? and fbizdate < ? "
                + "  and  fbillstatus ='C' "
                + "  group by forgid";
        Object[] params = new Object[]{dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgMetricValue> metricValueList = new ArrayList<>();
        try (DataSet ds = DbUtil.queryDataSet("SalProductValueQueryHelper_queryOrderAuditTimeliness", DBRoute.of("scm"), sql, params)) {
            for (Row row : ds) {
                OrgMetricValue orgMetricValue = new OrgMetricValue();
                orgMetricValue.setSourceOrgId(row.getLong("forgid"));
                orgMetricValue.setMeasure(row.getBigDecimal("qty"));
                orgMetricValue.setTotalMeasure(row.getBigDecimal("total")); // 订单量
                metricValueList.add(orgMetricValue);
            }
        }

        return metricValueList;
    }


    public static List<OrgMetricValue> queryCloseTime(DateRange dateRange) {
        // Filters on close status 'B' instead of bill status, and drops orders whose close date
        // precedes the business date, so negative gaps never lower the sum. Example: two closed
        // orders with gaps of 3 and 5 days give qty 8 and total 2.
        String sql = "select forgid,sum(datediff(dd,fbizdate,fclosedate)) as qty,count(1) total "
                + "   from t_sm_salorder where fbizdate >= ? and fbizdate <? "
                + "  and  datediff(dd,fbizdate,fclosedate) >= 0"
                + "  and  fclosestatus ='B'"  // 订单关闭状态
                + "  group by forgid";
        Object[] params = new Object[]{dateRange.getStartDate(), dateRange.getEndDate()};

        List<OrgMetricValue> metricValueList = new ArrayList<>();
        try (DataSet ds = DbUtil.queryDataSet("SalProductValueQueryHelper_queryCloseTime", DBRoute.of("scm"), sql, params)) {
            for (Row row : ds) {
                OrgMetricValue orgMetricValue = new OrgMetricValue();
                orgMetricValue.setSourceOrgId(row.getLong("forgid"));
                orgMetricValue.setMeasure(row.getBigDecimal("qty"));
                orgMetricValue.setTotalMeasure(row.getBigDecimal("total")); // 订单量
                metricValueList.add(orgMetricValue);
            }
        }

        return metricValueList;
    }

    /**
     * 补录时长
     */
    public static List<OrgMetricValue> querySupplementaryTime(DateRange dateRange) {
        // Adding 86399 before dividing by 86400 rounds a positive difference up under integer
        // division: 90000 becomes 176399/86400, truncated to 2, while exactly 86400 stays 1. The
        // where clause keeps only orders created on a later day than their business date.
        String sql = "select forgid,sum((datediff(fbizdate,fcreatetime)+86399)/86400) as qty,count(1) as total "
                + "  from t_sm_salorder "
                + " where fbizdate  >= ? and fbizdate < ?\n"
                + "        and datediff(dd,fbizdate,fcreatetime)  > 0 \n"
                + "        and  fbillstatus ='C' \n"
                + "        group by forgid";
        Object[] params = new Object[]{dateRange.getStartDate(), dateRange.getEndDate()};

        List<OrgMetricValue> metricValueList = new ArrayList<>();
        try (DataSet ds = DbUtil.queryDataSet("SalProductValueQueryHelper_querySupplementaryTime", DBRoute.of("scm"), sql, params)) {
            for (Row row : ds) {
                OrgMetricValue orgMetricValue = new OrgMetricValue();
                orgMetricValue.setSourceOrgId(row.getLong("forgid"));
                orgMetricValue.setMeasure(row.getBigDecimal("qty"));
                orgMetricValue.setTotalMeasure(row.getBigDecimal("total")); // 订单量
                metricValueList.add(orgMetricValue);
            }
        }

        return metricValueList;
    }

    public static List<OrgMetricValue> querySupplementaryRatio(DateRange dateRange) {
        // No filter applies beyond status and range, so total counts every matching order and qty
        // counts only the subset created on a later day than its business date. qty therefore
        // never exceeds total.
        String sql = "select forgid, sum(case when DATEDIFF(dd,fbizdate,fcreatetime) > 0 then 1 else 0 end) as qty, count(1) as total "
                + "from t_sm_salorder "
                + " where fbillstatus ='C' and fbizdate >= ? and fbizdate < ? " // 已审核
                + " group by forgid";
        Object[] params = new Object[]{dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgMetricValue> metricValueList = new ArrayList<>();
        try (DataSet ds = DbUtil.queryDataSet("SalProductValueQueryHelper_querySupplementaryRatio", DBRoute.of("scm"), sql, params)) {
            for (Row row : ds) {
                OrgMetricValue orgMetricValue = new OrgMetricValue();
                orgMetricValue.setSourceOrgId(row.getLong("forgid"));
                orgMetricValue.setMeasure(row.getBigDecimal("qty"));
                orgMetricValue.setTotalMeasure(row.getBigDecimal("total")); // 订单量
                metricValueList.add(orgMetricValue);
            }
        }
        return metricValueList;
    }

    public static List<OrgMetricValue> queryDeliveryTime(DateRange dateRange) {
        // Counts outbound-bill entry rows, not bills. Each entry of a status-'C' outbound bill
        // whose fbiztime is in the range is joined through fmainbillentryid to a sales order
        // entry, and fmainbillentity limits this to entries whose main bill is 'sm_salorder'. qty
        // counts rows whose order-entry delivery date is on or after the outbound business day,
        // and total counts all joined rows.
        String sql =
                "select a.forgid, sum(case when datediff(dd,a.fbiztime, c.fdeliverydate)>=0 then 1 else 0 end) as qty, count(1) as total \n" +
                        "   from t_im_saloutbill a \n" +
                        "   inner join t_im_saloutbillentry_r  b on a.fid = b.fid \n" +
                        "   inner join t_sm_salorderentry c on b.fmainbillentryid = c.fentryid \n" +
                        "   where  a.fbillstatus ='C'\n" +
                        "   and  a.fbiztime >= ? and a.fbiztime < ? \n" +
                        "   and  b.fmainbillentity ='sm_salorder' \n" +
                        "   group by a.forgid";
        Object[] params = new Object[]{dateRange.getStartDate(), dateRange.getEndDate()};
        List<OrgMetricValue> metricValueList = new ArrayList<>();
        try (DataSet ds = DbUtil.queryDataSet("SalProductValueQueryHelper_queryDeliveryTime", DBRoute.of("scm"), sql, params)) {
            for (Row row : ds) {
                OrgMetricValue orgMetricValue = new OrgMetricValue();
                orgMetricValue.setSourceOrgId(row.getLong("forgid"));
                orgMetricValue.setMeasure(row.getBigDecimal("qty"));
                orgMetricValue.setTotalMeasure(row.getBigDecimal("total"));
                metricValueList.add(orgMetricValue);
            }
        }
        return metricValueList;
    }

}
