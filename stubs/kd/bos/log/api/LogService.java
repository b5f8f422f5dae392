// Stand-in for the host platform's operation log service (plain implementation). Writes state
// entity "bos_log": userid, bizappid, bizobjid, orgid, optime, clienttype, clientip, opname,
// opdescription.
package kd.bos.log.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogService implements ILogService {

    @Override
    public void addBatchLog(List<AppLogInfo> logs) {
        DynamicObject[] rows = new DynamicObject[logs.size()];
        for (int i = 0; i < rows.length; i++) {
            AppLogInfo log = logs.get(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_log");
            row.set("userid", log.getUserID());
            row.set("bizappid", log.getBizAppID());
            row.set("bizobjid", log.getBizObjID());
            row.set("orgid", log.getOrgID());
            row.set("optime", log.getOpTime());
            row.set("clienttype", log.getClientType());
            row.set("clientip", log.getClientIP());
            row.set("opname", log.getOpName());
            row.set("opdescription", log.getOpDescription());
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
    }
}
