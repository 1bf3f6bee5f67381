/*
 * Remembers each user's last chosen model and, for each model, the user's last chosen business
 * model. Reads go through QueryServiceHelper and return a fallback or null when no row exists.
 * Writes load the matching row or create one, set the key fields only when they create it, and
 * then save. Every lookup is scoped to the current user through userFilter.
 */
package kd.epm.eb.business.userselect;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 用户选择记忆（eb_userselect：每个用户一行）
 */
public class UserSelectUtils {

    private static final String ENTITY = "eb_userselect";

    /**
     * 每个用户每个体系一行：上次选择的业务模型
     */
    private static final String BIZ_MODEL_ENTITY = "eb_userselectbizmodel";

    /**
     * 用户上次选择的体系；未选择过时取当前应用的第一个体系，没有体系时为空
     */
    public static Long getUserSelectModelId(IFormView view) {
        DynamicObject select = QueryServiceHelper.queryOne(ENTITY, "model", userFilter().toArray());
        // A stored model of 0 counts as no choice, so the fallback is used.
        if (select != null && select.getLong("model") != 0L) {
            return select.getLong("model");
        }
        List<QFilter> filters = ModelUtil.getModelFilter(view);
        // The fallback is the lowest-id model that the current app's model filter allows, limited
        // to one row; the result is null when no model matches.
        DynamicObjectCollection models = QueryServiceHelper.query("epm_model", "id",
                filters.toArray(new QFilter[0]), "id", 1);
        return models.isEmpty() ? null : models.get(0).getLong("id");
    }

    public static void saveUserSelectModelId(IFormView view, Long modelId) {
        // Loads the user's existing row, so saving updates it instead of adding a second one.
        DynamicObject select = BusinessDataServiceHelper.loadSingle(ENTITY, "user,model", userFilter().toArray());
        if (select == null) {
            select = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            select.set("user", UserUtils.getUserId());
        }
        select.set("model", modelId);
        SaveServiceHelper.save(new DynamicObject[] {select});
    }

    /**
     * 用户在该体系上次选择的业务模型，没有时为空
     */
    public static Long getUserSelectBusinessModelId(IFormView view, Long modelId) {
        // Returns null when this user has no row for the model.
        DynamicObject select = QueryServiceHelper.queryOne(BIZ_MODEL_ENTITY, "businessmodel",
                userFilter().and("model", "=", modelId).toArray());
        return select == null ? null : select.getLong("businessmodel");
    }

    public static void saveUserSelectBusinessModelId(IFormView view, Long modelId, long businessModelId) {
        DynamicObject select = BusinessDataServiceHelper.loadSingle(BIZ_MODEL_ENTITY, "user,model,businessmodel",
                userFilter().and("model", "=", modelId).toArray());
        if (select == null) {
            select = BusinessDataServiceHelper.newDynamicObject(BIZ_MODEL_ENTITY);
            // user and model are set only on a new row; a loaded row already matches both through
            // the filter.
            select.set("user", UserUtils.getUserId());
            select.set("model", modelId);
        }
        select.set("businessmodel", businessModelId);
        SaveServiceHelper.save(new DynamicObject[] {select});
    }

    /**
     * A new filter is built on each call, so one caller's chained and(...) does not carry into
     * other queries.
     */
    private static QFilter userFilter() {
        return new QFilter("user", "=", UserUtils.getUserId());
    }
}
