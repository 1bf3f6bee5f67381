/*
 * Collects the ids of epm_model records whose managers include the current user, optionally
 * limited to one application through reporttype. The query sorts the ids ascending, and the
 * LinkedHashSet keeps that order. If nothing matches, the set is empty.
 */
package kd.epm.eb.model.permission;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 成员权限：当前用户作为管理员可管理的体系
 */
public class MemberPermHelper {

    /**
     * Passes null, so models of every application are returned.
     */
    public static Set<Long> getLimitedModelListByUser() {
        return getLimitedModelListByUser(null);
    }

    /**
     * @param application 应用，为空时不限应用
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
        QFilter filter = new QFilter("managers.fbasedataid", "=", UserUtils.getUserId());
        if (application != null) {
            filter.and("reporttype", "=", application.getIndex());
        }
        return QueryServiceHelper.query("epm_model", "id", filter.toArray(), "id").stream()
                .map(row -> row.getLong("id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
