// Stand-in for the shared supply-chain base module's amount plan validator: its validation settings
// are the amount plan field mapping (AmountPlanContextHelper.getFieldMapping); a bill with plan rows
// fails when the rows' rates (if any is set) do not add up to 100% or their amounts to the bill total.
package kd.mpscmm.msbd.opplugin;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.AbstractValidator;

public class AmountPlanValidator extends AbstractValidator {

    @Override
    public void validate() {
        Map<String, Object> mapping = getValidation();
        if (mapping == null || mapping.get("entrynum") == null) {
            return;
        }
        for (DynamicObject bill : getDataEntities()) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection((String) mapping.get("entrynum"));
            if (rows.isEmpty()) {
                continue;
            }
            BigDecimal rateSum = BigDecimal.ZERO;
            BigDecimal amountSum = BigDecimal.ZERO;
            boolean hasRate = false;
            for (DynamicObject row : rows) {
                BigDecimal rate = row.getBigDecimal((String) mapping.get("rate"));
                hasRate = hasRate || rate.signum() != 0;
                rateSum = rateSum.add(rate);
                amountSum = amountSum.add(row.getBigDecimal((String) mapping.get("amount")));
            }
            String billNo = bill.getString("billno");
            if (hasRate && rateSum.compareTo(new BigDecimal(100)) != 0) {
                addErrorMessage(bill, String.format("%s: the plan rates add up to %s%%, not 100%%.", billNo,
                        rateSum.stripTrailingZeros().toPlainString()));
            }
            BigDecimal total = bill.getBigDecimal((String) mapping.get("totalallamount"));
            if (amountSum.compareTo(total) != 0) {
                addErrorMessage(bill, String.format("%s: the plan amounts add up to %s, not the bill total %s.",
                        billNo, amountSum.toPlainString(), total.toPlainString()));
            }
        }
    }
}
