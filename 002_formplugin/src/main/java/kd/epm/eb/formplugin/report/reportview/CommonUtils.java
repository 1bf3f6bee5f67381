/*
 * Static helpers for the report view. One formats amounts as text. checkLock and unlock share a
 * per-cell lock stored as eb_adjustlock rows, keyed by model and an MD5 of the JSON of the cell's
 * dimension map.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.AdjustUtil;

/**
 * 报表查看公共方法：金额文本、单元格锁（eb_adjustlock：体系、维度组合摘要、锁定人）
 */
public class CommonUtils {

    private static final String LOCK_ENTITY = "eb_adjustlock";

    /**
     * 千分位分组、最多6位小数的金额文本
     */
    public static String transBigDecimalToStr(BigDecimal value) {
        // Example: 1234567.1234567 gives 1,234,567.123457, and 5 gives 5, since the optional
        // decimal digits are dropped.
        return new DecimalFormat("#,##0.######").format(value);
    }

    /**
     * 单元格未被他人锁定时由当前用户锁定并返回 true；被他人锁定时提示并返回 false
     */
    public static boolean checkLock(Long modelId, Map<String, String> dimensions, Consumer<String> tip) {
        String cellKey = cellKey(dimensions);
        DynamicObject lock = QueryServiceHelper.queryOne(LOCK_ENTITY, "user,user.name username", lockFilter(modelId, cellKey).toArray());
        long userId = RequestContext.get().getCurrUserId();
        // With no lock row yet, the current user takes the lock by saving a new row, and the check
        // succeeds.
        if (lock == null) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(LOCK_ENTITY);
            row.set("model", modelId);
            row.set("cellkey", cellKey);
            row.set("user", userId);
            SaveServiceHelper.save(new DynamicObject[]{row});
            return true;
        }
        // The user who already holds the lock may keep saving.
        if (lock.getLong("user") == userId) {
            return true;
        }
        tip.accept(String.format(ResManager.loadKDString("数据正被用户%s调整，不能保存：%s", "CommonUtils_0", "epm-eb-formplugin"),
                lock.getString("username"), AdjustUtil.toJsonString(dimensions)));
        return false;
    }

    /**
     * 解除当前用户对这些单元格的锁
     */
    public static void unlock(Long modelId, List<Map<String, String>> dimensionsList) {
        long userId = RequestContext.get().getCurrUserId();
        for (Map<String, String> dimensions : dimensionsList) {
            // The user condition means only the current user's own locks are removed; locks held
            // by others stay.
            QFilter filter = lockFilter(modelId, cellKey(dimensions)).and(new QFilter("user", "=", userId));
            DeleteServiceHelper.delete(LOCK_ENTITY, filter.toArray());
        }
    }

    private static String cellKey(Map<String, String> dimensions) {
        // MD5 of the JSON text, so maps whose JSON is identical yield the same key and share one
        // lock.
        return AdjustUtil.md5(AdjustUtil.toJsonString(dimensions));
    }

    private static QFilter lockFilter(Long modelId, String cellKey) {
        return new QFilter("model", "=", modelId).and(new QFilter("cellkey", "=", cellKey));
    }
}
