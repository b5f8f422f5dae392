// Stand-in for the host platform's query service over the in-memory EntityStore: flat rows of the
// selected fields ("a.b" follows references; "x as y" renames; a referenced object gives its id).
// Selecting a field of an entry ("billentry.qty") gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection(DynamicObjectType.of(entityName + "_query"), null);
        for (Map<String, Object> values : rows(entityName, selectFields, filters)) {
            DynamicObject row = result.addNew();
            values.forEach((name, value) -> {
                row.getDataEntityType().registerProperty(name);
                row.getValues().put(name, value);
            });
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * In this stub, algoKey and orderBy are ignored, so rows come back in store order. The
     * platform's query sorts the data set by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        List<Row> result = new ArrayList<>();
        for (Map<String, Object> values : rows(entityName, selectFields, filters)) {
            result.add(new Row(values));
        }
        return new DataSet(result);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.find(entityName, filters).isEmpty();
    }

    private static List<Map<String, Object>> rows(String entityName, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> result = new ArrayList<>();
        String[] fields = selectFields.split(",");
        for (DynamicObject obj : EntityStore.find(entityName, filters)) {
            String entry = null;
            for (String field : fields) {
                String path = field.trim().split("\\s+")[0];
                int dot = path.indexOf('.');
                if (dot > 0 && obj.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = path.substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(obj.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String field : fields) {
                    String[] parts = field.trim().split("\\s+");
                    if (parts[0].isEmpty()) {
                        continue;
                    }
                    String path = parts[0];
                    String alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2] : path;
                    Object value = entry != null && path.startsWith(entry + ".")
                            ? entryRow.get(path.substring(entry.length() + 1)) : obj.get(path);
                    values.put(alias, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(values);
            }
        }
        return result;
    }
}
