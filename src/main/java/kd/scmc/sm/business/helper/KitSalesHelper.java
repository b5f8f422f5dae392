/*
 * Reports whether kit sales are switched on by reading one cached msbd_dbparam row.
 */
package kd.scmc.sm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 套件销售帮助类
 */
public class KitSalesHelper {

    /**
     * 是否启用套件销售：读取 msbd_dbparam 中 key 为 kitsale 的参数值，未设置时不启用
     */
    public static boolean isKitSale() {
        QFilter qFilter = new QFilter("key", "=", "kitsale");
        DynamicObject dbParam = BusinessDataServiceHelper.loadSingleFromCache("msbd_dbparam", qFilter.toArray());
        // A missing row counts as off, so the null check comes before the value is read.
        return dbParam != null && dbParam.getBoolean("value");
    }
}
