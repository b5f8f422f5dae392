/*
 * Counts supplementary-entry sales orders per target organization and adds a grand total.
 * innerCalculate queries rows, runs salesOrgConvertAccountOrg, sums each row's measure per target
 * id, then passes the map through the overriding addRootOrgTotalValue.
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
 * @description 补录销售单个数指标
 */
public class SalSupEntryQtyCalculator extends AbstractProductValueMetricsCalculator {

	private SalSupEntryQtyCalculator() {
	};

	public SalSupEntryQtyCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
		this.valueMetricNumber = valueMetricNumber;
		this.period = period;
		this.orgCache = orgCache;
	}

	@Override
	public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
		List<OrgMetricValue> supplementaryOrder = SalProductValueQueryHelper
				.querySupplementaryOrderQty(dateRange);
		salesOrgConvertAccountOrg(supplementaryOrder);
		// There is no filter here, so zero measures are summed and an organization with only zero
		// rows still appears with 0.
		Map<Object, BigDecimal> orderByAccountOrgId = supplementaryOrder.stream().collect(
				Collectors.groupingBy(OrgMetricValue::getTargetId,
						Collectors.mapping(OrgMetricValue::getMeasure,
								Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
		return addRootOrgTotalValue(orderByAccountOrgId);
	}

	@Override
	protected Map<Object, BigDecimal> addRootOrgTotalValue(Map<Object, BigDecimal> map) {
		if (map == null || map.isEmpty()) {
			return map;
		}
		// The values are summed and the key is added to the same map in place; for {A: 2, B: 3}
		// the map gains "ALL" = 5, while a total of zero or less adds no key.
		BigDecimal totalValue = map.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		if (totalValue.compareTo(BigDecimal.ZERO) > 0) {
			map.put("ALL", totalValue);
		}
		return map;
	}
}
