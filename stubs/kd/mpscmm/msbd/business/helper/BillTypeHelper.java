// Stand-in for the shared supply-chain base module's bill type helper. Reads state entity
// "bos_billtype": billformid (the entity the bill type is for), isdefault.
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillTypeHelper {

    /** The bill type marked default for the entity, or null. */
    public static DynamicObject getDefaultBillTypeObject(String entityName) {
        QFilter filter = new QFilter("billformid", "=", entityName).and("isdefault", "=", Boolean.TRUE);
        return BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", filter.toArray());
    }
}
