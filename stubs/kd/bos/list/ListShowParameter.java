// Stand-in for the host platform's list (F7) show parameter: its filter and custom parameters.
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

public class ListShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final Map<String, Object> customParams = new HashMap<>();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
