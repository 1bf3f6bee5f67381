/*
 * Builds a model cache for a model id by reading the model row and, through ModelCacheHelper's
 * constructor, all of its dimensions and members. Each call pays that full load and returns a
 * separate instance with its own view cache.
 */
package kd.epm.eb.common.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.ModelCacheHelper;

/**
 * 体系缓存入口；每次从数据重新读出
 */
public class ModelCacheContext {

    /**
     * 体系不存在时返回 null
     */
    public static IModelCacheHelper getOrCreate(Long modelId) {
        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id,number,name,reporttype,datasource",
                new QFilter("id", "=", modelId).toArray());
        return modelObj == null ? null : new ModelCacheHelper(modelObj);
    }
}
