/*
 * Validates business codes: checkNumberRule tests the format locally, and checkNumberExist asks
 * the platform query service whether a record matching the given filters is already stored.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 编码校验工具
 */
public class NumberCheckUtils {

    private static final Pattern NUMBER_RULE = Pattern.compile("^[A-Za-z0-9_]+$");

    /**
     * 编码只允许字母、数字和下划线，合规时返回 null
     */
    public static String checkNumberRule(String number) {
        // A null code fails the same way as a badly formed one, and an empty string fails too,
        // because the pattern needs at least one character.
        if (number == null || !NUMBER_RULE.matcher(number).matches()) {
            return ResManager.loadKDString("编码只能由字母、数字或下划线组成。", "NumberCheckUtils_0", "epm-eb-common");
        }
        return null;
    }

    /**
     * 编码是否已存在，pkId 不为空时排除自身
     */
    public static boolean checkNumberExist(String entityId, QFilter[] filters, Long pkId) {
        List<QFilter> qFilters = new ArrayList<>(Arrays.asList(filters));
        if (IDUtils.isNotNull(pkId)) {
            qFilters.add(new QFilter("id", "<>", pkId));
        }
        return QueryServiceHelper.exists(entityId, qFilters.toArray(new QFilter[0]));
    }
}
