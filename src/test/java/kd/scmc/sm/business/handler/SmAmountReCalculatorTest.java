/*
 * Tests the recalculation of sales order amounts in three steps. processTaxAmounts rewrites line
 * tax from tax records keyed by line id. calculateAmounts derives tax-inclusive, local-currency
 * and discount figures per line, plus head totals. buildFillBack packs the results. Bills use one
 * currency with 2 amount decimals and 4 price decimals at exchange rate 6.5, and the exchange type
 * decides whether that rate multiplies or divides.
 */
package kd.scmc.sm.business.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class SmAmountReCalculatorTest {
    private static final DynamicObject R13 = ref("bd_taxrate", 50113L, "");
    private static final DynamicObject R6 = ref("bd_taxrate", 50106L, "");

    /**
     * On tax code refs this property decides whether an entry counts; other refs leave it empty.
     */
    private static DynamicObject ref(String entity, long id, String taxCodeProperty) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        obj.set("taxcodeproperty", taxCodeProperty);
        return obj;
    }

    /** A bill with 2-decimal currencies (4-decimal prices) at rate 6.5 of the given type. */
    private static DynamicObject bill(String exchangeType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        DynamicObject currency = ref("bd_currency", 50101L, "");
        currency.set("amtprecision", 2);
        currency.set("priceprecision", 4);
        bill.set("settlecurrency", currency);
        bill.set("currency", currency);
        bill.set("exchangerate", new BigDecimal("6.5"));
        bill.set("exchangetype", exchangeType);
        return bill;
    }

    private static DynamicObject row(DynamicObject bill, long id, String discountType, String... namesAndValues) {
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("id", id);
        row.set("taxrateid", R13);
        row.set("discounttype", discountType);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Values are stored as BigDecimal, so each one must be a numeric string.
            row.set(namesAndValues[i], new BigDecimal(namesAndValues[i + 1]));
        }
        return row;
    }

    /** A tax record with one entry per (code property, tax, rate, rate reference). */
    private static DynamicObject record(Object... entries) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("taxc_record");
        for (int i = 0; i < entries.length; i += 4) {
            DynamicObject entry = record.getDynamicObjectCollection("tradingtaxrentry").addNew();
            // Each tax code gets a distinct id from the entry's index: 50200, 50204, and so on.
            entry.set("taxcode", ref("bd_taxcode", 50200L + i, (String) entries[i]));
            entry.set("tax", new BigDecimal((String) entries[i + 1]));
            entry.set("taxrate", new BigDecimal((String) entries[i + 2]));
            entry.set("taxrateid", entries[i + 3]);
        }
        return record;
    }

    private static void check(DynamicObject obj, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            BigDecimal actual = obj.getBigDecimal(namesAndValues[i]);
            // compareTo ignores scale, so "9" matches 9.00.
            assertEquals(0, new BigDecimal(namesAndValues[i + 1]).compareTo(actual), namesAndValues[i] + " was " + actual);
        }
    }

    @Test
    void taxRecordsAreSummedThenRowAndHeadFiguresFilledBack() {
        DynamicObject bill = bill("0");
        DynamicObject row = row(bill, 50111L, "A", "qty", "10", "price", "10", "amount", "100.00", "curamount", "650.00",
                "taxamount", "13", "taxrate", "13", "discountrate", "10");
        Map<Long, List<DynamicObject>> records = new HashMap<>();
        // The jx and xx entries are summed, 6.00 + 3.00 = 9.00 with rate 6 + 3 = 9, while zz is
        // skipped.
        records.put(50111L, List.of(record("jx", "6.00", "6", R6, "zz", "5", "5", R13), record("xx", "3.00", "3", R13)));

        assertTrue(SmAmountReCalculator.processTaxAmounts(bill, "billentry", records));
        check(row, "taxamount", "9.00", "taxrate", "9");
        // The summed entries cite two rate references, R6 and R13, so the line keeps none.
        assertNull(row.get("taxrateid"));

        SmAmountReCalculator.calculateAmounts(bill);
        // Exchange type 0 multiplies, so the tax is 9.00 × 6.5 = 58.50; amountandtax is 100 + 9 =
        // 109; a 10% rate discount of 109 is 10.90; priceandtax is (109 + 10.90) / 10 = 11.99.
        check(row, "curtaxamount", "58.50", "discountamount", "10.90", "amountandtax", "109.00", "curamountandtax", "708.50",
                "priceandtax", "11.99");
        // The head totals add up the single line.
        check(bill, "totaltaxamount", "9.00", "totalallamount", "109.00", "curtotalallamount", "708.50");

        TaxcRecordFillBack fillBack = SmAmountReCalculator.buildFillBack(bill);
        // assertEquals on BigDecimal also checks scale, so the tax keeps 2 decimals and
        // priceandtax is scaled to the 4 price decimals.
        assertEquals(new BigDecimal("9.00"), fillBack.getTaxAmount().get(0));
        assertEquals(new BigDecimal("11.9900"), fillBack.getPriceAndTax().get(0));
        assertEquals(new BigDecimal("708.50"), fillBack.getCurTotalAllAmount());
    }

    @Test
    void onlyMatchingTaxEntriesChangeARow() {
        DynamicObject bill = bill("0");
        DynamicObject single = row(bill, 50121L, null, "taxamount", "5", "taxrate", "13");
        DynamicObject noRecord = row(bill, 50122L, null, "taxamount", "5", "taxrate", "13");
        DynamicObject otherCode = row(bill, 50123L, null, "taxamount", "5", "taxrate", "13");

        Map<Long, List<DynamicObject>> records = new HashMap<>();
        records.put(50121L, List.of(record("jx", "0.60", "6", R6)));
        records.put(50123L, List.of(record("zz", "1", "1", R6)));
        assertFalse(SmAmountReCalculator.processTaxAmounts(bill, "billentry", records));
        // A single jx entry sets both figures and its rate reference R6.
        check(single, "taxamount", "0.60", "taxrate", "6");
        assertSame(R6, single.get("taxrateid"));
        // A line with no records is left unchanged.
        check(noRecord, "taxamount", "5", "taxrate", "13");
        // When no entry in its records matches, the line's tax and rate become zero.
        check(otherCode, "taxamount", "0", "taxrate", "0");
    }

    @Test
    void discountTypesAndIndirectRateInCalculateAmounts() {
        DynamicObject bill = bill("1");
        // Type B: the unit discount 5 is grossed up by 13% to 5.65, and times qty 2 gives 11.30;
        // amountandtax is 100 + 13 = 113; priceandtax is (113 + 11.30) / 2 = 62.15.
        DynamicObject unit = row(bill, 50131L, "B", "qty", "2", "taxrate", "13", "discountrate", "5", "taxamount", "13",
                "amount", "100", "curamount", "15.38");
        DynamicObject fixed = row(bill, 50132L, "C", "qty", "1", "discountamount", "7", "amount", "50", "discountrate", "5");
        DynamicObject none = row(bill, 50133L, null, "qty", "0", "discountrate", "5", "amount", "0");
        // Exchange type 1 divides: curtaxamount is 13 / 6.5 = 2.00, and curamountandtax is 15.38 +
        // 2.00 = 17.38.
        SmAmountReCalculator.calculateAmounts(bill);
        check(unit, "curtaxamount", "2.00", "discountamount", "11.30", "amountandtax", "113", "curamountandtax", "17.38",
                "priceandtax", "62.15");
        // Type C keeps the given 7 and ignores rate 5, so priceandtax is (50 + 7) / 1 = 57.
        check(fixed, "discountamount", "7", "amountandtax", "50", "priceandtax", "57");
        // Qty 0 gives price 0, and a line with no discount type gets no discount.
        check(none, "discountamount", "0", "priceandtax", "0");
        // Totals: tax 13 + 0 + 0 and all amount 113 + 50 + 0; only the first line has a local
        // amount, so the local total is 17.38.
        check(bill, "totaltaxamount", "13", "totalallamount", "163", "curtotalallamount", "17.38");
    }
}
