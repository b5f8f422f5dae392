// Stand-in for the host platform's form data model: reads and writes the fields of the bill on a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    /** A head field. */
    Object getValue(String key);

    /** A field of entry row rowIndex (of the entry holding the field). */
    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    int getEntryRowCount(String entryKey);

    void beginInit();

    void endInit();

    /** Removes the entry rows that hold no data. */
    void clearNoDataRow();

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();
}
