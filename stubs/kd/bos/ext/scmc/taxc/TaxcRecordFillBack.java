// Stand-in for the tax service extension's fill-back record: the recalculated row values (by row
// index) and bill totals a bill hands back to the tax service. Getters are how the host reads it.
package kd.bos.ext.scmc.taxc;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxcRecordFillBack {
    private Map<Integer, BigDecimal> taxAmount;
    private Map<Integer, DynamicObject> taxRateId;
    private Map<Integer, BigDecimal> taxRate;
    private Map<Integer, BigDecimal> curTaxAmount;
    private Map<Integer, BigDecimal> discountAmount;
    private Map<Integer, BigDecimal> amountAndTax;
    private Map<Integer, BigDecimal> curAmountAndTax;
    private Map<Integer, BigDecimal> priceAndTax;
    private BigDecimal totalTaxAmount;
    private BigDecimal totalAllAmount;
    private BigDecimal curTotalAllAmount;

    public Map<Integer, BigDecimal> getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(Map<Integer, BigDecimal> taxAmount) {
        this.taxAmount = taxAmount;
    }

    public Map<Integer, DynamicObject> getTaxRateId() {
        return taxRateId;
    }

    public void setTaxRateId(Map<Integer, DynamicObject> taxRateId) {
        this.taxRateId = taxRateId;
    }

    public Map<Integer, BigDecimal> getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(Map<Integer, BigDecimal> taxRate) {
        this.taxRate = taxRate;
    }

    public Map<Integer, BigDecimal> getCurTaxAmount() {
        return curTaxAmount;
    }

    public void setCurTaxAmount(Map<Integer, BigDecimal> curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }

    public Map<Integer, BigDecimal> getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(Map<Integer, BigDecimal> discountAmount) {
        this.discountAmount = discountAmount;
    }

    public Map<Integer, BigDecimal> getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(Map<Integer, BigDecimal> amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public Map<Integer, BigDecimal> getCurAmountAndTax() {
        return curAmountAndTax;
    }

    public void setCurAmountAndTax(Map<Integer, BigDecimal> curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }

    public Map<Integer, BigDecimal> getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(Map<Integer, BigDecimal> priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAllAmount() {
        return totalAllAmount;
    }

    public void setTotalAllAmount(BigDecimal totalAllAmount) {
        this.totalAllAmount = totalAllAmount;
    }

    public BigDecimal getCurTotalAllAmount() {
        return curTotalAllAmount;
    }

    public void setCurTotalAllAmount(BigDecimal curTotalAllAmount) {
        this.curTotalAllAmount = curTotalAllAmount;
    }
}
