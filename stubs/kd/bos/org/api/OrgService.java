// Stand-in for the host platform's org service (plain implementation). Reads state entity
// "bos_org": id, number, name, parent (the parent org, object or id), orgfunctions
// (comma-separated view type codes).
package kd.bos.org.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgService implements IOrgService {

    /** {"id", "number", "name"} of every org below the given org (all levels) that has the view type. */
    @Override
    public List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param) {
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,number,name,parent,orgfunctions", null);
        List<Long> below = new ArrayList<>();
        below.add(param.getId());
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < below.size(); i++) {
            for (DynamicObject org : orgs) {
                Long id = org.getLong("id");
                if (org.getLong("parent") == below.get(i) && !below.contains(id)) {
                    below.add(id);
                    String functions = org.getString("orgfunctions");
                    if (functions != null && Arrays.asList(functions.trim().split("\\s*,\\s*")).contains(param.getOrgViewNumber())) {
                        Map<String, Object> child = new HashMap<>();
                        child.put("id", id);
                        child.put("number", org.getString("number"));
                        child.put("name", org.getString("name"));
                        result.add(child);
                    }
                }
            }
        }
        return result;
    }
}
