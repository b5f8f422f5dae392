/*
 * Converts quantities between units, prices whole bills, and checks operation permissions.
 * calculateAmount4WholeBill reads the head's tax flag, currencies and exchange rate, derives each
 * row's prices, discount, amounts and base-currency amounts, then writes the head totals. Values
 * go through the form model when one is given and straight onto the bill otherwise.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.scmc.sm.enums.DiscountTypeEnum;

/**
 * 单据模板帮助类：单位换算与舍入、整单金额计算、操作权限。
 * 单位换算经 msbd 的 BillQuantityHelper（bd_measureunitconv），权限取自 perm_userorg（见 OrgHelper）。
 */
public class BillTplHelper {

    /**
     * Tax rates are stored as percentages, and percentage discount rates are divided by this as
     * well.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 计量单位的舍入规则（precisionaccount：1 四舍五入，2 舍位，3 进位），返回 BigDecimal 的舍入方式
     */
    @SuppressWarnings("deprecation")
    public static int getRoundMode(DynamicObject unit) {
        // A null unit or any code other than "2" or "3" falls back to HALF_UP.
        String precisionAccount = unit == null ? null : unit.getString("precisionaccount");
        if ("2".equals(precisionAccount)) {
            return BigDecimal.ROUND_DOWN;
        }
        if ("3".equals(precisionAccount)) {
            return BigDecimal.ROUND_UP;
        }
        return BigDecimal.ROUND_HALF_UP;
    }

    /**
     * 按物料的单位换算关系把源单位数量换算为目标单位数量，按目标单位精度及舍入规则处理
     * （换算同 msbd 的单据数量换算：同一单位不变，没有换算关系时为0）
     * @param material 物料（主档），为空时取不分物料的换算关系
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject desUnit) {
        // A null material passes a null id to msbd.
        Long materialId = material == null ? null : material.getLong("id");
        return BillQuantityHelper.getDesQtyConv(materialId, srcUnit, qty, desUnit);
    }

    /**
     * 整单计算金额：按单价、数量、税率、折扣逐行正算金额、税额、价税合计、另一单价、折扣额及本位币金额，
     * 再汇总表头合计。含税单据以含税单价为准，否则以单价为准。
     * 金额按结算币别金额精度、单价按其单价精度、本位币按本位币金额精度（未设币别时10位）四舍五入。
     * @param model 不为空时经模型赋值，否则直接写到单据
     */
    public static void calculateAmount4WholeBill(DynamicObject bill, IDataModel model) {
        if (bill == null) {
            return;
        }
        // All precisions and rate settings are read once from the head and applied to every row.
        boolean isTax = bill.getBoolean("istax");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        int amtPrecision = getPrecision(settleCurrency, "amtprecision");
        int pricePrecision = getPrecision(settleCurrency, "priceprecision");
        int curAmtPrecision = getPrecision(bill.getDynamicObject("currency"), "amtprecision");
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        String exchangeType = bill.getString("exchangetype");

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        BigDecimal curTotalAmount = BigDecimal.ZERO;
        BigDecimal curTotalAllAmount = BigDecimal.ZERO;
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            BigDecimal qty = entry.getBigDecimal("qty");
            // The rate is turned into a fraction with 10 decimals, e.g. 13 becomes 0.13 and the
            // tax factor 1.13.
            BigDecimal taxRate = entry.getBigDecimal("taxrate").divide(HUNDRED, 10, RoundingMode.HALF_UP);
            BigDecimal taxFactor = BigDecimal.ONE.add(taxRate);
            String discountType = entry.getString("discounttype");
            BigDecimal discountRate = entry.getBigDecimal("discountrate");
            // 整行折扣额为含税金额
            BigDecimal fixedDiscount = entry.getBigDecimal("discountamount");
            BigDecimal price;
            BigDecimal priceAndTax;
            BigDecimal discountAmount;
            BigDecimal amount;
            BigDecimal taxAmount;
            BigDecimal amountAndTax;
            BigDecimal curAmount;
            BigDecimal curTaxAmount;
            BigDecimal curAmountAndTax;
            if (isTax) {
                priceAndTax = entry.getBigDecimal("priceandtax");
                // Tax-inclusive example: price and tax 113 at 13% gives price 113 ÷ 1.13 =
                // 100.0000 at price precision 4.
                price = priceAndTax.divide(taxFactor, pricePrecision, RoundingMode.HALF_UP);
                discountAmount = getDiscount(discountType, discountRate, priceAndTax, qty, fixedDiscount)
                        .setScale(amtPrecision, RoundingMode.HALF_UP);
                // With qty 2 and no discount, amount and tax is 226.00.
                amountAndTax = priceAndTax.multiply(qty).subtract(discountAmount)
                        .setScale(amtPrecision, RoundingMode.HALF_UP);
                // Tax is taken back out of the total: 226 ÷ 1.13 × 0.13 = 26.00.
                taxAmount = amountAndTax.divide(taxFactor, 10, RoundingMode.HALF_UP).multiply(taxRate)
                        .setScale(amtPrecision, RoundingMode.HALF_UP);
                // Taking amount as the difference keeps amount plus tax equal to the total after
                // rounding: 226.00 − 26.00 = 200.00.
                amount = amountAndTax.subtract(taxAmount);
                curAmountAndTax = AmountCalcHelper.getCurAmountByRate(amountAndTax, exchangeRate, curAmtPrecision, exchangeType);
                curTaxAmount = AmountCalcHelper.getCurAmountByRate(taxAmount, exchangeRate, curAmtPrecision, exchangeType);
                // The base-currency amount is also a difference, so the three base-currency
                // figures add up exactly.
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                price = entry.getBigDecimal("price");
                // Tax-exclusive example: price 100 at 13% gives price and tax 113.0000.
                priceAndTax = price.multiply(taxFactor).setScale(pricePrecision, RoundingMode.HALF_UP);
                // 不含税折扣额，单位折扣额按不含税录入
                BigDecimal netDiscount = getDiscount(discountType, discountRate, price, qty,
                        fixedDiscount.divide(taxFactor, 10, RoundingMode.HALF_UP));
                // The discount field keeps the tax-inclusive figure: a fixed discount is stored as
                // entered, other types are grossed up from the net discount.
                discountAmount = DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) ? fixedDiscount
                        : netDiscount.multiply(taxFactor).setScale(amtPrecision, RoundingMode.HALF_UP);
                // With price 100, qty 2 and a fixed discount of 113 (net 100), amount is 200 − 100
                // = 100.00.
                amount = price.multiply(qty).subtract(netDiscount).setScale(amtPrecision, RoundingMode.HALF_UP);
                // Tax is computed on the rounded amount: 100.00 × 0.13 = 13.00, giving 113.00 in
                // total.
                taxAmount = amount.multiply(taxRate).setScale(amtPrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount);
                curAmount = AmountCalcHelper.getCurAmountByRate(amount, exchangeRate, curAmtPrecision, exchangeType);
                curTaxAmount = AmountCalcHelper.getCurAmountByRate(taxAmount, exchangeRate, curAmtPrecision, exchangeType);
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
            // Values are written in row order, and i is also the model row index, so rows must
            // match the model's row positions.
            setEntryValue(entry, model, i, "price", price);
            setEntryValue(entry, model, i, "priceandtax", priceAndTax);
            setEntryValue(entry, model, i, "discountamount", discountAmount);
            setEntryValue(entry, model, i, "amount", amount);
            setEntryValue(entry, model, i, "taxamount", taxAmount);
            setEntryValue(entry, model, i, "amountandtax", amountAndTax);
            setEntryValue(entry, model, i, "curamount", curAmount);
            setEntryValue(entry, model, i, "curtaxamount", curTaxAmount);
            setEntryValue(entry, model, i, "curamountandtax", curAmountAndTax);
            // Totals add the already-rounded row figures, so they equal the sum of the displayed
            // row values.
            totalAmount = totalAmount.add(amount);
            totalTaxAmount = totalTaxAmount.add(taxAmount);
            totalAllAmount = totalAllAmount.add(amountAndTax);
            curTotalAmount = curTotalAmount.add(curAmount);
            curTotalAllAmount = curTotalAllAmount.add(curAmountAndTax);
        }
        setHeadValue(bill, model, "totalamount", totalAmount);
        setHeadValue(bill, model, "totaltaxamount", totalTaxAmount);
        setHeadValue(bill, model, "totalallamount", totalAllAmount);
        setHeadValue(bill, model, "curtotalamount", curTotalAmount);
        setHeadValue(bill, model, "curtotalallamount", curTotalAllAmount);
    }

    /**
     * 下推生成的单据（数量已按目标单据调整）按单价重算各行金额及表头合计
     */
    public static void processAmount4BotpConvert(DynamicObject bill) {
        // A null model makes the recalculation write straight onto the bill.
        calculateAmount4WholeBill(bill, null);
    }

    /**
     * 当前用户在该组织下是否有该应用、单据的该操作权限（perm_userorg 中应用、单据、操作为空表示不限）
     */
    public static boolean checkPermission(String opKey, DynamicObject org, String appId, String entityName) {
        // A missing org means no permission.
        if (org == null) {
            return false;
        }
        for (DynamicObject perm : OrgHelper.getUserPerms()) {
            // The first permission row matching the org id and all three filters grants the
            // operation.
            if (perm.getLong("org") == org.getLong("id") && OrgHelper.matches(perm, "app", appId)
                    && OrgHelper.matches(perm, "entity", entityName) && OrgHelper.matches(perm, "opkey", opKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 折扣额：折扣率为百分比，单位折扣额乘数量，整行折扣额取给定值，其他为0
     */
    private static BigDecimal getDiscount(String discountType, BigDecimal discountRate, BigDecimal unitPrice,
            BigDecimal qty, BigDecimal fixedDiscount) {
        if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
            // Percentage discount: 100 × 2 × 10 ÷ 100 = 20, kept at 10 decimals for the caller to
            // round.
            return unitPrice.multiply(qty).multiply(discountRate).divide(HUNDRED, 10, RoundingMode.HALF_UP);
        }
        if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
            // A unit discount is taken per unit, so it is multiplied by quantity.
            return discountRate.multiply(qty);
        }
        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
            return fixedDiscount;
        }
        return BigDecimal.ZERO;
    }

    private static int getPrecision(DynamicObject currency, String precisionField) {
        // With no currency, 10 decimals are used.
        return currency == null ? 10 : currency.getInt(precisionField);
    }

    private static void setEntryValue(DynamicObject entry, IDataModel model, int row, String field, Object value) {
        // The row index matters only on the model path; direct writes use the entry object itself.
        if (model != null) {
            model.setValue(field, value, row);
        } else {
            entry.set(field, value);
        }
    }

    private static void setHeadValue(DynamicObject bill, IDataModel model, String field, Object value) {
        if (model != null) {
            model.setValue(field, value);
        } else {
            bill.set(field, value);
        }
    }
}
