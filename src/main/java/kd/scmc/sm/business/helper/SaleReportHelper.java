/*
 * Builds the base data filter for materials ("bd_material") under a given sales organization, as a
 * one-element list.
 */
package kd.scmc.sm.business.helper;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Description: 与销售报告有相关业务的辅助类<br>
 */
@SdkDeprecated
public class SaleReportHelper {
    /**
     * 取物料基础资料的过滤条件
     * @param orgID，销售组织
     * @return：物料的脏数据过滤条件
     */
    public static List<QFilter> getMaterialFilter(Long orgID) {
        QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgID);// 取得物料，在某组织下的脏数据过滤条件
        // Collections.singletonList is immutable, so callers cannot add filters to it.
        return Collections.singletonList(qFilter);
    }
}
