/*
 * A thin static wrapper over one distributed sessionless cache region, epm-eb-cache, which is
 * shared through a single static field.
 */
package kd.epm.eb.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The budget application's shared cache region.
 */
public class CacheServiceHelper {

    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("epm-eb-cache");

    public static <T> T get(String key, Class<T> clazz) {
        Object value = cache.get(key);
        // Class.cast passes null through and throws ClassCastException when the stored value has
        // another type.
        return clazz.cast(value);
    }

    public static void put(String key, Object value) {
        cache.put(key, value);
    }

    public static void remove(String key) {
        cache.remove(key);
    }

    /**
     * 清除单据（实体编码）某个控制参数的缓存，键为 实体编码_参数
     */
    public static void clearShowControlParamByEntityAndParamKey(String entityNumber, String paramKey) {
        // E.g. entity eb_report and parameter limit remove the key eb_report_limit.
        remove(entityNumber + "_" + paramKey);
    }
}
