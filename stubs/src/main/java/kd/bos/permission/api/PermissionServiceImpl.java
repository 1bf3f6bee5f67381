// Stand-in for the host platform's permission service: answers from the rows of entity "perm_dimobj" in the data
// store (user, app, entity, permitem, dimobj); a row with dimobj 0 grants all dimension objects.
package kd.bos.permission.api;

import java.util.List;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class PermissionServiceImpl implements PermissionService {

    @Override
    public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum)
                .and("permitem", "=", permItemId);
        List<Long> dimObjs = DataStore.find("perm_dimobj", new QFilter[] {filter}, null).stream()
                .map(r -> r.getLong("dimobj")).toList();
        return new HasPermDimObjResult(dimObjs.contains(0L), dimObjs);
    }
}
