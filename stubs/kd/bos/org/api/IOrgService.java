// Stand-in for the host platform's org service.
package kd.bos.org.api;

import java.util.List;
import java.util.Map;

import kd.bos.org.model.OrgTreeParam;

public interface IOrgService {
    List<Map<String, Object>> getTreeChildrenMap(OrgTreeParam param);
}
