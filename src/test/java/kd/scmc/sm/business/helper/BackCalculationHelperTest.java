/*
 * Checks the back-calculation helper on a sales order built in memory, without any stored data.
 * `bill` makes two rows at 13 % tax with matching local amounts and head totals, and each test
 * edits one row field before calling one helper entry point. The tests then read back row amounts,
 * local (cur-prefixed) amounts and head totals. Expected values are traced from the starting
 * figures, so changing a figure in `bill` or `row` changes every expectation that uses it.
 */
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

    /** Currencies with 2 decimals; rows 100.00 = 88.50 + 11.50 and 200.00 = 177.00 + 23.00 at 13 %, local at direct 6.5. */
    private static DynamicObject bill(boolean isTax, String rate, String exchangeType) {
        // One currency object serves as both settlement and local currency; its precision of 2
        // matches the two-decimal rounding in every expected amount.
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", 50001L);
        currency.set("amtprecision", 2);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        bill.set("istax", isTax);
        bill.set("settlecurrency", currency);
        bill.set("currency", currency);
        bill.set("exchangerate", new BigDecimal(rate));
        bill.set("exchangetype", exchangeType);
        // Values go in the order qty, gross, net, tax, local gross, local net, local tax; each
        // local figure is the settlement figure times 6.5, e.g. 88.50 × 6.5 = 575.25.
        row(bill, "10", "100.00", "88.50", "11.50", "650.00", "575.25", "74.75");
        row(bill, "20", "200.00", "177.00", "23.00", "1300.00", "1150.50", "149.50");
        set(bill, "totalallamount", "300.00", "totalamount", "265.50", "totaltaxamount", "34.50",
                "curtotalallamount", "1950.00", "curtotalamount", "1725.75");
        return bill;
    }

    /**
     * Every row gets a 13 % tax rate; v[0] to v[6] must follow the order used by `bill`.
     */
    private static void row(DynamicObject bill, String... v) {
        set(bill.getDynamicObjectCollection("billentry").addNew(), "taxrate", "13", "qty", v[0], "amountandtax", v[1], "amount", v[2], "taxamount", v[3], "curamountandtax", v[4],
                "curamount", v[5], "curtaxamount", v[6]);
    }

    /**
     * Reads name/value pairs and parses each value as a BigDecimal; an odd-length list throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private static void set(DynamicObject obj, String... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set(namesAndValues[i], new BigDecimal(namesAndValues[i + 1]));
        }
    }

    /**
     * Uses compareTo so that scale is ignored (100 matches 100.00); the failure message names the
     * field and its actual value.
     */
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
        // 113 gross at 13 % splits into 100.00 net and 13.00 tax. Locally this is 113 × 6.5 =
        // 734.50 gross and 84.50 tax, and with qty 10 the unit prices are 11.3 and 10. The head
        // moves by the row's change only: tax 34.50 + 1.50 = 36.00, net 265.50 + 11.50 = 277.00,
        // local gross 1950 + 84.50 = 2034.50.
        BackCalculationHelper.backCalculation(bill, new int[] {0}, "amountandtax", new DataModel(bill));
        check(row0(bill), "amount", "100.00", "taxamount", "13.00", "curamountandtax", "734.50", "curtaxamount", "84.50",
                "curamount", "650.00", "priceandtax", "11.3", "price", "10", "discountamount", "0");
        check(bill, "totaltaxamount", "36.00", "totalamount", "277.00", "curtotalamount", "1800.50",
                "curtotalallamount", "2034.50");
    }

    @Test
    void localAmountsFollowTheRateType() {
        // indirect 7: local net is local gross - local tax (14.28), not 100 / 7 (14.29)
        DynamicObject bill = bill(true, "7", "1");
        set(row0(bill), "amountandtax", "113");
        BackCalculationHelper.backCalculation(bill, new int[] {0}, "amountandtax", new DataModel(bill));
        // 113 / 7 = 16.142 gives 16.14, 13 / 7 = 1.857 gives 1.86, and 16.14 − 1.86 = 14.28.
        check(row0(bill), "curamountandtax", "16.14", "curtaxamount", "1.86", "curamount", "14.28");

        bill = bill(true, "7", "1");
        // Re-rating the whole tax-inclusive bill at indirect 7 takes gross as 100 / 7 = 14.29 and
        // net as gross minus tax: 14.29 − 1.64 = 12.65. For the head, 300 / 7 = 42.86 and 12.65 +
        // 25.28 = 37.93.
        BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);
        check(row0(bill), "curamountandtax", "14.29", "curamount", "12.65");
        check(bill, "curtotalallamount", "42.86", "curtotalamount", "37.93");
        bill = bill(false, "7", "1");
        // On a net bill the net is divided directly, 88.50 / 7 = 12.64, and the gross is net plus
        // tax: 12.64 + 1.64 = 14.28.
        BackCalculationHelper.backCalculationWholeBillExchangeRate(bill);
        check(row0(bill), "curamount", "12.64", "curamountandtax", "14.28");
    }

    @Test
    void editsOfAmountTaxAmountAndTaxRate() {
        // net bill: 188.50 * 13 % = 24.505 rounds half up
        DynamicObject bill = bill(false, "6.5", "0");
        set(row0(bill), "amount", "188.50");
        BackCalculationHelper.backCalculation(bill, new int[] {0}, "amount", new DataModel(bill));
        // Local tax is 24.51 × 6.5 = 159.315, giving 159.32. Price is 188.50 / 10 = 18.85, and
        // priceandtax comes from price × 1.13 = 21.3005, not from 213.01 / 10.
        check(row0(bill), "taxamount", "24.51", "amountandtax", "213.01", "curtaxamount", "159.32",
                "curamountandtax", "1384.57", "price", "18.85", "priceandtax", "21.3005");
        // Head totals: 300 + 113.01 = 413.01 gross, 34.50 + 13.01 = 47.51 tax, 1950 + 734.57 =
        // 2684.57 local gross.
        check(bill, "totalallamount", "413.01", "totaltaxamount", "47.51", "curtotalallamount", "2684.57");

        bill = bill(true, "6.5", "0");
        set(row0(bill), "taxamount", "13");
        // On a tax-inclusive row an edited tax keeps the gross at 100, so net = 100 − 13 = 87.00.
        // Locally, 650 − 84.50 = 565.50, and the head net falls by 1.50 and the local net by 9.75.
        BackCalculationHelper.backCalculationByTaxAmount(bill, new int[] {0});
        check(row0(bill), "amount", "87.00", "curtaxamount", "84.50", "curamount", "565.50");
        check(bill, "totalamount", "264.00", "curtotalamount", "1716.00");

        bill = bill(true, "6.5", "0");
        set(row0(bill), "taxrate", "6", "priceandtax", "10");
        // At 6 % the gross of 100 holds 100 × 6 / 106 = 5.66 tax and 94.34 net, and price = 10 /
        // 1.06 kept to 10 decimals.
        BackCalculationHelper.backCalculationTaxRate(bill, new int[] {0}, new DataModel(bill));
        check(row0(bill), "taxamount", "5.66", "amount", "94.34", "curamount", "613.21", "price", "9.4339622642");
        check(bill, "totaltaxamount", "28.66", "totalamount", "271.34");

        bill = bill(false, "6.5", "0");
        set(row0(bill), "taxrate", "6", "price", "8.85", "discountrate", "10");
        row0(bill).set("discounttype", "A");
        // On a net bill the rate edit keeps net 88.50, so gross = 88.50 × 1.06 = 93.81 and
        // priceandtax = 8.85 × 1.06 = 9.381. The percentage discount "A" of 10 on 10 units is
        // 9.381 → 9.38.
        BackCalculationHelper.backCalculationTaxRate(bill, new int[] {0}, new DataModel(bill));
        check(row0(bill), "amountandtax", "93.81", "curamountandtax", "609.77", "priceandtax", "9.381", "discountamount", "9.38");
        check(bill, "totalallamount", "293.81", "curtotalallamount", "1909.77");
    }

    @Test
    void taxRateEditOfTwoNetRowsInOneCallMovesHeadByEachRowOnce() {
        // 88.50 at 9 % gives 96.47 (-3.53), 177.00 at 6 % gives 187.62 (-12.38)
        DynamicObject bill = bill(false, "6.5", "0");
        set(row0(bill), "taxrate", "9");
        set(bill.getDynamicObjectCollection("billentry").get(1), "taxrate", "6");
        // Row 0 changes gross by −3.53 and tax by +7.97, row 1 by −12.38 and +10.62. This gives
        // 300 − 15.91 = 284.09 and 7.97 + 10.62 = 18.59, which fails if a row is counted twice.
        BackCalculationHelper.backCalculationTaxRate(bill, new int[] {0, 1}, new DataModel(bill));
        check(bill.getDynamicObjectCollection("billentry").get(1), "amountandtax", "187.62");
        check(bill, "totalallamount", "284.09", "totaltaxamount", "18.59");
    }

    /**
     * Builds a single row whose edited amount (gross when isTax, net otherwise) is 90.00 for 10
     * units, with the given discount type, rate and amount. `recalc` is handed straight to
     * `backCalculationPrice`.
     */
    private static DynamicObject priced(boolean isTax, String type, String rate, String discountAmount, boolean recalc) {
        DynamicObject bill = bill(isTax, "6.5", "0");
        set(row0(bill), isTax ? "amountandtax" : "amount", "90.00", "discountrate", rate, "discountamount", discountAmount);
        row0(bill).set("discounttype", type);
        BackCalculationHelper.backCalculationPrice(bill, new int[] {0}, recalc);
        return row0(bill);
    }

    @Test
    void priceAndDiscountByDiscountType() {
        // A 10 % discount on a unit gross price of 10 leaves 100 − 10 = 90, and price = 10 / 1.13.
        check(priced(true, "A", "10", "0", false), "priceandtax", "10", "price", "8.8495575221", "discountamount", "10.00");
        check(priced(true, "C", "1", "0", false), "priceandtax", "10", "discountamount", "10.00");
        // With recalc the given amount 10 yields rate 1 while the price stays 10.
        check(priced(true, "C", "0", "10", true), "priceandtax", "10", "discountrate", "1", "discountamount", "10");
        // With no discount type the unit price is simply 90 / 10 = 9.
        check(priced(true, null, "0", "0", false), "priceandtax", "9", "discountamount", "0");

        // For net rows the expected unit net price is 10 with priceandtax 10 × 1.13 = 11.3, and
        // the discount amount 11.30 is 10 units × 1 × 1.13.
        check(priced(false, "B", "1", "0", false), "price", "10", "priceandtax", "11.3", "discountamount", "11.30");
        check(priced(false, "C", "0", "11.30", true), "price", "10", "discountrate", "1", "discountamount", "11.30");
    }

    @Test
    void percentageDiscountOfHundredIsRejected() {
        // row 0: 100 as a unit discount passes; row 1: a percentage of 99.99 passes, of 100 fails
        DynamicObject bill = bill(true, "6.5", "0");
        DynamicObject row1 = bill.getDynamicObjectCollection("billentry").get(1);
        set(row0(bill), "discountrate", "100");
        set(row1, "discountrate", "99.99");
        row0(bill).set("discounttype", "B");
        row1.set("discounttype", "A");
        // Both checks accept 100 on row 0 because its type is not the percentage type "A"; only
        // row 1's percentage is limited.
        assertTrue(BackCalculationHelper.cheackDiscountRateToEntry(bill));
        assertTrue(BackCalculationHelper.checkDiscountRateToOther(new int[] {0, 1}, new DataModel(bill)));
        set(row1, "discountrate", "100");
        assertFalse(BackCalculationHelper.cheackDiscountRateToEntry(bill));
        assertFalse(BackCalculationHelper.checkDiscountRateToOther(new int[] {0, 1}, new DataModel(bill)));
    }

    @Test
    void wholeBillRecalculationRebuildsHeadTotals() {
        DynamicObject bill = bill(true, "6.5", "0");
        set(row0(bill), "amountandtax", "113");
        // The whole-bill recalculation also redoes row 1: 200 / 1.13 = 176.99 and tax 23.01, not
        // the stored 23.00. The head becomes 113 + 200 = 313.00 and 13 + 23.01 = 36.01 tax.
        BackCalculationHelper.backCalculsettlecurrencyIstax(bill, "amountandtax", new DataModel(bill));
        check(bill, "totalallamount", "313.00", "totaltaxamount", "36.01");
        check(bill.getDynamicObjectCollection("billentry").get(1), "taxamount", "23.01", "amount", "176.99");

        bill = bill(false, "6.5", "0");
        set(row0(bill), "amount", "100");
        // No DataModel is passed here. Row 1's net 177 gives tax 23.01 and gross 200.01, so
        // totalall = 113 + 200.01 = 313.01.
        BackCalculationHelper.backCalculsettlecurrency(bill, "amount", null);
        check(bill, "totalamount", "277.00", "totalallamount", "313.01");

        set(row0(bill), "amount", "50");
        BackCalculationHelper.backCalculationWholeBillIsTax(bill, false, new DataModel(bill));
        check(row0(bill), "taxamount", "6.50", "amountandtax", "56.50");

        set(bill, "totalallamount", "1", "totaltaxamount", "1", "curtotalamount", "1");
        BackCalculationHelper.calHeadAmount(bill, true);
        // 56.50 + 200.01 = 256.51, 6.50 + 23.01 = 29.51 and local net 50 × 6.5 + 1150.50 =
        // 1475.50.
        check(bill, "totalallamount", "256.51", "totaltaxamount", "29.51", "curtotalamount", "1475.50");
    }
}
