// Stand-in for the host platform's form view: the page's data model, entity and page cache.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();

    String getEntityId();

    IPageCache getPageCache();

    /** Enables or disables the fields of one entry row. */
    void setEnable(Boolean enable, int rowIndex, String... keys);
}
