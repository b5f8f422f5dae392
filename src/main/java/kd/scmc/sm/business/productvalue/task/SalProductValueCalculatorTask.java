/*
 * Scheduled job that computes the sales metrics listed below for every pending period and uploads
 * the results to the indicator service. For each metric and each distinct period, it builds a
 * calculator through the factory, passing one per-thread OrgCache that all calculators and the
 * upload step share. It then pushes one row per organization plus an "ALL" root row, retrying on
 * failure. Periods that were pushed are cleared from the pending range, and the schedule is
 * disabled only when every push and every clear succeeded. A calculation exception aborts the
 * whole run, but the finally block still releases the cache.
 */
package kd.scmc.sm.business.productvalue.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bd.gbs.core.common.args.IndicatBizOrgArgs;
import kd.bd.gbs.servicehelper.indicat.IndicatBizServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.scmc.sm.business.productvalue.calculator.IProductValueMetricsCalculator;
import kd.scmc.sm.business.productvalue.factory.MetricsCalculatorFactory;
import kd.scmc.sm.business.productvalue.pojo.OrgCache;

/**
 * @Title : SalProductValueCalculatorTask
 * @Description :BOS定时任务
 */
public class SalProductValueCalculatorTask extends AbstractTask {

    /**
     * 日志记录器
     */
    private static final Log logger = LogFactory.getLog(SalProductValueCalculatorTask.class);

    /**
     * 销售指标编码
     */
    private static final String[] metricNumbers = new String[]{
            "sd_sale_delivery_y",
            "sd_sale_delivery_m",
            "sd_sale_closetime_y",
            "sd_sale_closetime_m",
            "docs_add_saleorder_y",
            "docs_add_saleorder_m",
            "approval_timeliness_saleorder_y",
            "approval_timeliness_saleorder_m",
            "docs_cr_saleorder_y",
            "docs_cr_saleorder_m",
            "docs_timeliness_sq_saleorder_y",
            "docs_timeliness_sq_saleorder_m",
            "docs_timeliness_saleorder_y",
            "docs_timeliness_saleorder_m",
            "docs_timeliness_suptime_saleorder_y",
            "docs_timeliness_suptime_saleorder_m",
    };


    /**
     * The push loop runs from 0 to MAX_RETRIES inclusive, so it makes up to four attempts; the
     * clear loop stops below it, so it makes up to three.
     */
    private static final int MAX_RETRIES = 3;


    /**
     * Organization argument used for the summary row, whose value comes from the "ALL" key of a
     * calculator result.
     */
    private static final IndicatBizOrgArgs rootOrgArgs = new IndicatBizOrgArgs("ALL", "ALL", Boolean.TRUE);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        logger.info("SalProductValueCalculatorTaskExecute begin====");

        // 获取指标的期间范围  key:指标编码  value：计算期间数组
        Map<String, String[]> metricPeriodMap = IndicatBizServiceHelper.getIndicatPeriodRange(metricNumbers);

        // Returning here happens before the cache is created, and it leaves the schedule enabled.
        if (metricPeriodMap == null || metricPeriodMap.isEmpty()) {
            return;
        }
        // 组织缓存
        OrgCache orgCache = OrgCache.get();
        try {
            // 用来标记是否可以停用定时任务
            boolean allSuccess = true;
            // allSuccess starts true and is only ever set to false, so one failed push or clear
            // for any metric keeps the schedule running.
            for (Map.Entry<String, String[]> entry : metricPeriodMap.entrySet()) {
                String metricNumber = entry.getKey();
                String[] periodArr = entry.getValue();
                // 使用set因为可能有重复元素
                Set<String> periodSet = new HashSet<>(Arrays.asList(periodArr));
                // 存放成功处理的期间
                List<String> successPeriodList = new ArrayList<>();
                for (String period : periodSet) {
                    try {
                        // 创建相应指标的计算器
                        IProductValueMetricsCalculator calculator = MetricsCalculatorFactory.getMetricsCalculator(metricNumber, period, orgCache);
                        // 结果集
                        Map<Object, BigDecimal> resultMap = calculator.calculate();
                        // A null or empty result is replaced by a single "ALL" entry of zero, so a
                        // zero root row is still uploaded and the period can be cleared.
                        if (resultMap == null || resultMap.isEmpty()) {
                            resultMap = new HashMap<>();
                            logger.info("指标编码{}，期间{}没有数据", metricNumber, period);
                            resultMap.put("ALL", BigDecimal.ZERO);
                        }

                        // 构建数据并上报
                        if (buildDataAndUpload(resultMap, metricNumber, period, orgCache)) {
                            successPeriodList.add(period);
                        } else {
                            // 只要有一个失败就标记
                            allSuccess = false;
                        }
                    } catch (Exception e) {
                        logger.error("指标计算异常,指标编码{},计算期间{},异常信息{}", metricNumber, period, e);
                        // Rethrowing ends the whole run: later metrics are skipped, and periods
                        // already pushed for this metric are not cleared, because clearing happens
                        // only after the loop.
                        throw e;
                    }
                }
                // Only the periods that were pushed are cleared; failed ones stay pending.
                if (!successPeriodList.isEmpty()) {
                    // 清除对应指标的期间范围
                    if (!cleanIndicatPeriodRange(metricNumber, successPeriodList.toArray(new String[0]))) {
                        allSuccess = false;
                    }
                }
            }
            if (allSuccess) {
                // Disables the schedule for every listed metric number, including any that the
                // period map did not contain.
                IndicatBizServiceHelper.disableSchedule(metricNumbers);
            }
        } finally {
            // 清理当前线程的ThreadLocal缓存，避免线程复用时数据残留
            orgCache.close();
        }
        logger.info("SalProductValueCalculatorTaskExecute end====");
    }

    /**
     * 构建数据并上报
     *
     * @param indicatDataMap 计算结果
     * @param number         指标编码
     * @param period         计算期间
     * @param orgCache       组织缓存
     * @return boolean 上报结果
     */
    private boolean buildDataAndUpload(Map<Object, BigDecimal> indicatDataMap, String number, String period, OrgCache orgCache) {
        // An empty map returns false without pushing, but execute never passes one, because it
        // substitutes the "ALL" entry.
        boolean pushSuccess = false;
        // 接口调用数据
        if (!indicatDataMap.isEmpty()) {
            // 将数据上报到指标库
            Set<Object> initOrgIdSet = indicatDataMap.keySet();

            // 过滤出 Long 类型的元素，并转换为 Long 集合
            Set<Long> orgIdSet = initOrgIdSet.stream()
                    .filter(Objects::nonNull)
                    .filter(id -> id instanceof Long)
                    .map(id -> (Long) id)
                    .collect(Collectors.toSet());

            // Ids not found in bos_org are missing from initMap, so their values are silently left
            // out of the upload.
            Map<Long, IndicatBizOrgArgs> initMap = orgCache.getBizOrgArgsFromCache(new ArrayList<>(orgIdSet));

            List<IndicatBizArgs> indicatBizArgsList = initMap.entrySet().stream()
                    .map(entry -> {
                        Long id = entry.getKey();
                        BigDecimal value = indicatDataMap.get(id);
                        // toPlainString avoids exponent notation; for example, 1E+3 is sent as
                        // "1000".
                        String valueStr = value != null ? value.toPlainString() : "0"; // 如果值为空，使用0代替
                        return new IndicatBizArgs(number, period, entry.getValue(), valueStr);
                    })
                    .collect(Collectors.toList());
            // The root value is read as given and is not summed from the organization rows:
            // results {101L: 5, 102L: 3} without an "ALL" key upload a root value of "0".
            BigDecimal rootValue = indicatDataMap.getOrDefault("ALL", BigDecimal.ZERO);
            indicatBizArgsList.add(new IndicatBizArgs(number, period, rootOrgArgs, rootValue.toPlainString()));


            pushSuccess = pushIndicatData(indicatBizArgsList, number, period);
        }
        return pushSuccess;
    }

    /**
     * 推送指标数据
     *
     * @param indicatBizArgsList 参数
     * @param number             指标编码
     * @param period             计算期间
     * @return boolean
     */
    private boolean pushIndicatData(List<IndicatBizArgs> indicatBizArgsList, String number, String period) {
        // 推送结果
        if (indicatBizArgsList == null || indicatBizArgsList.isEmpty()) {
            // Calls from buildDataAndUpload always include the root row, so this branch is only
            // reached for other callers.
            return false;
        }

        // 推送指标数据 失败重试max_retries次
        for (int i = 0; i <= MAX_RETRIES; i++) {
            try {
                if (IndicatBizServiceHelper.pushIndicatData(indicatBizArgsList)) {
                    return true;
                }
            } catch (Exception e) {
                logger.error("指标编码{}，期间{}数据推送第{}次失败，失败原因{}", number, period, i + 1, e);
            }
        }
        logger.error("推送指标数据重试{}次后仍然失败，指标编码{}，期间{}", MAX_RETRIES, number, period);
        return false;
    }

    /**
     * 清除指标期间范围数据
     *
     * @param number  指标编码
     * @param periods 期间
     * @return boolean
     */
    private boolean cleanIndicatPeriodRange(String number, String[] periods) {
        // A null or empty argument counts as a failure, which keeps allSuccess false in execute.
        if (number == null || periods == null || periods.length == 0) {
            return false;
        }

        // The service takes a map, so only this one metric and its pushed periods are sent for
        // clearing.
        Map<String, String[]> indicatPeriodMap = new HashMap<>();
        indicatPeriodMap.put(number, periods);
        // Up to MAX_RETRIES attempts in total, one fewer than the push loop allows.
        for (int i = 0; i < MAX_RETRIES; i++) {
            try {
                if (IndicatBizServiceHelper.cleanIndicatPeriodRange(indicatPeriodMap)) {
                    return true;
                }
            } catch (Exception e) {
                logger.error("清除指标期间范围数据第{}次失败，指标编码{}，期间{}，失败原因：{}", i + 1, number, periods, e);
            }
        }
        logger.error("清除指标期间范围数据重试{}次后仍然失败，指标编码{}，期间{}", MAX_RETRIES, number, periods);
        return false;
    }
}
