// Stand-in for the host platform's parameter service. Reads state entity "bos_app_param": app (app
// id), org (bos_org object or id), the parameter keys as fields; and, for bill type parameters, the
// entity named by the parameter form id (e.g. "sm_salorder_param"): billtype (object or id), the
// parameter keys as fields.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {

    /** The value of one app parameter of the app and org, or null when none is stored. */
    public static Object loadAppParameterFromCache(AppParam appParam, String fieldKey) {
        QFilter filter = new QFilter("app", "=", appParam.getAppId()).and("org", "=", appParam.getOrgId());
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("bos_app_param", filter.toArray());
        return param == null ? null : param.get(fieldKey);
    }

    /** The stored parameter object of the bill type, or null. */
    public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        return BusinessDataServiceHelper.loadSingleFromCache(paramFormId,
                new QFilter("billtype", "=", billTypeId).toArray());
    }
}
