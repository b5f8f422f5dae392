/*
 * Holds the quantity, price, tax, discount and amount values of one entry row, together with the
 * entity name and DynamicObject row given to the constructor. Each value starts at a default:
 * amounts and rates at zero, strings empty, isTax true and the three precisions at 10. Callers set
 * values through setters and read them through getters or as a map from convertMap. No method here
 * computes one value from another.
 */
package kd.scmc.sm.business.pojo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 金额明细
 */
@SdkDeprecated
public class AmountInfo {

    /**
     * Every BigDecimal field starts from this shared constant; BigDecimal is immutable, so the
     * sharing cannot carry a change between fields or instances.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * entryInfo and entityName are package-private and have no setters, so outside this package
     * they are fixed by the constructor.
     */
    DynamicObject entryInfo;
    String entityName;

    /**
     * 含税价
     */
    private boolean isTax = true;
    private BigDecimal qty = ZERO;
    private BigDecimal price = ZERO;
    private BigDecimal priceAndTax =ZERO;
    private BigDecimal taxRate = ZERO ;
    private String discountType = "";
    private BigDecimal discountRate = ZERO ;

    /**
     * The precisions default to 10 and are stored as given, with no range check; no method here
     * rounds by them.
     */
    private int settleAmtPrecision = 10;
    private int settlePricePrecision = 10;
    private int currencyAmtPrecision = 10;
    //本位币金额
    private BigDecimal exChangeRate = ZERO ;
    private BigDecimal amount = ZERO;
    private BigDecimal taxAmount = ZERO;
    //折扣额
    private BigDecimal discountAmount = ZERO;
    private BigDecimal amountAndTax = ZERO ;
    //交易币金额
    private BigDecimal curAmount = ZERO;
    private BigDecimal curTaxAmount = ZERO;
    private BigDecimal curAmountAndTax = ZERO;

    //汇率类型
    private String exchangeType = "";

    public AmountInfo(String entityName, DynamicObject entryInfo) {
        this.entryInfo = entryInfo;
        this.entityName = entityName;
    }

    /**
     * Returns a new map on each call, with lowercase keys. It leaves out the local-currency
     * amounts (cur*), exchangeType, the precisions, entityName and entryInfo.
     */
    public Map<String, Object> convertMap() {
        // Keys are the field names in lowercase, e.g. priceAndTax becomes "priceandtax" and
        // exChangeRate becomes "exchangerate"; values are the field objects themselves, so a field
        // set to null appears as a null value.
        Map<String, Object> amountMap = new HashMap<>();
        // The primitive isTax is autoboxed to a Boolean here.
        amountMap.put("istax", this.isTax);
        amountMap.put("exchangerate", this.exChangeRate);
        amountMap.put("qty", this.qty);
        amountMap.put("price", this.price);
        amountMap.put("priceandtax", this.priceAndTax);
        amountMap.put("taxrate", this.taxRate);
        amountMap.put("discounttype", this.discountType);
        amountMap.put("discountrate", this.discountRate);
        amountMap.put("discountamount", this.discountAmount);

        amountMap.put("amount", this.amount);
        amountMap.put("taxamount", this.taxAmount);
        amountMap.put("amountandtax", this.amountAndTax);
        return amountMap;
    }

    /**
     * Getters return the stored references; BigDecimal and String are immutable, so callers cannot
     * change a field through them.
     */
    public boolean isTax() {
        return isTax;
    }
    public BigDecimal getQty() {
        return qty;
    }
    public BigDecimal getPrice() {
        return price;
    }
    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }
    public BigDecimal getTaxRate() {
        return taxRate;
    }
    public String getDiscountType() {
        return discountType;
    }
    public BigDecimal getDiscountRate() {
        return discountRate;
    }
    public int getSettleAmtPrecision() {
        return settleAmtPrecision;
    }
    public int getSettlePricePrecision() {
        return settlePricePrecision;
    }
    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }
    public BigDecimal getExChangeRate() {
        return exChangeRate;
    }
    public BigDecimal getAmount() {
        return amount;
    }
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }
    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }
    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }
    public BigDecimal getCurAmount() {
        return curAmount;
    }
    public BigDecimal getCurTaxAmount() {
        return curTaxAmount;
    }
    public BigDecimal getCurAmountAndTax() {
        return curAmountAndTax;
    }

    /**
     * Setters store the argument as is, with no validation, so a null set here shows up in the
     * getters and in convertMap.
     */
    public void setTax(boolean tax) {
        isTax = tax;
    }
    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
    public void setPrice(BigDecimal price) {
        this.price = price;
    }
    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }
    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }
    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }
    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }
    public void setSettleAmtPrecision(int settleAmtPrecision) {
        this.settleAmtPrecision = settleAmtPrecision;
    }
    public void setSettlePricePrecision(int settlePricePrecision) {
        this.settlePricePrecision = settlePricePrecision;
    }
    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }
    public void setExChangeRate(BigDecimal exChangeRate) {
        this.exChangeRate = exChangeRate;
    }
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }
    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }
    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }
    public void setCurTaxAmount(BigDecimal curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }
    public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }

    public String getExchangeType() {
        return exchangeType;
    }
    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }
    /**
     * entityName and entryInfo are whatever the constructor received, including null.
     */
    public String getEntityName() {
        return entityName;
    }
    public DynamicObject getEntryInfo() {
        return entryInfo;
    }
}
