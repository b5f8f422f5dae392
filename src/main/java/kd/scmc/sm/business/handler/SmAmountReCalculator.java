/*
 * Recalculates the tax, discount and tax-inclusive amounts on a bill's entry rows and builds a
 * per-row snapshot of the results. processTaxAmounts writes each row's taxamount, taxrate and
 * taxrateid from tax records grouped by row id. calculateAmounts then reads those fields, fills
 * the derived row fields and writes the three header totals. buildFillBack only reads the row and
 * header fields these two methods write, so it gives current figures only when called after them.
 * getPrecision supplies the rounding scales from the bill's currencies.
 */
package kd.scmc.sm.business.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class SmAmountReCalculator {
	/**
	 * Property names that getPrecision reads from a currency object: the amount scale and the
	 * price scale.
	 */
	private static final String AMTPRECISION = "amtprecision";
	private static final String PRICEPRECISION = "priceprecision";

	/**
	 * Synchronized on the class, so two calls never run at once. Returns true when at least one
	 * row received more than one counted tax entry.
	 */
	public static synchronized boolean processTaxAmounts(DynamicObject bill, String entryKey,
			Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId) {
		boolean isMultiTax = false;
		// A missing bill or key, or no records at all, leaves every row unchanged and reports no
		// multi-tax row.
		if (bill == null || entryKey == null || taxRecordsGroupedByEntryId.isEmpty()) {
			return isMultiTax;
		}
		DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(entryKey);
		for (DynamicObject entryRow : billEntry) {
			Long entryId = entryRow.getLong("id");

			BigDecimal totalTaxAmount = null;
			BigDecimal totalTaxRate = null;

			DynamicObject taxRateId = null;
			int taxEntryCount = 0;

			// Records are matched by the row's id. A row with no records keeps its existing tax
			// fields, because both totals stay null below.
			List<DynamicObject> entryTaxRecords = taxRecordsGroupedByEntryId.get(entryId);

			if (entryTaxRecords != null && !entryTaxRecords.isEmpty()) {
				totalTaxAmount = BigDecimal.ZERO;
				totalTaxRate = BigDecimal.ZERO;
				for (DynamicObject taxRecord : entryTaxRecords) {

					DynamicObjectCollection taxEntryCollection = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
					// A record with no tax entries adds nothing but does not stop the loop over
					// the row's other records.
					if (taxEntryCollection.isEmpty()) {
						continue;
					}

					for (DynamicObject taxEntry : taxEntryCollection) {
						DynamicObject taxCode = taxEntry.getDynamicObject("taxcode");
						// Only entries whose tax code property is "jx" or "xx" are counted. A
						// missing tax or rate on a counted entry is taken as zero.
						if (taxCode != null && ("jx".equals(taxCode.getString("taxcodeproperty"))
								|| "xx".equals(taxCode.getString("taxcodeproperty")))) {
							BigDecimal tax = taxEntry.getBigDecimal("tax") == null ? BigDecimal.ZERO
									: taxEntry.getBigDecimal("tax");

							totalTaxAmount = totalTaxAmount.add(tax);

							BigDecimal taxRate = taxEntry.getBigDecimal("taxrate") == null ? BigDecimal.ZERO
									: taxEntry.getBigDecimal("taxrate");
							totalTaxRate = totalTaxRate.add(taxRate);

							// Each counted entry overwrites this, so it holds the id of the last
							// counted entry. It is only written to the row when exactly one entry
							// was counted.
							taxRateId = taxEntry.getDynamicObject("taxrateid");
							taxEntryCount++;

						}
					}

				}
			}
			// Null here means the row had no records. A row that had records but no counted
			// entries is set to zero tax and zero rate.
			if (totalTaxAmount != null) {
				entryRow.set("taxamount", totalTaxAmount);
			}
			if (totalTaxRate != null) {
				entryRow.set("taxrate", totalTaxRate);
			}
			// Example: entries with tax 6 at rate 6 and tax 3 at rate 3 give taxamount 9 and
			// taxrate 9. The single rate id is cleared and the method returns true.
			if (taxEntryCount > 1) {
				entryRow.set("taxrateid", null);
				isMultiTax = true;
			}
			if (taxEntryCount == 1 && taxRateId != null) {
				entryRow.set("taxrateid", taxRateId);
			}
		}
		return isMultiTax;
	}

	/**
	 * Reads each row's taxamount, price, qty, taxrate, discount fields, amount and curamount. It
	 * writes curtaxamount, discountamount, amountandtax, curamountandtax and priceandtax, then the
	 * bill's totaltaxamount, totalallamount and curtotalallamount.
	 */
	public static void calculateAmounts(DynamicObject bill) {
		if (bill == null) {
			return;
		}
		
		BigDecimal totalAllAmount = BigDecimal.ZERO;
		BigDecimal totalTaxAmount = BigDecimal.ZERO;
		BigDecimal curTotalAllAmount = BigDecimal.ZERO;
		DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
		// With no rows the method returns before the header totals are written, so the old totals
		// stay on the bill.
		if (colls == null || colls.size() == 0) {
			return ;
		}
		DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");

		int settleCurrencyAmtPrecision = getPrecision(settleCurrency, AMTPRECISION);
		int settleCurrencyPrecision = getPrecision(settleCurrency, PRICEPRECISION);

		DynamicObject currency = bill.getDynamicObject("currency");
		int currencyPrecision = getPrecision(currency, AMTPRECISION);

		// A missing exchange rate counts as 1, so the local-currency tax then equals the row tax,
		// rounded.
		BigDecimal exChangeRate = bill.getBigDecimal("exchangerate") == null ? BigDecimal.ONE
				: bill.getBigDecimal("exchangerate");
		boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype"));
		for (DynamicObject entryRow : colls) {
			BigDecimal entryTaxAmount = entryRow.getBigDecimal("taxamount") == null ? BigDecimal.ZERO
					: entryRow.getBigDecimal("taxamount");
			totalTaxAmount = totalTaxAmount.add(entryTaxAmount);
			// 本位币税额：间接汇率相除，直接汇率相乘
			BigDecimal curTaxAmount;
			// Example: tax 10 at rate 7 with local amount scale 2 gives 1.43 when the rate is
			// indirect and 70.00 when it is direct.
			if(isIndirectRate)
			{
				curTaxAmount = (entryTaxAmount.divide(exChangeRate, currencyPrecision,
						RoundingMode.HALF_UP));
			}else{
						
				curTaxAmount = ((entryTaxAmount.multiply(exChangeRate)).setScale(currencyPrecision,
							RoundingMode.HALF_UP));
			}
			entryRow.set("curtaxamount", curTaxAmount);

			BigDecimal price = entryRow.getBigDecimal("price") == null ? BigDecimal.ZERO
					: entryRow.getBigDecimal("price");
			
			BigDecimal qty = entryRow.getBigDecimal("qty") == null ? BigDecimal.ZERO
					: entryRow.getBigDecimal("qty");
			BigDecimal taxRate = entryRow.getBigDecimal("taxrate") == null ? BigDecimal.ZERO
					: entryRow.getBigDecimal("taxrate");
			// The rate passes through div100 at 10 decimal places before it is used in the 1 +
			// rate factor of the discount formulas.
			taxRate = (BigDecimalUtil.div100(taxRate, 10, RoundingMode.HALF_UP));
	
			BigDecimal discountAmount;
			String discountType = entryRow.getString("discounttype");
			BigDecimal discountRate = (entryRow.getBigDecimal("discountrate") == null ? BigDecimal.ZERO
					: entryRow.getBigDecimal("discountrate"));
			// 折扣额按折扣方式计算
			if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
				discountRate = (BigDecimalUtil.div100(discountRate, 10, RoundingMode.HALF_UP));
				// Example: price 10, tax factor 1.13, qty 2 and a discount factor of 0.1 give 2.26
				// at settlement amount scale 2.
				discountAmount = (price.multiply(BigDecimal.ONE.add(taxRate)).multiply(qty).multiply(discountRate))
						.setScale(settleCurrencyAmtPrecision, RoundingMode.HALF_UP);
			}
			else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
				// For this type the discount rate field holds a per-unit amount. It is multiplied
				// by qty and the tax factor and is not passed through div100.
				discountAmount = (discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate))).setScale(settleCurrencyAmtPrecision,
						RoundingMode.HALF_UP);
			}
			else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
				// A fixed discount keeps the amount already entered on the row; an empty one counts as zero.
				discountAmount = entryRow.getBigDecimal("discountamount") == null ? BigDecimal.ZERO
						: entryRow.getBigDecimal("discountamount");
			} else {
				// Any other or empty discount type writes a zero discount, replacing whatever
				// amount the row held.
				discountAmount = BigDecimal.ZERO;
			}
			entryRow.set("discountamount", discountAmount);
			// 价税合计
			BigDecimal amount = entryRow.getBigDecimal("amount") == null ? BigDecimal.ZERO
					: entryRow.getBigDecimal("amount");
			// The stored amount is used as is and is not recomputed from price and qty.
			BigDecimal amountAndTax = amount.add(entryTaxAmount);
			entryRow.set("amountandtax", amountAndTax);
			totalAllAmount = totalAllAmount.add(amountAndTax);
			
			// 本位币价税合计
			BigDecimal curAmount = entryRow.getBigDecimal("curamount") == null ? BigDecimal.ZERO
					: entryRow.getBigDecimal("curamount");
			// This uses the curtaxamount just computed with curamount as stored, so the
			// local-currency total follows the header exchange rate only through its tax part.
			BigDecimal curAmountAndTax = curAmount.add(curTaxAmount);
			entryRow.set("curamountandtax", curAmountAndTax);
			curTotalAllAmount = curTotalAllAmount.add(curAmountAndTax);
			// 含税单价
			
			BigDecimal priceAndTax = ((qty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO
					: amountAndTax.add(discountAmount).divide(qty, settleCurrencyPrecision, RoundingMode.HALF_UP));
			// Example: amountandtax 113 plus discount 5 over qty 4 gives 29.5. A zero qty gives 0
			// rather than a division error.
			entryRow.set("priceandtax", priceAndTax);

		}
		
		// The totals are written only after every row has been processed. Each total is the sum of
		// unrounded row values.
		bill.set("totaltaxamount", totalTaxAmount);
		bill.set("totalallamount",totalAllAmount);
		bill.set("curtotalallamount",curTotalAllAmount);
	}

	/**
	 * Builds maps from row index to each row field, so indices line up with the entry collection's
	 * order. The three header totals are copied as they stand on the bill.
	 */
	public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
		TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
		DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
		if (billEntry == null || billEntry.isEmpty()) {
			return fillBack;
		}
		int rowCount = billEntry.size();
		TreeMap<Integer,BigDecimal> taxAmountMap = new TreeMap<>();
		TreeMap<Integer,DynamicObject> taxRateIdMap = new TreeMap<>();
		TreeMap<Integer,BigDecimal> taxRateMap = new TreeMap<>();		
		TreeMap<Integer,BigDecimal> curTaxAmountMap = new TreeMap<>();
		TreeMap<Integer,BigDecimal> discountAmountMap = new TreeMap<>();
		TreeMap<Integer,BigDecimal> amountAndTaxMap = new TreeMap<>();
		TreeMap<Integer,BigDecimal> curAmountAndTaxMap = new TreeMap<>();
		TreeMap<Integer,BigDecimal> priceAndTaxMap = new TreeMap<>();
		for (int i = 0; i < rowCount; i++) {
			DynamicObject row = billEntry.get(i);
			// A null row is skipped, so its index is absent from every map. A row with an empty
			// field still gets an entry holding null.
			if(null == row)
			{
				continue;
			}
			BigDecimal taxAmount = row.getBigDecimal("taxamount");
			taxAmountMap.put(i, taxAmount);
			DynamicObject taxRateId = row.getDynamicObject("taxrateid");
			taxRateIdMap.put(i, taxRateId);
			BigDecimal taxRate = row.getBigDecimal("taxrate");
			taxRateMap.put(i, taxRate);	
			BigDecimal curTaxAmount = row.getBigDecimal("curtaxamount");
			curTaxAmountMap.put(i, curTaxAmount);
			BigDecimal discountAmount = row.getBigDecimal("discountamount");
			discountAmountMap.put(i, discountAmount);
			BigDecimal amountAndTax = row.getBigDecimal("amountandtax");
			amountAndTaxMap.put(i, amountAndTax);
			BigDecimal curAmountAndTax = row.getBigDecimal("curamountandtax");
			curAmountAndTaxMap.put(i, curAmountAndTax);
			BigDecimal priceAndTax = row.getBigDecimal("priceandtax");
			priceAndTaxMap.put(i, priceAndTax);			
		}
		fillBack.setTaxAmount(taxAmountMap);
		fillBack.setTaxRateId(taxRateIdMap);
		fillBack.setTaxRate(taxRateMap);
		fillBack.setCurTaxAmount(curTaxAmountMap);
		fillBack.setDiscountAmount(discountAmountMap);
		fillBack.setPriceAndTax(priceAndTaxMap);
		fillBack.setCurAmountAndTax(curAmountAndTaxMap);
		fillBack.setAmountAndTax(amountAndTaxMap);
		fillBack.setTotalTaxAmount(bill.getBigDecimal("totaltaxamount"));
		fillBack.setTotalAllAmount(bill.getBigDecimal("totalallamount"));
		fillBack.setCurTotalAllAmount(bill.getBigDecimal("curtotalallamount"));
		
		return fillBack;
	}

	/**
	 * Without a currency the scale defaults to 10 decimal places. Otherwise the named integer
	 * property of the currency is used.
	 */
	private static int getPrecision(DynamicObject currency, String precisionType) {
		int precision = 10;
		if (currency != null) {
			precision = currency.getInt(precisionType);
		}
		return precision;
	}
}
