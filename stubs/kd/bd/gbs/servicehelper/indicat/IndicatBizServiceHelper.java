// Stand-in for the indicator service. Reads and writes state entities "gbs_indicat_period": number
// (metric number), period (a period still to calculate); "gbs_indicat_data": number, period,
// orgnumber, orgname, isroot, value (text); "gbs_indicat_schedule": number, enable.
package kd.bd.gbs.servicehelper.indicat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.gbs.core.common.args.IndicatBizArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IndicatBizServiceHelper {

    /** The pending periods of each metric that has any. */
    public static Map<String, String[]> getIndicatPeriodRange(String[] numbers) {
        Map<String, List<String>> periods = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("gbs_indicat_period", "number,period",
                new QFilter("number", "in", numbers).toArray())) {
            periods.computeIfAbsent(row.getString("number"), k -> new ArrayList<>()).add(row.getString("period"));
        }
        Map<String, String[]> result = new LinkedHashMap<>();
        periods.forEach((number, list) -> result.put(number, list.toArray(new String[0])));
        return result;
    }

    /**
     * Stores the values; a value of the same metric, period and org replaces the stored one. Stores
     * nothing and returns false when a value lacks its metric number, period or org number.
     */
    public static boolean pushIndicatData(List<IndicatBizArgs> args) {
        for (IndicatBizArgs arg : args) {
            if (isBlank(arg.getNumber()) || isBlank(arg.getPeriod()) || arg.getOrg() == null
                    || isBlank(arg.getOrg().getNumber())) {
                return false;
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (IndicatBizArgs arg : args) {
            QFilter same = new QFilter("number", "=", arg.getNumber()).and("period", "=", arg.getPeriod())
                    .and("orgnumber", "=", arg.getOrg().getNumber());
            DynamicObject row = BusinessDataServiceHelper.loadSingle("gbs_indicat_data", "", same.toArray());
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("gbs_indicat_data");
            }
            row.set("number", arg.getNumber());
            row.set("period", arg.getPeriod());
            row.set("orgnumber", arg.getOrg().getNumber());
            row.set("orgname", arg.getOrg().getName());
            row.set("isroot", Boolean.TRUE.equals(arg.getOrg().getRoot()));
            row.set("value", arg.getValue());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return true;
    }

    /** Removes the given pending periods of each metric. */
    public static boolean cleanIndicatPeriodRange(Map<String, String[]> periods) {
        for (Map.Entry<String, String[]> e : periods.entrySet()) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : BusinessDataServiceHelper.load("gbs_indicat_period", "id",
                    new QFilter("number", "=", e.getKey()).and("period", "in", e.getValue()).toArray())) {
                ids.add(row.getPkValue());
            }
            EntityStore.delete("gbs_indicat_period", ids.toArray());
        }
        return true;
    }

    /** Marks the schedule of each metric disabled. */
    public static void disableSchedule(String[] numbers) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String number : numbers) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("gbs_indicat_schedule", "",
                    new QFilter("number", "=", number).toArray());
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("gbs_indicat_schedule");
                row.set("number", number);
            }
            row.set("enable", false);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
