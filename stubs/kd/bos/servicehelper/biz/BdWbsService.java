// Stand-in for the host platform's WBS micro-service. Reads state entities "bd_project": number,
// name; "bd_wbs": number, name, project (bd_project object or id).
package kd.bos.servicehelper.biz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BdWbsService {

    /**
     * The WBS rows of a project (by project number) or with a WBS number, or both.
     * Gives {success, errorMsg, data: [{projectId, projectNumber, projectName, wbsId, wbsNumber, wbsName}]};
     * an unknown project, or neither number, is an error.
     */
    public static Map<String, Object> queryBdWbs(String projectNumber, String wbsNumber, Object unused1,
            Object unused2, Object unused3) {
        Map<String, Object> result = new HashMap<>();
        List<QFilter> filters = new ArrayList<>();
        if (projectNumber != null) {
            DynamicObject project = BusinessDataServiceHelper.loadSingle("bd_project", "id",
                    new QFilter("number", "=", projectNumber).toArray());
            if (project == null) {
                return error(result, "Project " + projectNumber + " does not exist.");
            }
            filters.add(new QFilter("project", "=", project.getPkValue()));
        }
        if (wbsNumber != null) {
            filters.add(new QFilter("number", "=", wbsNumber));
        }
        if (filters.isEmpty()) {
            return error(result, "A project number or a WBS number is required.");
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject wbs : BusinessDataServiceHelper.load("bd_wbs", "", filters.toArray(new QFilter[0]))) {
            DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(wbs.getLong("project"), "bd_project");
            Map<String, Object> row = new HashMap<>();
            row.put("projectId", wbs.getLong("project"));
            row.put("projectNumber", project == null ? null : project.getString("number"));
            row.put("projectName", project == null ? null : project.getString("name"));
            row.put("wbsId", wbs.getLong("id"));
            row.put("wbsNumber", wbs.getString("number"));
            row.put("wbsName", wbs.getString("name"));
            data.add(row);
        }
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    private static Map<String, Object> error(Map<String, Object> result, String message) {
        result.put("success", false);
        result.put("errorMsg", message);
        return result;
    }
}
