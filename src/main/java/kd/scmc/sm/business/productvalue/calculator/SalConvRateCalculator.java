/*
 * Computes, for each mapped organization, the percentage of orders in the period that have a
 * source document. Two queries supply all orders and orders with a source bill. Both lists are
 * rekeyed by salesOrgConvertAccountOrg and summed per target on measure. Each map gets an "ALL"
 * total, and the two are then divided key by key.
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
 * 销售订单转换率
 */
public class SalConvRateCalculator extends AbstractProductValueMetricsCalculator {


    private SalConvRateCalculator(){

    }

    public SalConvRateCalculator(String valueMetricNumber, String period,OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }

    @Override
    public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
        Map<Object, BigDecimal> resultMap = new HashMap<>();
        List<OrgMetricValue> orders = SalProductValueQueryHelper.queryOrderQtyByBizDate(dateRange);
        // If either list is empty, the result is an empty map before any organization lookup. The
        // second query runs only when the first returned rows.
        if(orders.isEmpty()){
            return resultMap;
        }
        List<OrgMetricValue> hasSrcBillOrders = SalProductValueQueryHelper.queryHasSrcBillOrderQty(dateRange);
        if(hasSrcBillOrders.isEmpty()){
            return resultMap;
        }
        // 销售组织转换为核算组织
        salesOrgConvertAccountOrg(orders);
        // Both lists go through the same mapping so their target keys line up for the division.
        salesOrgConvertAccountOrg(hasSrcBillOrders);
        // 分组计算订单总数
        Map<Object, BigDecimal> totalOrdersByAccountOrg = orders.stream()
                .filter(metricValue -> metricValue.getMeasure() != null && metricValue.getMeasure().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(OrgMetricValue::getTargetId, Collectors.mapping(OrgMetricValue::getMeasure, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

        // 分组计算含有上游单据的订单总数
        Map<Object, BigDecimal> srcOrdersByAccountOrg = hasSrcBillOrders.stream()
                .filter(metricValue -> metricValue.getMeasure() != null && metricValue.getMeasure().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(OrgMetricValue::getTargetId, Collectors.mapping(OrgMetricValue::getMeasure, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
        // 计算转换率
        addRootOrgTotalValue(totalOrdersByAccountOrg);
        // Each map's ALL is summed separately, so the group rate is total sourced orders over
        // total orders.
        addRootOrgTotalValue(srcOrdersByAccountOrg);
        resultMap = calculateConversionRate(totalOrdersByAccountOrg, srcOrdersByAccountOrg);
        return resultMap;
    }

    /**
     * Keys come from the sourced-order map, so an organization with orders but no positive sourced
     * count gets no entry. Multiplying by 100 before dividing keeps the two-place precision: 7 of
     * 9 orders gives 700/9 = 77.78.
     */
    private Map<Object, BigDecimal> calculateConversionRate(Map<Object, BigDecimal> totalOrderMap, Map<Object, BigDecimal> hasSrcOrderMap) {
        Map<Object, BigDecimal> convertRateMap = new HashMap<>(16);
        if (!totalOrderMap.isEmpty() && !hasSrcOrderMap.isEmpty()) {
            for (Map.Entry<Object, BigDecimal> entry : hasSrcOrderMap.entrySet()) {
                Object accountOrgId = entry.getKey();
                BigDecimal hasSrcOrderQty = entry.getValue() == null ? BigDecimal.ZERO : entry.getValue();
                BigDecimal totalOrderQty = totalOrderMap.getOrDefault(accountOrgId, BigDecimal.ZERO);

                // 检查总订单数是否为零或负数
                if (hasSrcOrderQty.compareTo(BigDecimal.ZERO) > 0 && totalOrderQty.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal convertRate = hasSrcOrderQty.multiply(BigDecimal.valueOf(100))
                            .divide(totalOrderQty, 2, RoundingMode.HALF_UP);
                    convertRateMap.put(accountOrgId, convertRate);
                }
            }
        }
        return convertRateMap;
    }
}
