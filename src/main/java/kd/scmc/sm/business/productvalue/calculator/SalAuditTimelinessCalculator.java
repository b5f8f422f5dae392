/*
 * Computes the average audit time per order for each mapped organization over the period. Rows
 * from the audit timeliness query are rekeyed by salesOrgConvertAccountOrg and then summed per
 * target twice: total measure as the order count and measure as the audit time. Both maps receive
 * an "ALL" total before division, so the result also carries a group-wide average.
 */
package kd.scmc.sm.business.productvalue.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.scmc.sm.business.productvalue.helper.SalProductValueQueryHelper;
import kd.scmc.sm.business.productvalue.pojo.DateRange;
import kd.scmc.sm.business.productvalue.pojo.OrgCache;
import kd.scmc.sm.business.productvalue.pojo.OrgMetricValue;

/**
 *  订单平均审核时效
 */
public class SalAuditTimelinessCalculator extends AbstractProductValueMetricsCalculator {

    /**
     * Instances are built only through the three-argument constructor, which fills the base fields
     * that calculate reads.
     */
    private SalAuditTimelinessCalculator(){

    }

    public SalAuditTimelinessCalculator(String valueMetricNumber, String period,OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }

    @Override
    public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
        Map<Object, BigDecimal> resultMap = new HashMap<>();
        List<OrgMetricValue> metricValueList = SalProductValueQueryHelper.queryOrderAuditTimeliness(dateRange);
        // No rows means an empty result, and the organization lookup is skipped.
        if(metricValueList.isEmpty()){
            return resultMap;
        }
        salesOrgConvertAccountOrg(metricValueList);
        // Only positive values are summed. Rows with null, zero or negative total measure add
        // nothing to the order count map.
        Map<Object, BigDecimal> totalOrdersByAccountOrg = metricValueList.stream()
                .filter(metricValue -> metricValue.getTotalMeasure() != null && metricValue.getTotalMeasure().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(OrgMetricValue::getTargetId, Collectors.mapping(OrgMetricValue::getTotalMeasure, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

        Map<Object, BigDecimal> auditTimelinessMap = metricValueList.stream()
                .filter(metricValue -> metricValue.getMeasure() != null && metricValue.getMeasure().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(OrgMetricValue::getTargetId, Collectors.mapping(OrgMetricValue::getMeasure, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

        // 计算
        addRootOrgTotalValue(totalOrdersByAccountOrg);
        // ALL in each map is the sum of the per-organization sums. ALL's average is therefore
        // total audit time over total orders, not a mean of the averages.
        addRootOrgTotalValue(auditTimelinessMap);
         resultMap = calculateAvgAuditTimeliness(totalOrdersByAccountOrg, auditTimelinessMap);
        return resultMap;

    }

    /**
     * Iterates over the audit-time map, so an organization with orders but no positive audit time
     * gets no entry. Both values must be positive to produce an entry. Example: audit time 10 over
     * 3 orders gives 3.33 with HALF_UP to two places.
     */
    private Map<Object, BigDecimal> calculateAvgAuditTimeliness(Map<Object, BigDecimal> totalOrderMap, Map<Object, BigDecimal> auditTimelinessMap) {
        Map<Object, BigDecimal> avgMap = new HashMap<>(16);
        if (!totalOrderMap.isEmpty() && !auditTimelinessMap.isEmpty()) {
            for (Map.Entry<Object, BigDecimal> entry : auditTimelinessMap.entrySet()) {
                Object accountOrgId = entry.getKey();
                BigDecimal auditTimeliness = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
                BigDecimal totalOrderQty = totalOrderMap.getOrDefault(accountOrgId, BigDecimal.ZERO);

                // 检查总订单数是否为零或负数
                if (auditTimeliness.compareTo(BigDecimal.ZERO) > 0 && totalOrderQty.compareTo(BigDecimal.ZERO) > 0) {
                    //结果四舍五入保留两位小数
                    BigDecimal avgAuditTimeliness = auditTimeliness.divide(totalOrderQty, 2, RoundingMode.HALF_UP);
                    avgMap.put(accountOrgId, avgAuditTimeliness);
                }
            }
        }
        return avgMap;

    }
}
