/*
 * A plain serializable value that holds a start and an end LocalDateTime, set once by the
 * two-argument constructor and then only read.
 */
package kd.scmc.sm.business.productvalue.pojo;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * @Title : DateRange
 * @Description : 时间范围
 */
public class DateRange implements Serializable {

    private static final long serialVersionUID = 7881584929440648760L;
    /**
     * 开始时间
     */
    private LocalDateTime startDate;
    /**
     * 结束时间
     */
    private LocalDateTime endDate;

    public LocalDateTime getEndDate() {
        return this.endDate;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    /**
     * Neither argument is checked, so either bound may be null and the end may fall before the
     * start.
     */
    public DateRange(LocalDateTime startDate, LocalDateTime endDate) {
        super();
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public DateRange() {
    }
}
