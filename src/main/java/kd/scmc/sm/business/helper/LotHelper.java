/*
 * Reports whether the lot master file is in use, from one cached msbd_dbparam row keyed by
 * uselotmainfile.
 */
package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 批号帮助类
 */
public class LotHelper {

    /**
     * 是否启用批号主档：读取 msbd_dbparam 中 key 为 uselotmainfile 的参数值，未设置时不启用
     */
    public static boolean isUseLotMainFile() {
        QFilter qFilter = new QFilter("key", "=", "uselotmainfile");
        DynamicObject dbParam = BusinessDataServiceHelper.loadSingleFromCache("msbd_dbparam", qFilter.toArray());
        // With no such row the answer is false rather than a failed read.
        return dbParam != null && dbParam.getBoolean("value");
    }
}
