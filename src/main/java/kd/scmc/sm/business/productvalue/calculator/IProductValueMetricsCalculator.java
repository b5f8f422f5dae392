package kd.scmc.sm.business.productvalue.calculator;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 业务指标值计算器
 */
public interface IProductValueMetricsCalculator {

    /**
     * 计算方法
     * 
     * @return
     */
    Map<Object, BigDecimal> calculate();
}
