// Stand-in for the host platform's form view (plain implementation): holds the data model, the
// page cache, and the enabled state set per field and row; the entity id is the model's entity name.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public class FormView implements IFormView {
    private final IDataModel model;
    private final IPageCache pageCache;
    private final Map<String, Boolean> enabled = new HashMap<>();

    public FormView(IDataModel model, IPageCache pageCache) {
        this.model = model;
        this.pageCache = pageCache;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    /** The enabled state last set for the field on the row, or null when never set. */
    public Boolean getEnable(String key, int rowIndex) {
        return enabled.get(key + "#" + rowIndex);
    }
}
