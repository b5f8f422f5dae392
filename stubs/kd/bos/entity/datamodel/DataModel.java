// Stand-in for the host platform's form data model (plain implementation over one bill). An entry
// field is found in the bill's entry whose rows have it ("billentry" when none does). A number set
// on a field that holds a referenced object in some row becomes the stored object of that entity
// with this id; a Long id set on a field that holds no object yet becomes the stored object with
// this id, since ids are unique across entities (a number that no object has stays a number).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;

public class DataModel implements IDataModel {
    private final DynamicObject bill;

    public DataModel(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public Object getValue(String key) {
        return bill.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return entry(key).get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        bill.set(key, resolve(value, bill.get(key)));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObjectCollection rows = entry(key);
        Object sample = null;
        for (DynamicObject row : rows) {
            if (row.get(key) instanceof DynamicObject) {
                sample = row.get(key);
            }
        }
        rows.get(rowIndex).set(key, resolve(value, sample));
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey).size();
    }

    /** No change events are raised here, so there is nothing to hold back. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public void clearNoDataRow() {
        for (Object value : bill.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).removeIf(DataModel::isNoDataRow);
            }
        }
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) bill.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    private DynamicObjectCollection entry(String key) {
        for (Map.Entry<String, Object> e : bill.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) e.getValue()).getDynamicObjectType().findProperty(key) != null) {
                return (DynamicObjectCollection) e.getValue();
            }
        }
        return bill.getDynamicObjectCollection("billentry");
    }

    private static Object resolve(Object value, Object sample) {
        if (value instanceof Number && sample instanceof DynamicObject) {
            return BusinessDataServiceHelper.loadSingle(value, ((DynamicObject) sample).getDataEntityType().getName());
        }
        if (value instanceof Long && sample == null) {
            DynamicObject stored = EntityStore.findAnyById(value);
            return stored == null ? value : stored;
        }
        return value;
    }

    private static boolean isNoDataRow(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getKey().equals("id") || e.getKey().equals("seq") ? null : e.getValue();
            boolean empty = v == null || "".equals(v) || Boolean.FALSE.equals(v)
                    || (v instanceof Number && new BigDecimal(v.toString()).signum() == 0)
                    || (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty());
            if (!empty) {
                return false;
            }
        }
        return true;
    }
}
