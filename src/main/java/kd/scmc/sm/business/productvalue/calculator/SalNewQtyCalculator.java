/*
 * Counts new sales orders in the period for each mapped organization by summing measure per target
 * after salesOrgConvertAccountOrg. A group-wide "ALL" total is added through an override that does
 * not round.
 */
package kd.scmc.sm.business.productvalue.calculator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.scmc.sm.business.productvalue.helper.SalProductValueQueryHelper;
import kd.scmc.sm.business.productvalue.pojo.DateRange;
import kd.scmc.sm.business.productvalue.pojo.OrgCache;
import kd.scmc.sm.business.productvalue.pojo.OrgMetricValue;

/**
 * 新增销售订单量
 */
public class SalNewQtyCalculator extends AbstractProductValueMetricsCalculator {

    private SalNewQtyCalculator(){

    }

    public SalNewQtyCalculator(String valueMetricNumber, String period,OrgCache orgCache) {
        this.valueMetricNumber = valueMetricNumber;
        this.period = period;
        this.orgCache = orgCache;
    }

    @Override
    public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
        // No positive-value filter is applied here, so every row's measure enters the sum.
        List<OrgMetricValue> orderData = SalProductValueQueryHelper.queryNewAddOrderQty(dateRange);
        // 销售组织转核算组织
        salesOrgConvertAccountOrg(orderData);
        // 根据targetId分组求和
        Map<Object, BigDecimal> groupData = orderData.stream()
                .collect(Collectors.groupingBy(OrgMetricValue::getTargetId, Collectors.mapping(OrgMetricValue::getMeasure, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
        return addRootOrgTotalValue(groupData);
    }

    @Override
    protected Map<Object, BigDecimal> addRootOrgTotalValue(Map<Object, BigDecimal> map) {
        if(map != null && !map.isEmpty()){
            BigDecimal totalValue = map.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            if(totalValue.compareTo(BigDecimal.ZERO) > 0){
                map.put("ALL", totalValue);
            }
        }
        return map;
    }
}
