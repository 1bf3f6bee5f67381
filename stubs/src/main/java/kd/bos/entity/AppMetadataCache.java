// Stand-in for the host platform's AppMetadataCache: finds an application among the rows of the
// data store's "bos_devportal_bizapp" entity by its number or id.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumberOrId) {
        for (DynamicObject app : DataStore.rows("bos_devportal_bizapp")) {
            String id = String.valueOf(app.getPkValue());
            if (appNumberOrId != null && (appNumberOrId.equals(app.getString("number")) || appNumberOrId.equals(id))) {
                return new AppInfo(id);
            }
        }
        return null;
    }
}
