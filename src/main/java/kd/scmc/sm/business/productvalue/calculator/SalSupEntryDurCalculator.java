/*
 * Computes the average supplementary-entry duration per target organization for a date range.
 * innerCalculate queries rows and runs salesOrgConvertAccountOrg on them. It then sums the
 * non-zero day measures and the non-zero total measures separately per target id. Both maps go
 * through addRootOrgTotalValue before calculateSupEntryDur divides days by total for each
 * organization.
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
 * @description 销售单平均补录时间
 */
public class SalSupEntryDurCalculator extends AbstractProductValueMetricsCalculator {

	private SalSupEntryDurCalculator() {
	};

	public SalSupEntryDurCalculator(String valueMetricNumber, String period, OrgCache orgCache) {
		this.valueMetricNumber = valueMetricNumber;
		this.period = period;
		this.orgCache = orgCache;
	}

	@Override
	public Map<Object, BigDecimal> innerCalculate(DateRange dateRange) {
		List<OrgMetricValue> supplementaryTime = SalProductValueQueryHelper.querySupplementaryTime(dateRange);
		// This must run before the grouping below, because both maps are keyed by getTargetId as
		// read after this call.
		salesOrgConvertAccountOrg(supplementaryTime);
		// Null and zero measures are dropped, so an organization whose rows all have zero days has
		// no key here and gets no result entry.
		Map<Object, BigDecimal> days = supplementaryTime.stream()
				.filter(metricValue -> metricValue.getMeasure() != null
						&& metricValue.getMeasure().compareTo(BigDecimal.ZERO) != 0)
				.collect(Collectors.groupingBy(OrgMetricValue::getTargetId,
						Collectors.mapping(OrgMetricValue::getMeasure,
								Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
		Map<Object, BigDecimal> total = supplementaryTime.stream()
				.filter(metricValue -> metricValue.getTotalMeasure() != null
						&& metricValue.getTotalMeasure().compareTo(BigDecimal.ZERO) != 0)
				.collect(Collectors.groupingBy(OrgMetricValue::getTargetId,
						Collectors.mapping(OrgMetricValue::getTotalMeasure,
								Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

		addRootOrgTotalValue(days);
		addRootOrgTotalValue(total);
		return calculateSupEntryDur(days, total);
	}

	private Map<Object, BigDecimal> calculateSupEntryDur(Map<Object, BigDecimal> daysMap,
			Map<Object, BigDecimal> totalMap) {
		Map<Object, BigDecimal> supEntryDurMap = new HashMap<>(16);
		// If either side is empty, no duration can be formed, so an empty map is returned.
		if (daysMap.isEmpty() || totalMap.isEmpty()) {
			return supEntryDurMap;
		}

		daysMap.forEach((orgId, totalDays) -> {
			totalDays = totalDays != null ? totalDays : BigDecimal.ZERO;
			// Result keys come only from the days map. An organization that appears only in the
			// total map is left out, and one with a missing or zero total gets 0 instead of a
			// division error.
			BigDecimal total = totalMap.getOrDefault(orgId, BigDecimal.ZERO);
			if (total.compareTo(BigDecimal.ZERO) == 0) {
				supEntryDurMap.put(orgId, BigDecimal.ZERO);
				return;
			}

			// The result is rounded half-up to two places; for example, 7 days over 3 gives 2.33.
			BigDecimal duration = totalDays.divide(total, 2, RoundingMode.HALF_UP);
			supEntryDurMap.put(orgId, duration);
		});

		return supEntryDurMap;
	}

}
