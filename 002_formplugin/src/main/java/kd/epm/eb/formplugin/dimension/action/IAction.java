/*
 * Member action contract: call beforeAction first, then doAction and afterAction only if
 * isBeforeAction is true.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 维度成员操作
 */
public interface IAction {

    void setActionKey(String actionKey);

    String getActionKey();

    boolean isBeforeAction();

    void beforeAction();

    void doAction();

    void afterAction();

    IModelCacheHelper getModelCache(Long modelId);
}
