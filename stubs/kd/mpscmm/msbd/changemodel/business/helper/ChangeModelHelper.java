// Stand-in for the shared supply-chain base module's change model helper. Reads state entity
// "msbd_changemodel": xbillentity (the change bill's entity), isrowcancel (rows are cancelled, not deleted).
package kd.mpscmm.msbd.changemodel.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ChangeModelHelper {

    /** Whether the change model of the change bill entity cancels rows; null when it has none. */
    public static Boolean isRowCancel(String xBillEntity) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("msbd_changemodel",
                new QFilter("xbillentity", "=", xBillEntity).toArray());
        return model == null ? null : model.getBoolean("isrowcancel");
    }
}
