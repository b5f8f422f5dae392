/*
 * Computes the percentage of sales orders entered as supplements per target organization.
 * innerCalculate queries rows, returns an empty map when there are none, and runs
 * salesOrgConvertAccountOrg. It then sums the non-zero supplementary measures and the non-zero
 * total measures per target id. After addRootOrgTotalValue runs on both maps,
 * calculateSupEntryRatio divides one by the other.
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
 * @description 销售单电子订单补录率
 */
public class SalSupEntryRatioCalculator extends AbstractProductValueMetricsCalculator {

	private SalSupEntryRatioCalculator() {
	};

	public SalSupEntryRatioCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
		this.valueMetricNumber = valueMetricNumber;
		this.period = period;
		this.orgCache = orgCache;
	}

	@Override
	public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
		Map<Object, BigDecimal> resultMap = new HashMap<>();
		List<OrgMetricValue> supplementaryOrderList = SalProductValueQueryHelper
				.querySupplementaryRatio(dateRange);
		// Returning before the conversion call skips that work when there is nothing to group.
		if (supplementaryOrderList.isEmpty()) {
			return resultMap;
		}
		salesOrgConvertAccountOrg(supplementaryOrderList);

		// Null and zero measures are dropped, so an organization with no supplementary orders has
		// no key and no ratio entry.
		Map<Object, BigDecimal> supplementaryMap = supplementaryOrderList.stream()
				.filter(value -> value.getMeasure() != null
						&& value.getMeasure().compareTo(BigDecimal.ZERO) != 0)
				.collect(Collectors.groupingBy(OrgMetricValue::getTargetId,
						Collectors.mapping(OrgMetricValue::getMeasure,
								Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

		Map<Object, BigDecimal> totalOrderMap = supplementaryOrderList.stream()
				.filter(value -> value.getTotalMeasure() != null
						&& value.getTotalMeasure().compareTo(BigDecimal.ZERO) != 0)
				.collect(Collectors.groupingBy(OrgMetricValue::getTargetId,
						Collectors.mapping(OrgMetricValue::getTotalMeasure,
								Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
		addRootOrgTotalValue(supplementaryMap);
		addRootOrgTotalValue(totalOrderMap);
		return calculateSupEntryRatio(supplementaryMap, totalOrderMap);
	}

	private Map<Object, BigDecimal> calculateSupEntryRatio(Map<Object, BigDecimal> supplementaryOrderMap,
			Map<Object, BigDecimal> totalOrderMap) {

		Map<Object, BigDecimal> ratioMap = new HashMap<>(16);

		// Keys come only from the supplementary map, and a missing or zero total yields 0 rather
		// than a division by zero.
		for (Map.Entry<Object, BigDecimal> entry : supplementaryOrderMap.entrySet()) {
			Object orgId = entry.getKey();
			BigDecimal supplementaryQty = entry.getValue();

			BigDecimal totalQty = totalOrderMap.getOrDefault(orgId, BigDecimal.ZERO);

			if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
				ratioMap.put(orgId, BigDecimal.ZERO);
				continue;
			}

			// Multiplying by 100 before dividing gives a percentage; for example, 3 supplementary
			// orders out of 8 gives 300 / 8 = 37.50, rounded half-up to two places.
			BigDecimal ratio = supplementaryQty.multiply(BigDecimal.valueOf(100L)).divide(totalQty, 2,
					RoundingMode.HALF_UP);
			ratioMap.put(orgId, ratio);
		}
		return ratioMap;
	}

}
