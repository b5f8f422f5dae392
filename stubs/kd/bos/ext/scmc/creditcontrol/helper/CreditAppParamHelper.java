// Stand-in for the host platform's credit control parameter helper. Reads state entity
// "bos_app_param": the row whose app is "ccm", field usenewcreditctl (boolean).
package kd.bos.ext.scmc.creditcontrol.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CreditAppParamHelper {

    /** True when the credit app parameter switches the new credit control on. */
    public static boolean useNewCreditCtl() {
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("bos_app_param",
                new QFilter("app", "=", "ccm").toArray());
        return param != null && param.getBoolean("usenewcreditctl");
    }
}
