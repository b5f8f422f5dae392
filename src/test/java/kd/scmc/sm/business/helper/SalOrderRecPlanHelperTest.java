/*
 * Tests SalOrderRecPlanHelper. It turns receipt plan rates into amounts from the order total and
 * rounds them to the settlement currency's precision. It also derives each row's unremain amount
 * and validates that rates and amounts add up to the order. Each entry point is driven in the form
 * it accepts: a bare bill, a DataModel or a FormView wrapping the same bill. Orders are built in
 * memory. Only the receipt condition is saved to the store, before the bill refers to it.
 */
package kd.scmc.sm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.FormView;
import kd.bos.form.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SalOrderRecPlanHelperTest {

    /** A sales order of the given total (2-decimal currency) with one plan row per rate, each 100 already received. */
    private static DynamicObject order(String total, String... rates) {
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("id", 50301L);
        // Precision 2 is what rounds every computed amount to cents below.
        currency.set("amtprecision", 2);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        bill.set("id", 50311L);
        bill.set("billno", "RP-SO-1");
        bill.set("settlecurrency", currency);
        bill.set("totalallamount", new BigDecimal(total));
        for (String rate : rates) {
            DynamicObject row = bill.getDynamicObjectCollection("recplanentry").addNew();
            row.set("r_recadvancerate", new BigDecimal(rate));
            row.set("r_remainamount", new BigDecimal("100"));
        }
        return bill;
    }

    private static FormView view(DynamicObject bill) {
        // Wraps the bill in a view with a fresh page cache, so the view entry points change this
        // same bill.
        return new FormView(new DataModel(bill), new PageCache());
    }

    /**
     * Checks the row count first. It then compares with compareTo, so 300 matches 300.00 whatever
     * the scale.
     */
    private static void amounts(DynamicObject bill, String field, String... expected) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("recplanentry");
        assertEquals(expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            BigDecimal actual = rows.get(i).getBigDecimal(field);
            assertEquals(0, new BigDecimal(expected[i]).compareTo(actual), field + " " + i + " was " + actual);
        }
    }

    /**
     * Runs the receipt-amount validator over this one bill and returns its messages in order.
     */
    private static List<String> validate(DynamicObject bill) {
        AbstractValidator validator = SalOrderRecPlanHelper.getRecAmountValidator();
        validator.setDataEntities(new DynamicObject[] {bill});
        validator.validate();
        return validator.getErrorMessages();
    }

    @Test
    void planRatesGiveAmountsThroughBillAndViewAndTheValidatorChecksThem() {
        DynamicObject bill = order("1000", "30", "70");
        // At a total of 1000, rates 30 and 70 give 300.00 and 700.00. Subtracting the 100 already
        // received gives 200.00 and 600.00.
        SalOrderRecPlanHelper.reCalcuRecPlanAmountByBill(bill);
        amounts(bill, "r_recadvanceamount", "300.00", "700.00");
        amounts(bill, "r_unremainamount", "200.00", "600.00");
        assertTrue(validate(bill).isEmpty());

        bill = order("1000", "30", "70");
        SalOrderRecPlanHelper.reCalcuRecPlanAmount(view(bill));
        amounts(bill, "r_recadvanceamount", "300.00", "700.00");

        // Rates 30 and 60 sum to 90%, so the amounts sum to 900.00 of 1000. That yields two
        // errors, the rate one first and the amount one second.
        bill = order("1000", "30", "60");
        SalOrderRecPlanHelper.reCalcuRecPlanAmountByBill(bill);
        List<String> errors = validate(bill);
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get(0).contains("90%") && errors.get(1).contains("900.00"), errors.toString());
    }

    @Test
    void amountsRoundToTheCurrencyAndUnremainFollows() {
        // 100.01 × 30% = 30.003, which rounds to 30.00; 100.01 × 60% = 60.006, which rounds to
        // 60.01.
        DynamicObject bill = order("100.01", "30", "60");
        SalOrderRecPlanHelper.reCalcuRecPlanAmountByBill(bill);
        amounts(bill, "r_recadvanceamount", "30.00", "60.01");

        // A hand-entered three-decimal amount, 12.345, is rounded to 12.35 at the currency's two
        // decimals.
        bill.getDynamicObjectCollection("recplanentry").get(0).set("r_recadvanceamount", new BigDecimal("12.345"));
        DataModel model = new DataModel(bill);
        SalOrderRecPlanHelper.reCalcuRecAmountByCurrency(model);
        amounts(bill, "r_recadvanceamount", "12.35", "60.01");
        // Unremain is advance minus remain: 12.35 − 100 = −87.65 and 60.01 − 100 = −39.99.
        // Negative results are kept.
        SalOrderRecPlanHelper.changeUnRemainAmount(model);
        amounts(bill, "r_unremainamount", "-87.65", "-39.99");
        // With a null remain amount the bill overload treats it as zero, so row 1 gets 60.01 − 0 =
        // 60.01.
        bill.getDynamicObjectCollection("recplanentry").get(1).set("r_remainamount", null);
        SalOrderRecPlanHelper.changeUnRemainAmount(bill);
        amounts(bill, "r_unremainamount", "-87.65", "60.01");
        // an empty advance amount counts as zero
        bill.getDynamicObjectCollection("recplanentry").get(1).set("r_recadvanceamount", null);
        SalOrderRecPlanHelper.reCalcuRecAmountByCurrency(model);
        amounts(bill, "r_recadvanceamount", "12.35", "0.00");
    }

    @Test
    void receiptConditionReplacesThePlan() {
        // A condition with two items, prepay 40% due after 0 days and balance 60% after 30 days,
        // saved so the helper can read it.
        DynamicObject condition = BusinessDataServiceHelper.newDynamicObject("bd_reccondition");
        condition.set("id", 50321L);
        condition.set("number", "RP-RC-1");
        for (Object[] c : new Object[][] {{"prepay", "40", true, 0}, {"balance", "60", false, 30}}) {
            DynamicObject row = condition.getDynamicObjectCollection("entryentity").addNew();
            row.set("itemname", c[0]);
            row.set("rate", new BigDecimal((String) c[1]));
            row.set("isprepay", c[2]);
            row.set("days", c[3]);
        }
        SaveServiceHelper.save(new DynamicObject[] {condition});

        // The single 100% plan row is replaced by one row per condition item: rates 40 and 60,
        // giving 400.00 and 600.00 of 1000.
        DynamicObject bill = order("1000", "100");
        bill.set("reccondition", condition);
        SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion(bill);
        amounts(bill, "r_recadvancerate", "40", "60");
        amounts(bill, "r_recadvanceamount", "400.00", "600.00");

        // the view path first drops the rows without data
        bill = order("500", "100");
        bill.set("reccondition", condition);
        // One row has a quantity and one is empty. Afterwards only the filled row remains, and 500
        // splits into 200.00 and 300.00.
        bill.getDynamicObjectCollection("billentry").addNew().set("qty", BigDecimal.ONE);
        bill.getDynamicObjectCollection("billentry").addNew();
        SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion(view(bill));
        amounts(bill, "r_recadvanceamount", "200.00", "300.00");
        assertEquals(1, bill.getDynamicObjectCollection("billentry").size());
    }
}
