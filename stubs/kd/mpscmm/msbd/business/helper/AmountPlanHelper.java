// Stand-in for the shared supply-chain base module's amount plan (receipt/payment plan) arithmetic,
// over the fields named by the context's mapping. A receipt condition is the object in the bill's
// condition field (reloaded from its own entity, e.g. "bd_reccondition"); its entry "entryentity"
// rows hold itemname, rate (percent), isprepay, days (due days after the bill's biz time).
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;

public class AmountPlanHelper {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Each plan row with a rate gets amount = bill total * rate / 100 at the settlement currency's
     * amount precision (10 without one); when the rates add up to 100 the last such row takes what
     * is left, so the amounts add up to the total. Every row's unremain amount = amount - remain amount.
     */
    public static void calAmountPlanForDynamicObject(CommonContext context, DynamicObject bill) {
        String entryName = context.getField("entrynum");
        if (bill == null || entryName == null) {
            return;
        }
        BigDecimal total = bill.getBigDecimal(context.getField("totalallamount"));
        DynamicObject currency = bill.getDynamicObject(context.getField("settlecurrency"));
        int scale = currency == null ? 10 : currency.getInt("amtprecision");
        String rateField = context.getField("rate");
        String amountField = context.getField("amount");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryName);
        BigDecimal rateSum = BigDecimal.ZERO;
        DynamicObject lastRateRow = null;
        for (DynamicObject row : rows) {
            BigDecimal rate = row.getBigDecimal(rateField);
            if (rate.signum() != 0) {
                row.set(amountField, total.multiply(rate).divide(HUNDRED, scale, RoundingMode.HALF_UP));
                rateSum = rateSum.add(rate);
                lastRateRow = row;
            }
        }
        if (lastRateRow != null && rateSum.compareTo(HUNDRED) == 0) {
            BigDecimal others = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                if (row != lastRateRow && row.getBigDecimal(rateField).signum() != 0) {
                    others = others.add(row.getBigDecimal(amountField));
                }
            }
            lastRateRow.set(amountField, total.subtract(others).setScale(scale, RoundingMode.HALF_UP));
        }
        for (DynamicObject row : rows) {
            row.set(context.getField("unremainamount"),
                    row.getBigDecimal(amountField).subtract(row.getBigDecimal(context.getField("remainamount"))));
        }
    }

    public static void calAmountPlanForView(CommonContext context, IFormView view) {
        calAmountPlanForDynamicObject(context, view.getModel().getDataEntity());
    }

    /**
     * With a condition on the bill, the plan rows are replaced by one row per condition row (item
     * name, rate, prepay flag, due date = biz time + days); then the amounts are recalculated.
     */
    public static void changeAmountConditionForDynamicObject(CommonContext context, DynamicObject bill) {
        String entryName = context.getField("entrynum");
        if (bill == null || entryName == null) {
            return;
        }
        DynamicObject condition = bill.getDynamicObject(context.getField("amountcondition"));
        if (condition != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(condition.getPkValue(),
                    condition.getDataEntityType().getName());
            if (stored != null) {
                condition = stored;
            }
            Date bizTime = bill.getDate(context.getField("biztime"));
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryName);
            rows.clear();
            for (DynamicObject conditionRow : condition.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = rows.addNew();
                row.set(context.getField("itemname"), conditionRow.get("itemname"));
                row.set(context.getField("rate"), conditionRow.getBigDecimal("rate"));
                row.set(context.getField("isprepay"), conditionRow.getBoolean("isprepay"));
                if (bizTime != null) {
                    Calendar due = Calendar.getInstance();
                    due.setTime(bizTime);
                    due.add(Calendar.DAY_OF_MONTH, conditionRow.getInt("days"));
                    row.set(context.getField("amountdate"), due.getTime());
                }
            }
        }
        calAmountPlanForDynamicObject(context, bill);
    }

    public static void changeAmountConditionForView(CommonContext context, IFormView view) {
        changeAmountConditionForDynamicObject(context, view.getModel().getDataEntity());
    }
}
