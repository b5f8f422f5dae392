/*
 * Computes the average close duration per unit for each mapped organization. Rows from the close
 * time query are rekeyed by salesOrgConvertAccountOrg. Measure is summed as time and total measure
 * as quantity per target. The quotient is then taken per target, with a group-wide "ALL" entry
 * included.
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
 * 平均关闭时长
 */
public class SalAvgCloseDurCalculator extends AbstractProductValueMetricsCalculator {

    private SalAvgCloseDurCalculator(){

    }

    public SalAvgCloseDurCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }

    @Override
    public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
        // An empty list flows through to an empty result, since both grouped maps stay empty and
        // the division loop is skipped.
        List<OrgMetricValue> metricValueList = SalProductValueQueryHelper.queryCloseTime(dateRange);
        salesOrgConvertAccountOrg(metricValueList);
        // Filtering comes before grouping, so a target whose rows all have non-positive measure is
        // absent from the time map and gets no result entry.
        Map<Object, BigDecimal> timerMap = metricValueList.stream()
                .filter(metricValue -> metricValue.getMeasure() != null && metricValue.getMeasure().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(OrgMetricValue::getTargetId, Collectors.reducing(BigDecimal.ZERO, OrgMetricValue::getMeasure, BigDecimal::add)));
        Map<Object, BigDecimal> qtyMap = metricValueList.stream()
                .filter(metricValue -> metricValue.getTotalMeasure() != null && metricValue.getTotalMeasure().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(OrgMetricValue::getTargetId, Collectors.mapping(OrgMetricValue::getTotalMeasure, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
        // 计算
        addRootOrgTotalValue(timerMap);
        // Each map's ALL is summed on its own, so the group figure is total time over total
        // quantity.
        addRootOrgTotalValue(qtyMap);
        return calculateAvgCloseDur(timerMap, qtyMap);
    }

    /**
     * Keys come from the time map. A target that has time but no positive quantity maps to zero
     * instead of being dropped. Example: 45 days over 6 units gives 7.50.
     */
    private Map<Object, BigDecimal> calculateAvgCloseDur(Map<Object, BigDecimal> timerMap, Map<Object, BigDecimal> qtyMap) {
        Map<Object, BigDecimal> avgCloseDurMap = new HashMap<>(16);
        if (!timerMap.isEmpty() && !qtyMap.isEmpty()) {
            for (Map.Entry<Object, BigDecimal> entry: timerMap.entrySet()) {
                Object targetOrgId = entry.getKey();
                BigDecimal days = entry.getValue();
                if (days == null) {
                    avgCloseDurMap.put(targetOrgId, BigDecimal.ZERO);
                    continue;
                }
                BigDecimal totalQty = qtyMap.getOrDefault(targetOrgId, BigDecimal.ZERO);
                // Quantity is zero when the target is missing from qtyMap. Checking it here keeps
                // divide from throwing ArithmeticException.
                if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
                    avgCloseDurMap.put(targetOrgId, BigDecimal.ZERO);
                    continue;
                }
                //结果四舍五入保留两位小数
                BigDecimal avgDaysPerUnit = days.divide(totalQty,2, RoundingMode.HALF_UP);
                avgCloseDurMap.put(targetOrgId, avgDaysPerUnit);
            }
        }
        return avgCloseDurMap;
    }
}
