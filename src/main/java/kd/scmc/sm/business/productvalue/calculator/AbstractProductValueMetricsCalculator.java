/*
 * Provides the shared skeleton for the metric calculators: calculate turns the period string into
 * a DateRange, hands it to the subclass's innerCalculate and returns that map, keyed by
 * organization id. Subclass constructors set the three protected fields before calculate is
 * called. Subclasses then use salesOrgConvertAccountOrg to rekey source rows onto mapped
 * organizations through orgCache. They use addRootOrgTotalValue to add a group-wide "ALL" entry.
 */
package kd.scmc.sm.business.productvalue.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.sm.business.productvalue.pojo.DateRange;
import kd.scmc.sm.business.productvalue.pojo.OrgCache;
import kd.scmc.sm.business.productvalue.pojo.OrgMetricValue;

/**
 * 业务指标值计算器基类
 */
public abstract class AbstractProductValueMetricsCalculator implements IProductValueMetricsCalculator {
    private static Log logger = LogFactory.getLog(AbstractProductValueMetricsCalculator.class);

    //业务指标编码
    protected String valueMetricNumber;
    //期间
    protected String period;
    //组织缓存
    protected OrgCache orgCache;

    public String getValueMetricNumber() {
        return valueMetricNumber;
    }

    public String getPeriod() {
        return period;
    }

    /**
     * Subclasses query and aggregate for the given range. Keys of the returned map are target
     * organization ids plus, where added, the "ALL" key.
     */
    public abstract Map<Object, BigDecimal> innerCalculate(DateRange dateRange);

    /**
     * 计算方法
     * 
     * @return {org_id : bigDecimal}
     */
    @Override
    public Map<Object, BigDecimal> calculate() {
        logger.info("开始计算业务指标,指标编码{}，期间{}", valueMetricNumber, period);
        // Parsing runs before innerCalculate, so a blank or malformed period fails with
        // IllegalArgumentException and no query runs.
        DateRange dateRange = getDateRange(period);
        Map<Object, BigDecimal> resultMap = innerCalculate(dateRange);

        logger.info("业务指标计算完成,指标编码{}，期间{}", valueMetricNumber, period);
        return resultMap;
    }

    private DateRange getDateRange(String period) {
        DateRange dateRange;
        if (period != null && !period.trim().isEmpty()) {
            LocalDateTime startLocalTime;
            LocalDateTime endLocalTime;
            try {
                // A dash selects month mode, and anything else is parsed as a bare year.
                if (period.contains("-")) {
                    YearMonth yearMonth = YearMonth.parse(period);
                    startLocalTime = yearMonth.atDay(1).atStartOfDay();
                    // The range runs from midnight on the first day of the month to midnight on
                    // the first day of the next month. plusMonths carries December into January of
                    // the following year.
                    endLocalTime = yearMonth.plusMonths(1).atDay(1).atStartOfDay();
                } else {
                    Year year = Year.parse(period);
                    startLocalTime = year.atDay(1).atStartOfDay();
                    // Year mode runs from midnight on the first day of the year to midnight on the
                    // first day of the next year.
                    endLocalTime = year.plusYears(1).atDay(1).atStartOfDay();
                }
            } catch (NumberFormatException | DateTimeException e) {
                // Parse failures surface as DateTimeException, of which DateTimeParseException is
                // a subclass. They are wrapped so callers see one exception type, with the parse
                // error kept as cause.
                throw new IllegalArgumentException(
                        "Invalid period format: " + period + ". Please use 'YYYY' or 'YYYY-MM' format.", e);
            }
            dateRange = new DateRange(startLocalTime, endLocalTime);
        } else {
            throw new IllegalArgumentException("The period parameter cannot be empty");
        }
        return dateRange;
    }

    /**
     *
     * 销售组织转换为核算组织
     * 
     * @param sourceList
     */
    protected List<OrgMetricValue> salesOrgConvertAccountOrg(List<OrgMetricValue> sourceList) {

        // Distinct source ids are collected so each organization is looked up once.
        Set<Long> salesOrgIds =
                sourceList.stream().map(OrgMetricValue::getSourceOrgId).collect(Collectors.toSet());

        // The codes passed here are fixed. The lookup returns a map from source id to its mapped
        // organization id.
        Map<Long, Long> accountOrgMap = orgCache.getCorporatesFromCache(new ArrayList<>(salesOrgIds), "03", "10",
                "toorg");

        // 赋值目标组织为核算组织，无默认找到时，源组织ID
        for (OrgMetricValue metricValue : sourceList) {
            // Rows without a mapping keep their own source id as target, so no row is lost from
            // later grouping. The list is changed in place and also returned.
            metricValue.setTargetId(
                    accountOrgMap.getOrDefault(metricValue.getSourceOrgId(), metricValue.getSourceOrgId()));
        }
        return sourceList;
    }

    /**
     * 将集团根组织指标汇总值置入
     * 
     * @param map
     * @return
     */
    protected Map<Object, BigDecimal> addRootOrgTotalValue(Map<Object, BigDecimal> map) {
        if (map != null && !map.isEmpty()) {
            // Sums every value present. A second call on the same map would include the earlier
            // "ALL" entry in the sum.
            BigDecimal totalValue =
                    map.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            // A zero or negative total adds no "ALL" key; for example, 3 and -3 give none. Values
            // 1.005 and 2 give ALL = 3.01 after HALF_UP rounding to two places.
            if (totalValue.compareTo(BigDecimal.ZERO) > 0) {
                totalValue = totalValue.setScale(2, RoundingMode.HALF_UP);
                map.put("ALL", totalValue);
            }
        }
        // The same map is mutated and returned, and a null input comes back as null.
        return map;
    }

}
