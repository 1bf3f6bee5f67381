package kd.epm.eb.common.bgmddatalock;

import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 数据锁：写入单元格前检查
 */
public interface IBgmdDataLockCache {

    /**
     * @param cell 维度编码 -> 成员编码
     */
    boolean isLocked(IModelCacheHelper modelCache, Map<String, String> cell);
}
