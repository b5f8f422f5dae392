/*
 * Maps a value metric number to a new calculator instance, passing the metric number, period and
 * org cache straight through. Each monthly and yearly pair, with suffixes _m and _y, shares one
 * calculator class and receives the exact number given.
 */
package kd.scmc.sm.business.productvalue.factory;

import kd.scmc.sm.business.productvalue.calculator.IProductValueMetricsCalculator;
import kd.scmc.sm.business.productvalue.calculator.SalAuditTimelinessCalculator;
import kd.scmc.sm.business.productvalue.calculator.SalAvgCloseDurCalculator;
import kd.scmc.sm.business.productvalue.calculator.SalConvRateCalculator;
import kd.scmc.sm.business.productvalue.calculator.SalDeliveryTimelyRateCalculator;
import kd.scmc.sm.business.productvalue.calculator.SalNewQtyCalculator;
import kd.scmc.sm.business.productvalue.calculator.SalSupEntryDurCalculator;
import kd.scmc.sm.business.productvalue.calculator.SalSupEntryQtyCalculator;
import kd.scmc.sm.business.productvalue.calculator.SalSupEntryRatioCalculator;
import kd.scmc.sm.business.productvalue.pojo.OrgCache;

public class MetricsCalculatorFactory {

	public static IProductValueMetricsCalculator getMetricsCalculator(String valueMetricNumber, String period,
			OrgCache orgCache) {
		// Switching on a String throws NullPointerException when valueMetricNumber is null, before
		// any case is checked.
		switch (valueMetricNumber) {
		case "sd_sale_delivery_m":
		case "sd_sale_delivery_y":
			// A new instance is built on every call, and nothing is cached here.
			return new SalDeliveryTimelyRateCalculator(valueMetricNumber, period, orgCache);
		case "sd_sale_closetime_m":
		case "sd_sale_closetime_y":
			return new SalAvgCloseDurCalculator(valueMetricNumber, period, orgCache);
		case "docs_add_saleorder_m":
		case "docs_add_saleorder_y":
			return new SalNewQtyCalculator(valueMetricNumber, period, orgCache);
		case "approval_timeliness_saleorder_m":
		case "approval_timeliness_saleorder_y":
			return new SalAuditTimelinessCalculator(valueMetricNumber, period, orgCache);
		case "docs_cr_saleorder_m":
		case "docs_cr_saleorder_y":
			return new SalConvRateCalculator(valueMetricNumber, period, orgCache);
			// 补录销售单个数
		case "docs_timeliness_sq_saleorder_m":
		case "docs_timeliness_sq_saleorder_y":
			// The sq variants yield a sum of counts, while the plain and suptime variants below
			// yield a percentage and a duration from rows with the same measure and total fields.
			return new SalSupEntryQtyCalculator(valueMetricNumber, period, orgCache);
			// 销售单电子订单补录率
		case "docs_timeliness_saleorder_m":
		case "docs_timeliness_saleorder_y":
			return new SalSupEntryRatioCalculator(valueMetricNumber, period,
					orgCache);
			// 销售单平均补录时间
		case "docs_timeliness_suptime_saleorder_m":
		case "docs_timeliness_suptime_saleorder_y":
			return new SalSupEntryDurCalculator(valueMetricNumber, period, orgCache);
		// Any unlisted number, including one that differs only in letter case, fails here with
		// IllegalArgumentException, so adding a metric needs a new case.
		default:
			throw new IllegalArgumentException("valueMetricNumber is not ：" + valueMetricNumber);
		}
	}

}
