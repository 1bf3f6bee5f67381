/*
 * Shared plugin helpers that all work through getView. getModelId reads the form's model field or
 * the model custom parameter; the cache, the app and entity ids, and the operation log build on
 * that. setBgDefaultField reads getBizCtrlRangeKey, returns early unless a key is given and the
 * model is BG, fills an empty business model field, then calls the afterSetBgDefaultField hook.
 */
package kd.epm.eb.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 插件公共方法：体系、表单参数、操作日志与新版体系默认字段
 */
public interface CommonMethod {

    /**
     * The only abstract method; every default method reaches the form through it.
     */
    IFormView getView();

    /**
     * 当前体系：表单的体系字段（model），没有时取表单参数 model
     */
    default Long getModelId() {
        // When the field holds a DynamicObject its id is used; otherwise, including an empty
        // field, the custom parameter is converted with IDUtils.toLong.
        Object model = getView().getModel().getValue("model");
        if (model instanceof DynamicObject) {
            return ((DynamicObject) model).getLong("id");
        }
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("model"));
    }

    default IModelCacheHelper getIModelCacheHelper() {
        return ModelCacheContext.getOrCreate(getModelId());
    }

    default Object getCustomFormParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    default String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    default String getBizEntityNumber() {
        return getView().getEntityId();
    }

    default void writeLog(String opName, String opDescription) {
        // The log takes the app id from the show parameter and the entity number from the view.
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
    }

    /**
     * 控制业务范围的业务模型字段标识，没有时为空
     */
    default String getBizCtrlRangeKey() {
        // The null default turns setBgDefaultField into a no-op.
        return null;
    }

    /**
     * 新版体系默认字段设置之后
     */
    default void afterSetBgDefaultField() {
    }

    /**
     * 新版（BG）体系：业务模型字段为空时填入体系的第一个业务模型，然后调用 afterSetBgDefaultField
     */
    default void setBgDefaultField() {
        String bizKey = getBizCtrlRangeKey();
        // A null key returns before the model is checked with ModelUtil.isBGModel.
        if (bizKey == null || !ModelUtil.isBGModel(getModelId())) {
            return;
        }
        // Only an empty field is filled, so a value already there is kept.
        if (getView().getModel().getValue(bizKey) == null) {
            DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id",
                    new QFilter("model", "=", getModelId()).toArray());
            // When the model has no business model the field stays empty, but the hook below still
            // runs.
            if (bizModel != null) {
                getView().getModel().setValue(bizKey, bizModel.getLong("id"));
            }
        }
        afterSetBgDefaultField();
    }
}
