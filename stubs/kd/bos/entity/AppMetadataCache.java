// Stand-in for the host platform's app metadata cache. Reads state entity "bos_app": id (the app id,
// e.g. "/JJVQ13HQZAJ"), number (e.g. "sm").
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {

    /** The app with this number, or null. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache("bos_app",
                new QFilter("number", "=", appNumber).toArray());
        return app == null ? null : new AppInfo(app.getString("id"));
    }
}
