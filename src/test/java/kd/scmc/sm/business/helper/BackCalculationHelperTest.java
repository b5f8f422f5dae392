package kd.scmc.sm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BackCalculationHelperTest {

    /** Settlement and local currency with 2 decimals; rows 100.00 = 88.50 + 11.50 and 200.00 = 177.00 + 23.00 at 13 %, local at direct 6.5. */
    private static DynamicObject bill(boolean isTax, String rate, String exchangeType) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        bill.set("id", 50001L);
        bill.set("istax", isTax);
        bill.set("settlecurrency", currency(50001L));
        bill.set("currency", currency(50002L));
        bill.set("exchangerate", new BigDecimal(rate));
        bill.set("exchangetype", exchangeType);
        row(bill, 50011L, "10", "100.00", "88.50", "11.50", "650.00", "575.25", "74.75");
        row(bill, 50012L, "20", "200.00", "177.00", "23.00", "1300.00", "1150.50", "149.50");
        set(bill, "totalallamount", "300.00", "totalamount", "265.50", "totaltaxamount", "34.50",
                "curtotalallamount", "1950.00", "curtotalamount", "1725.75");
        return bill;
    }

    private static DynamicObject currency(long id) {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", id);
        currency.set("amtprecision", 2);
        return currency;
    }

    private static void row(DynamicObject bill, long id, String... v) {
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("id", id);
        row.set("taxrate", new BigDecimal("13"));
        set(row, "qty", v[0], "amountandtax", v[1], "amount", v[2], "taxamount", v[3], "curamountandtax", v[4],
                "curamount", v[5], "curtaxamount", v[6]);
    }

    private static void set(DynamicObject obj, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set(namesAndValues[i], new BigDecimal(namesAndValues[i + 1]));
        }
    }

    private static void check(DynamicObject obj, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            BigDecimal actual = obj.getBigDecimal(namesAndValues[i]);
            assertEquals(0, new BigDecimal(namesAndValues[i + 1]).compareTo(actual), namesAndValues[i] + " was " + actual);
        }
    }

    private static DynamicObject row0(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").get(0);
    }

    @Test
    void editedGrossSplitsAtTaxRateAndMovesHeadTotals() {
        DynamicObject bill = bill(true, "6.5", "0");
        set(row0(bill), "amountandtax", "113");
        BackCalculationHelper.backCalculation(bill, new int[] {0}, "amountandtax", new DataModel(bill));
        check(row0(bill), "amount", "100.00", "taxamount", "13.00", "curamountandtax", "734.50", "curtaxamount", "84.50",
                "curamount", "650.00", "priceandtax", "11.3", "price", "10", "discountamount", "0");
        check(bill, "totaltaxamount", "36.00", "totalamount", "277.00", "curtotalamount", "1800.50",
                "curtotalallamount", "2034.50");
    }

    @Test
    void localAmountsFollowTheRateType() {
        assertEquals(new BigDecimal("791.00"), AmountCalcHelper.getCurAmountByRate(new BigDecimal("113"), new BigDecimal("7"), 2, "0"));
        assertEquals(new BigDecimal("16.14"), AmountCalcHelper.getCurAmountByRate(new BigDecimal("113"), new BigDecimal("7"), 2, "1"));
        assertEquals(0, AmountCalcHelper.getCurAmountByRate(BigDecimal.TEN, BigDecimal.ZERO, 2, "1").signum());

        // indirect 7: local net is local gross - local tax (14.28), not 100 / 7 (14.29)
        DynamicObject bill = bill(true, "7", "1");
        set(row0(bill), "amountandtax", "113");
        BackCalculationHelper.backCalculation(bill, new int[] {0}, "amountandtax", new DataModel(bill));
        check(row0(bill), "curamountandtax", "16.14", "curtaxamount", "1.86", "curamount", "14.28");

        bill = bill(true, "7", "1");
        BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);
        check(row0(bill), "curamountandtax", "14.29", "curtaxamount", "1.64", "curamount", "12.65");
        check(bill, "curtotalallamount", "42.86", "curtotalamount", "37.93");
        bill = bill(false, "7", "1");
        BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);
        check(row0(bill), "curamount", "12.64", "curtaxamount", "1.64", "curamountandtax", "14.28");
        check(bill, "curtotalallamount", "42.86", "curtotalamount", "37.93");
    }

    @Test
    void editsOfAmountTaxAmountAndTaxRate() {
        // net bill: 188.50 * 13 % = 24.505 rounds half up
        DynamicObject bill = bill(false, "6.5", "0");
        set(row0(bill), "amount", "188.50");
        BackCalculationHelper.backCalculation(bill, new int[] {0}, "amount", new DataModel(bill));
        check(row0(bill), "taxamount", "24.51", "amountandtax", "213.01", "curamount", "1225.25", "curtaxamount", "159.32",
                "curamountandtax", "1384.57", "price", "18.85", "priceandtax", "21.3005");
        check(bill, "totalallamount", "413.01", "totaltaxamount", "47.51", "curtotalamount", "2375.75",
                "curtotalallamount", "2684.57");

        bill = bill(true, "6.5", "0");
        set(row0(bill), "taxamount", "13");
        BackCalculationHelper.backCalculationByTaxAmount(bill, new int[] {0});
        check(row0(bill), "amount", "87.00", "curtaxamount", "84.50", "curamount", "565.50", "curamountandtax", "650.00");
        check(bill, "totalamount", "264.00");

        bill = bill(true, "6.5", "0");
        set(row0(bill), "taxrate", "6", "priceandtax", "10");
        BackCalculationHelper.backCalculationTaxRate(bill, new int[] {0}, new DataModel(bill));
        check(row0(bill), "taxamount", "5.66", "amount", "94.34", "curtaxamount", "36.79", "curamount", "613.21",
                "price", "9.4339622642");
        check(bill, "totaltaxamount", "28.66", "totalamount", "271.34", "curtotalamount", "1763.71");

        bill = bill(false, "6.5", "0");
        set(row0(bill), "taxrate", "6", "price", "8.85", "discountrate", "10");
        row0(bill).set("discounttype", "A");
        BackCalculationHelper.backCalculationTaxRate(bill, new int[] {0}, new DataModel(bill));
        check(row0(bill), "taxamount", "5.31", "amountandtax", "93.81", "curtaxamount", "34.52", "curamountandtax", "609.77",
                "priceandtax", "9.381", "discountamount", "9.38");
        check(bill, "totalallamount", "293.81", "totaltaxamount", "28.31", "curtotalallamount", "1909.77");
    }

    /** Row 0 with 90.00 (gross or net), qty 10, 13 %, then re-priced. */
    private static DynamicObject priced(boolean isTax, String type, String rate, String discountAmount, boolean recalc) {
        DynamicObject bill = bill(isTax, "6.5", "0");
        set(row0(bill), isTax ? "amountandtax" : "amount", "90.00", "discountrate", rate, "discountamount", discountAmount);
        row0(bill).set("discounttype", type);
        BackCalculationHelper.backCalculationPrice(bill, new int[] {0}, recalc);
        return row0(bill);
    }

    @Test
    void priceAndDiscountByDiscountType() {
        check(priced(true, "A", "10", "0", false), "priceandtax", "10", "price", "8.8495575221", "discountamount", "10.00");
        check(priced(true, "B", "1", "0", false), "priceandtax", "10", "discountamount", "10.00");
        check(priced(true, "C", "1", "0", false), "priceandtax", "10", "discountamount", "10.00");
        check(priced(true, "C", "0", "10", true), "priceandtax", "10", "discountrate", "1", "discountamount", "10");
        check(priced(true, null, "0", "0", false), "priceandtax", "9", "discountamount", "0");

        check(priced(false, "A", "10", "0", false), "price", "10", "priceandtax", "11.3", "discountamount", "11.30");
        check(priced(false, "B", "1", "0", false), "price", "10", "priceandtax", "11.3", "discountamount", "11.30");
        check(priced(false, "C", "0", "11.30", true), "price", "10", "discountrate", "1", "discountamount", "11.30");

        // a present row keeps its own price in the percentage branch; qty 0 gives no price
        DynamicObject bill = bill(false, "6.5", "0");
        set(row0(bill), "price", "5", "discountrate", "10");
        row0(bill).set("discounttype", "A");
        row0(bill).set("ispresent", true);
        BackCalculationHelper.backCalculationPrice(bill, new int[] {0});
        check(row0(bill), "price", "5", "priceandtax", "5.65", "discountamount", "5.65");
        bill = bill(true, "6.5", "0");
        set(row0(bill), "qty", "0", "price", "7");
        BackCalculationHelper.backCalculationPrice(bill, new int[] {0});
        check(row0(bill), "price", "0", "priceandtax", "0");
    }

    @Test
    void percentageDiscountOfHundredIsRejected() {
        DynamicObject bill = bill(true, "6.5", "0");
        int[] rows = {0, 1};
        set(row0(bill), "discountrate", "100");
        row0(bill).set("discounttype", "B");
        assertTrue(BackCalculationHelper.cheackDiscountRateToEntry(bill));
        assertTrue(BackCalculationHelper.checkDiscountRateToOther(rows, new DataModel(bill)));
        DynamicObject row1 = bill.getDynamicObjectCollection("billentry").get(1);
        row1.set("discounttype", "A");
        set(row1, "discountrate", "99.99");
        assertTrue(BackCalculationHelper.cheackDiscountRateToEntry(bill));
        assertTrue(BackCalculationHelper.checkDiscountRateToOther(rows, new DataModel(bill)));
        set(row1, "discountrate", "100");
        assertFalse(BackCalculationHelper.cheackDiscountRateToEntry(bill));
        assertFalse(BackCalculationHelper.checkDiscountRateToOther(rows, new DataModel(bill)));
    }

    @Test
    void wholeBillRecalculationRebuildsHeadTotals() {
        DynamicObject bill = bill(true, "6.5", "0");
        set(row0(bill), "amountandtax", "113");
        BackCalculationHelper.backCalculsettlecurrencyIstax(bill, "amountandtax", new DataModel(bill));
        check(bill, "totalallamount", "313.00", "totaltaxamount", "36.01");
        check(bill.getDynamicObjectCollection("billentry").get(1), "taxamount", "23.01", "amount", "176.99");

        bill = bill(false, "6.5", "0");
        set(row0(bill), "amount", "100");
        BackCalculationHelper.backCalculsettlecurrency(bill, "amount", null);
        check(bill, "totalamount", "277.00", "totalallamount", "313.01");

        bill = bill(true, "6.5", "0");
        set(row0(bill), "amountandtax", "113");
        BackCalculationHelper.backCalculationWholeBillIsTax(bill, true, new DataModel(bill));
        check(row0(bill), "amount", "100.00", "taxamount", "13.00");

        bill = bill(true, "6.5", "0");
        set(bill, "totalallamount", "1", "totalamount", "1", "totaltaxamount", "1", "curtotalamount", "1", "curtotalallamount", "1");
        BackCalculationHelper.calHeadAmount(bill, null);
        check(bill, "totalallamount", "1");
        BackCalculationHelper.calHeadAmount(bill, true);
        check(bill, "totalallamount", "300.00", "totalamount", "265.50", "totaltaxamount", "34.50",
                "curtotalamount", "1725.75", "curtotalallamount", "1950.00");
    }
}
