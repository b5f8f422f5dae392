/*
 * Computes an on-time delivery percentage for each mapped organization. Delivery rows are rekeyed
 * through inventoryOrgConvertAccountOrg, which uses its own lookup codes and direction instead of
 * the sales mapping in the base class. Measure is then summed as the on-time count and total
 * measure as the overall count per target. Each map gets an "ALL" total before the per-target
 * ratio is taken.
 */
package kd.scmc.sm.business.productvalue.calculator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.scmc.sm.business.productvalue.helper.SalProductValueQueryHelper;
import kd.scmc.sm.business.productvalue.pojo.DateRange;
import kd.scmc.sm.business.productvalue.pojo.OrgCache;
import kd.scmc.sm.business.productvalue.pojo.OrgMetricValue;

public class SalDeliveryTimelyRateCalculator extends AbstractProductValueMetricsCalculator {
    private SalDeliveryTimelyRateCalculator() {

    }

    public SalDeliveryTimelyRateCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }

    @Override
    public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
        List<OrgMetricValue> metricValueList = SalProductValueQueryHelper.queryDeliveryTime(dateRange);
        // Source ids here are mapped with the inventory variant below, not with
        // salesOrgConvertAccountOrg.
        inventoryOrgConvertAccountOrg(metricValueList);
        Map<Object, BigDecimal> qtyMap = metricValueList.stream()
                .filter(metricValue -> metricValue.getMeasure() != null && metricValue.getMeasure().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(OrgMetricValue::getTargetId, Collectors.reducing(BigDecimal.ZERO, OrgMetricValue::getMeasure, BigDecimal::add)));
        Map<Object, BigDecimal> totalMap = metricValueList.stream()
                .filter(metricValue -> metricValue.getTotalMeasure() != null && metricValue.getTotalMeasure().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(OrgMetricValue::getTargetId, Collectors.mapping(OrgMetricValue::getTotalMeasure, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
        // 计算
        addRootOrgTotalValue(qtyMap);
        // Each map's ALL is summed on its own, so the group rate is total on-time count over total
        // count.
        addRootOrgTotalValue(totalMap);
        return calculateDeliveryTimelyRate(qtyMap, totalMap);
    }

    /**
     * Mirrors salesOrgConvertAccountOrg but passes a different fixed code pair and direction to
     * the cache. Unmapped ids again fall back to themselves, and the list is changed in place.
     */
    private List<OrgMetricValue> inventoryOrgConvertAccountOrg(List<OrgMetricValue> sourceList) {
        Set<Long> inventoryOrgIds =
                sourceList.stream().map(OrgMetricValue::getSourceOrgId).collect(Collectors.toSet());

        Map<Long, Long> accountOrgMap = orgCache.getCorporatesFromCache(new ArrayList<>(inventoryOrgIds), "10", "05",
                "fromorg");


        // 赋值目标组织为核算组织，无默认找到时，源组织ID
        for (OrgMetricValue metricValue : sourceList) {
            metricValue.setTargetId(
                    accountOrgMap.getOrDefault(metricValue.getSourceOrgId(), metricValue.getSourceOrgId()));
        }
        return sourceList;
    }

    /**
     * Keys come from the on-time map, so every target with a positive on-time sum gets an entry. A
     * missing or non-positive overall count yields 0 rather than no entry. Example: 18 on time out
     * of 20 gives 1800/20 = 90.00.
     */
    private Map<Object, BigDecimal> calculateDeliveryTimelyRate(Map<Object, BigDecimal> qtyMap, Map<Object, BigDecimal> totalMap) {
        Map<Object, BigDecimal> deliveryTimelyRateMap = new HashMap<>(16);
        if (!qtyMap.isEmpty() && !totalMap.isEmpty()) {
            for (Map.Entry<Object, BigDecimal> entry : qtyMap.entrySet()) {
                Object targetOrgId = entry.getKey();
                BigDecimal value = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
                BigDecimal totalQty = totalMap.getOrDefault(targetOrgId, BigDecimal.ZERO);
                BigDecimal rate = BigDecimal.ZERO;

                // 检查总数是否为正数
                if (totalQty.compareTo(BigDecimal.ZERO) > 0 && value.compareTo(BigDecimal.ZERO) > 0) {
                    rate = value.multiply(BigDecimal.valueOf(100))
                            .divide(totalQty, 2, RoundingMode.HALF_UP);
                }
                deliveryTimelyRateMap.put(targetOrgId, rate);
            }
        }
        return deliveryTimelyRateMap;
    }
}
