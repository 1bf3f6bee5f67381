/*
 * Finds the models of one application type that a user reaches through role assignments. It does
 * this with two queries.
 */
package kd.epm.eb.common.permission;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 功能权限
 */
public class FunPermissionHelper {

    /**
     * 用户通过角色分配获得的、属于该应用的维度对象（体系）
     *
     * @param entityNum 维度对象实体，如 epm_model
     */
    public static Set<Long> getRoleModel(long userId, String entityNum, ApplicationTypeEnum application) {
        QFilter roleFilter = new QFilter("user", "=", userId).and("entity", "=", entityNum);
        // The first query collects dimension object ids from the user's role rows for this entity.
        // Duplicate ids collapse in the set.
        Set<Long> dimObjIds = QueryServiceHelper.query("perm_userrole", "dimobj", roleFilter.toArray()).stream()
                .map(row -> row.getLong("dimobj")).collect(Collectors.toSet());
        // The second query keeps only the ids whose reporttype equals the application index,
        // sorted by id. The LinkedHashSet preserves that order.
        QFilter modelFilter = new QFilter("id", "in", dimObjIds).and("reporttype", "=", application.getIndex());
        return QueryServiceHelper.query(entityNum, "id", modelFilter.toArray(), "id").stream()
                .map(row -> row.getLong("id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
