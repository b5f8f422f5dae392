/*
 * A plain holder for one stair-price row: a quantity range start and end with the price for that
 * range.
 */
package kd.scmc.pms.business.helper;

import java.math.BigDecimal;

/**
 * 阶梯价格分录行：序号、阶梯数量(从)、阶梯数量(至)、阶梯价格
 */
public class SalStairEntry {

    /**
     * The sequence number can only be set here; no getter reads it.
     */
    private int seq;
    private BigDecimal stairqtystart;
    private BigDecimal stairqtyend;
    private BigDecimal stairprice;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public BigDecimal getStairqtystart() {
        return stairqtystart;
    }

    public void setStairqtystart(BigDecimal stairqtystart) {
        this.stairqtystart = stairqtystart;
    }

    public BigDecimal getStairqtyend() {
        return stairqtyend;
    }

    public void setStairqtyend(BigDecimal stairqtyend) {
        this.stairqtyend = stairqtyend;
    }

    public BigDecimal getStairprice() {
        return stairprice;
    }

    public void setStairprice(BigDecimal stairprice) {
        this.stairprice = stairprice;
    }
}
