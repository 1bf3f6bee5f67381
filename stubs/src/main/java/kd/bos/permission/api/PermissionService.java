// Stand-in for the host platform's PermissionService: which dimension objects (e.g. models) a user holds a
// permission item on, for an app and entity.
package kd.bos.permission.api;

public interface PermissionService {

    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId);
}
