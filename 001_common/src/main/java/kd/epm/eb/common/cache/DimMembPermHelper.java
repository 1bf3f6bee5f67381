/*
 * Looks up the current user's member grants for one dimension of a model and returns either the
 * granted member ids or the other member ids of that dimension. It resolves the dimension by
 * number, reads every grant row of that dimension for the business model, and keeps the current
 * user's rows at or above the requested permission type. For the no-permission case it then
 * queries the dimension's member entity, excluding the granted ids. Each call goes to the
 * database; nothing is cached.
 */
package kd.epm.eb.common.cache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 维度成员数据权限：按 eb_dimmembperm 的授权行（用户、体系、业务模型、维度、成员、权限类型）取当前用户的成员。
 * 维度没有任何授权行时不控制权限，返回 null。
 */
public class DimMembPermHelper {

    private static final String PERM_ENTITY = "eb_dimmembperm";

    /**
     * @param hasPerm true 取有权限的成员 id，false 取无权限的成员 id
     */
    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, DimMembPermType permType, boolean hasPerm) {
        // Delegates with the DataPermTypeEnum that permType maps to; the boolean is boxed here, so
        // hasPerm is never null on this path.
        return getPermMembIds(dimNumber, modelId, bizModelId, permType.getDataPermType(), Boolean.valueOf(hasPerm));
    }

    public static Set<Long> getReadPermMembIds(String dimNumber, Long modelId, Long bizModelId, boolean hasPerm) {
        return getPermMembIds(dimNumber, modelId, bizModelId, DataPermTypeEnum.READ, Boolean.valueOf(hasPerm));
    }

    public static Set<Long> getPermMembIds(String dimNumber, Long modelId, Long bizModelId, DataPermTypeEnum permType, Boolean hasPerm) {
        DynamicObject dimension = DimensionServiceHelper.queryDimensionByNumber(modelId, "id", dimNumber);
        // An unknown dimension number also yields null.
        if (dimension == null) {
            return null;
        }
        QFilter permFilter = new QFilter("model", "=", modelId);
        permFilter.and("dimension", "=", dimension.getLong("id"));
        // Rows stored with bizmodel 0 are matched together with the given business model's rows; a
        // null bizModelId matches only the 0 rows.
        permFilter.and("bizmodel", "in", Arrays.asList(0L, bizModelId == null ? 0L : bizModelId));
        // The query is not limited to the current user, so null comes back only when no user has
        // grants on the dimension; a user with no rows of their own but with other users' rows
        // present gets an empty set when hasPerm is true.
        DynamicObjectCollection rows = QueryServiceHelper.query(PERM_ENTITY, "user,member,permtype", permFilter.toArray());
        if (rows.isEmpty()) {
            return null;
        }
        long userId = RequestContext.get().getCurrUserId();
        Set<Long> permIds = new HashSet<>(16);
        for (DynamicObject row : rows) {
            // 写权限包含读权限
            if (row.getLong("user") == userId && row.getString("permtype").compareTo(permType.getIndex()) >= 0) {
                permIds.add(row.getLong("member"));
            }
        }
        // A null hasPerm is treated like false and takes the no-permission path.
        if (Boolean.TRUE.equals(hasPerm)) {
            return permIds;
        }
        // The member entity is derived from the dimension number; the query is limited to this
        // model and dimension id.
        String memberEntity = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
        QFilter memberFilter = new QFilter("model", "=", modelId);
        memberFilter.and("dimension", "=", dimension.getLong("id"));
        memberFilter.and("id", "not in", permIds);
        Set<Long> noPermIds = new HashSet<>(16);
        for (DynamicObject member : QueryServiceHelper.query(memberEntity, "id", memberFilter.toArray())) {
            noPermIds.add(member.getLong("id"));
        }
        return noPermIds;
    }
}
