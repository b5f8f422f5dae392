/*
 * A serializable holder for a source organization id, a target id, a measure and a total measure,
 * with a no-argument constructor and a getter and setter for each field.
 */
package kd.scmc.sm.business.productvalue.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

public class OrgMetricValue implements Serializable {
    private static final long serialVersionUID = -1124388342311152473L;
    private Long sourceOrgId;
    private Long targetId;
    private BigDecimal measure;
    /**
     * No field is initialized, so each stays null until its setter is called.
     */
    private BigDecimal totalMeasure;

    public OrgMetricValue() {
    }

    public Long getSourceOrgId() {
        return this.sourceOrgId;
    }

    public void setSourceOrgId(Long sourceOrgId) {
        this.sourceOrgId = sourceOrgId;
    }

    public Long getTargetId() {
        return this.targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public BigDecimal getMeasure() {
        return this.measure;
    }

    public void setMeasure(BigDecimal measure) {
        this.measure = measure;
    }

    public BigDecimal getTotalMeasure() {
        return this.totalMeasure;
    }

    public void setTotalMeasure(BigDecimal totalMeasure) {
        this.totalMeasure = totalMeasure;
    }
}
